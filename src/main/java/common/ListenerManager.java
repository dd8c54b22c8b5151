/*
 * One process-wide map from action name to the single waiting listener. Setting an action again
 * replaces its listener, and an unknown action yields null. Both methods lock the instance, so all
 * threads share one consistent map.
 */
package common;

import java.util.HashMap;
import java.util.Map;

import qqapi.UiListener;

/**
 * The listener registered for each QQ action, for the result that comes back later.
 */
public class ListenerManager {
    private static final ListenerManager INSTANCE = new ListenerManager();

    private final Map<String, UiListener> listeners = new HashMap<>();

    public static ListenerManager getInstance() {
        return INSTANCE;
    }

    public synchronized void setListener(String action, UiListener listener) {
        listeners.put(action, listener);
    }

    public synchronized UiListener getListener(String action) {
        return listeners.get(action);
    }
}
