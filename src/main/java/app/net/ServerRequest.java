/*
 * Sends requests to the cloud server under a logged-in session. Each prepareRequest call first
 * posts the account's credentials to the login URL and stores the reply's cookies in a
 * CookieManager shared through the CookieProvider. It then opens a connection to the target URL
 * that carries those cookies. The caller reads the prepared connection through getConnection after
 * prepareRequest returns. A refused login surfaces as AuthException and any other failure as
 * IOException.
 */
package app.net;

import app.auth.AuthException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A request to the cloud server under the account's session. prepareRequest logs in at the login
 * URL (a form POST of user name and password; the session cookie goes into the provider's
 * CookieManager) and then opens the request with that cookie. A path is resolved against the login
 * URL; a full URL stands for itself.
 */
public class ServerRequest {

    private final String user;
    private final String password;
    private final String loginUrl;
    private final CookieProvider cookieProvider;
    /**
     * Set by prepareRequest and replaced on each call; null until a call gets past the login.
     */
    private HttpURLConnection connection;

    public ServerRequest(String user, String password, String loginUrl, CookieProvider cookieProvider) {
        this.user = user;
        this.password = password;
        this.loginUrl = loginUrl;
        this.cookieProvider = cookieProvider;
    }

    public void prepareRequest(String urlOrPath, HttpMethod method, ResponseFormat format) throws IOException, AuthException {
        // A missing manager is created once and stored back in the provider, so later requests,
        // including those of other ServerRequest objects on the same provider, reuse its cookies.
        CookieManager cookieManager = cookieProvider.getCookieManager();
        if (cookieManager == null) {
            cookieManager = new CookieManager();
            cookieProvider.setCookieManager(cookieManager);
        }
        URL login = new URL(loginUrl);
        // The login runs on every call and before the target connection is opened, so the cookies
        // attached below are those of the reply just received.
        login(login, cookieManager);

        // A relative path is resolved against the login URL, so a path starting with a slash keeps
        // the login URL's scheme and host; an absolute URL replaces the login URL entirely.
        URL url = new URL(login, urlOrPath);
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method.name());
        connection.setRequestProperty("Accept", format.getMimeType());
        // The manager returns the request headers whose cookies match this URL. Each value is
        // added rather than set, so every value of a header is sent.
        Map<String, List<String>> cookies = cookieManager.get(toUri(url), Collections.<String, List<String>>emptyMap());
        for (Map.Entry<String, List<String>> header : cookies.entrySet()) {
            for (String value : header.getValue()) {
                connection.addRequestProperty(header.getKey(), value);
            }
        }
    }

    /**
     * 401 means a wrong user name or password; 403 an account that may not log in.
     */
    private void login(URL login, CookieManager cookieManager) throws IOException, AuthException {
        HttpURLConnection conn = (HttpURLConnection) login.openConnection();
        try {
            conn.setRequestMethod(HttpMethod.POST.name());
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Both fields are URL-encoded as UTF-8, so characters such as & or = in a password
            // cannot split the form body.
            String body = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED || code == HttpURLConnection.HTTP_FORBIDDEN) {
                // Both 401 and 403 raise AuthException. Its flag is true only for 401, which tells
                // a wrong password apart from a refused account.
                throw new AuthException("Login refused for user '" + user + "' (HTTP " + code + ")", code == HttpURLConnection.HTTP_UNAUTHORIZED);
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Login failed: HTTP " + code);
            }
            // Cookies are taken only from a 200 reply. They are keyed by the login URI, so
            // cookieManager.get can match them for URLs on the same host.
            cookieManager.put(toUri(login), conn.getHeaderFields());
        } finally {
            // The login connection is released on every path, whether it succeeded or threw.
            conn.disconnect();
        }
    }

    private static URI toUri(URL url) throws IOException {
        try {
            return url.toURI();
        } catch (URISyntaxException e) {
            // Wraps the syntax error so that callers handle a malformed URL as an ordinary
            // IOException.
            throw new IOException(e);
        }
    }

    public HttpURLConnection getConnection() {
        return connection;
    }
}
