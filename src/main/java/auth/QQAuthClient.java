/*
 * Gives each client its own AuthAgent, created together with the client.
 */
package auth;

/**
 * Holds the agent that starts QQ's login.
 */
public class QQAuthClient {
    public AuthAgent authAgent = new AuthAgent();
}
