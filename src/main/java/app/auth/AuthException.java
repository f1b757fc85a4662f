/*
 * Exception for a login the server refused, with a flag set by the thrower that separates bad
 * credentials from other refusals.
 */
package app.auth;

/**
 * The server refused the account's login. isInvalidCredentials tells a wrong user name or
 * password from other refusals.
 */
public class AuthException extends Exception {

    private final boolean invalidCredentials;

    public AuthException(String message, boolean invalidCredentials) {
        super(message);
        this.invalidCredentials = invalidCredentials;
    }

    public boolean isInvalidCredentials() {
        return invalidCredentials;
    }
}
