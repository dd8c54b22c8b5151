/*
 * Thin wrapper over org.json; malformed text throws JSONException rather than returning null.
 */
package utils;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static JSONObject parseJsonObject(String text) throws JSONException {
        return new JSONObject(text);
    }
}
