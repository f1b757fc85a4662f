/*
 * Holds the one interface through which server requests read and replace their shared cookie
 * store.
 */
package app.net;

import java.net.CookieManager;

/**
 * Holds the cookie manager that server requests share (the session cookie of the cloud account).
 */
public interface CookieProvider {

    CookieManager getCookieManager();

    void setCookieManager(CookieManager cookieManager);
}
