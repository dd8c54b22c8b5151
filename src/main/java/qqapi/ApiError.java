/*
 * A plain holder with public fields, filled by the constructor in the order code, message, detail.
 */
package qqapi;

/**
 * A failed QQ request: its error code, message and detail.
 */
public class ApiError {
    public int code;

    public String message;

    public String detail;

    public ApiError(int code, String message, String detail) {
        this.code = code;
        this.message = message;
        this.detail = detail;
    }
}
