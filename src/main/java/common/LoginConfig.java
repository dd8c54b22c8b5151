/*
 * Static values that AuthAgent reads at each login; the three strings are sent only while oemLogin
 * is true.
 */
package common;

/**
 * The channel of an OEM login, handed to QQ with the login request.
 */
public class LoginConfig {
    public static boolean oemLogin;

    public static String registerChannel;

    public static String installChannel;

    public static String businessId;
}
