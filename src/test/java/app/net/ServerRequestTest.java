package app.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.auth.AuthException;
import app.ui.net.HttpRequest;
import app.util.MimeType;
import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The requests of the project download (ServerDownloadTask) and upload (ProjectUploadTask) against
 * the cloud-server stand-in: login with the account's stored password, the session carried to the
 * download, wrong credentials, and an upload that a later download returns.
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
        server.addProject(8, "Other town", "NBIOT", "other@example.org", "UTC", "bert");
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
        assertTrue(json, !json.contains("Other town"));
        // another user's list is refused: ServerDownloadTask shows "insufficient privileges"
        assertEquals(403, get("hash-of-secret", "ZonescanNet/UserProjectList?username=bert").getResponseCode());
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

    @Test
    public void uploadedChunkFileComesBackInTheDownload() throws Exception {
        // a .zbz as ProjectUploadTask sends it: a zip of the .zbn chunk stream (one chunk "PR")
        byte[] zbn = {'P', 'R', 13, 0, 7, 11, 'M', 'a', 'i', 'n', ' ', 'S', 't', 'r', 'e', 'e', 't'};
        File zbz = folder.newFile("Main_Street.zbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zbz))) {
            zip.putNextEntry(new ZipEntry("Main_Street.zbn"));
            zip.write(zbn);
        }
        HttpRequest upload = new HttpRequest(server.getBaseUrl() + "ZonescanNet/ChunkFileImport?project=Main+Street"
                + "&startLeakCalculation=true&user=anna&code=hash-of-secret", HttpMethod.POST, "UTF-8", MimeType.MULTIPART_FORM_DATA);
        upload.addHeader("api-version", "1");
        upload.prepare();
        upload.addFile(zbz.getName(), zbz);
        HttpURLConnection response = upload.execute();
        assertEquals(200, response.getResponseCode());
        assertEquals("OK\n", new String(read(response.getInputStream()), StandardCharsets.UTF_8));
        upload.close();

        HttpURLConnection conn = get("hash-of-secret", server.getBaseUrl() + "ZonescanNet/ChunkFileExport?projectId=7&omitMeasurements=true");
        assertEquals(200, conn.getResponseCode());
        File saved = folder.newFile("download.zbz");
        Files.write(saved.toPath(), read(conn.getInputStream()));
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(saved.toPath()))) {
            assertEquals("Main_Street.zbn", zip.getNextEntry().getName());
            assertArrayEquals(zbn, read(zip));
        }
    }
}
