package common;

/**
 * Names of the login parameters.
 */
public class LoginKeys {
    public static String booleanKey = "oem_login";

    public static String stringKey = "channel_id";
}
