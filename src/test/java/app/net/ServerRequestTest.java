package app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.auth.AuthException;
import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * The requests of the project download (ServerDownloadTask) against the cloud-server stand-in:
 * login with the account's stored password, the session carried to the project list, and wrong
 * credentials.
 */
public class ServerRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer server;
    private final CookieProvider cookies = new CookieProvider() {
        private CookieManager manager;

        @Override
        public CookieManager getCookieManager() {
            return manager;
        }

        @Override
        public void setCookieManager(CookieManager cookieManager) {
            manager = cookieManager;
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new CloudServer(folder.newFolder("cloud"));
        server.addUser("anna", "hash-of-secret");
        server.addProject(7, "Main Street", "ALPHA", "main@example.org", "Europe/Berlin", "anna");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpURLConnection get(String password, String url) throws Exception {
        ServerRequest request = new ServerRequest("anna", password, server.getBaseUrl() + "main", cookies);
        request.prepareRequest(url, HttpMethod.GET, ResponseFormat.JSON);
        return request.getConnection();
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void loginCarriesTheSessionToTheProjectList() throws Exception {
        HttpURLConnection conn = get("hash-of-secret", server.getBaseUrl() + "ZonescanNet/UserProjectList?username=anna");

        assertEquals(200, conn.getResponseCode());
        String json = new String(read(conn.getInputStream()), StandardCharsets.UTF_8);
        assertTrue(json, json.contains("\"id\":7,\"name\":\"Main Street\",\"operatingType\":\"ALPHA\""));
    }

    @Test
    public void wrongPasswordIsInvalidCredentials() throws Exception {
        try {
            get("wrong", "ZonescanNet/UserProjectList?username=anna");
            fail();
        } catch (AuthException e) {
            assertTrue(e.isInvalidCredentials());
        }
    }
}
