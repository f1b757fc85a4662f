/*
 * Builds and sends one HTTP request. Headers added with addHeader are only applied when prepare
 * opens the connection, so the calls must run in this order: addHeader, then prepare, then any
 * addFile calls, then execute, then close. For POST, prepare opens the body stream, addFile writes
 * parts into it, and execute ends the body before reading the status.
 */
package app.ui.net;

import app.net.HttpMethod;
import app.util.MimeType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One HTTP request over HttpURLConnection: headers are collected first, prepare opens the
 * connection, addFile writes a file part of a multipart/form-data body, execute finishes the body
 * and returns the connection for its response, close disconnects.
 */
public class HttpRequest {

    private static final String LINE_END = "\r\n";

    private final String url;
    private final HttpMethod method;
    private final String charset;
    private final MimeType contentType;
    private final Map<String, String> headers = new LinkedHashMap<>();
    /**
     * Fixed for each instance, so every part header written by addFile and the closing delimiter
     * written by execute use the same boundary.
     */
    private final String boundary = "----part" + Long.toHexString(System.nanoTime());
    private HttpURLConnection connection;
    private OutputStream out;

    public HttpRequest(String url, HttpMethod method, String charset, MimeType contentType) {
        this.url = url;
        this.method = method;
        this.charset = charset;
        this.contentType = contentType;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public void prepare() throws IOException {
        connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method.name());
        connection.setUseCaches(false);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (method == HttpMethod.POST) {
            connection.setDoOutput(true);
            // This is set after the custom headers, so for POST it replaces any Content-Type
            // passed to addHeader. Only a multipart request carries the boundary parameter.
            connection.setRequestProperty("Content-Type", contentType == MimeType.MULTIPART_FORM_DATA
                    ? contentType.getMimeType() + "; boundary=" + boundary
                    : contentType.getMimeType() + "; charset=" + charset);
            // Opening the output stream connects, so request properties have to be set before this
            // line. For methods other than POST, out stays null, and addFile cannot be used.
            out = connection.getOutputStream();
        }
    }

    public void addFile(String name, File file) throws IOException {
        // With name "log" and file a.bin, this yields "--<boundary>", then the Content-Disposition
        // line with name="log" and filename="a.bin", the Content-Type line, and a blank line, all
        // separated by CRLF.
        String partHeader = "--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + file.getName() + "\"" + LINE_END
                + "Content-Type: " + MimeType.BIN.getMimeType() + LINE_END + LINE_END;
        out.write(partHeader.getBytes(charset));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
        // The CRLF ends the file data, so the next "--" boundary line starts on a line of its own.
        out.write(LINE_END.getBytes(charset));
    }

    public HttpURLConnection execute() throws IOException {
        if (out != null) {
            if (contentType == MimeType.MULTIPART_FORM_DATA) {
                // The closing delimiter is the boundary with a trailing "--". It is only written
                // for multipart bodies.
                out.write(("--" + boundary + "--" + LINE_END).getBytes(charset));
            }
            out.close();
            // Clearing out means a second call to execute writes and closes nothing more.
            out = null;
        }
        // This sends the request and reads the status line. Error statuses come back as a code
        // rather than an exception, and the caller reads them from the returned connection.
        connection.getResponseCode();
        return connection;
    }

    public void close() {
        // The null check covers a close call made when prepare never ran or failed before the
        // connection was opened.
        if (connection != null) {
            connection.disconnect();
        }
    }
}
