/*
 * The callback contract that AuthAgent registers and that the activity's result handling invokes.
 */
package qqapi;

/**
 * Receives the outcome of a QQ request: exactly one of the three callbacks.
 */
public interface UiListener {
    void onComplete(Object obj);

    void onError(ApiError apiError);

    void onCancel();
}
