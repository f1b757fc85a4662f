package app.net;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.auth.AuthException;
import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.net.CookieManager;
import java.net.HttpURLConnection;

/**
 * The requests of the project download (ServerDownloadTask) against the cloud-server stand-in:
 * wrong credentials end in an AuthException that says so.
 */
public class ServerRequestTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer server;
    /**
     * Only holds whatever CookieManager the request sets, starting as null. One instance is shared
     * by every request of a test.
     */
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
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpURLConnection get(String password, String url) throws Exception {
        // The user is always anna. Only the password and the relative URL vary, and the base URL
        // ends in "main".
        ServerRequest request = new ServerRequest("anna", password, server.getBaseUrl() + "main", cookies);
        request.prepareRequest(url, HttpMethod.GET, ResponseFormat.JSON);
        return request.getConnection();
    }

    @Test
    public void wrongPasswordIsInvalidCredentials() throws Exception {
        try {
            get("wrong", "ZonescanNet/UserProjectList?username=anna");
            // Reached only when no exception is thrown. Any exception other than AuthException
            // also fails the test.
            fail();
        } catch (AuthException e) {
            assertTrue(e.isInvalidCredentials());
        }
    }
}
