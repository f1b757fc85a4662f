/*
 * Each constant carries the MIME type that ServerRequest sends as the value of the Accept header.
 */
package app.net;

/**
 * The body a server request asks for (its Accept header).
 */
public enum ResponseFormat {
    JSON("application/json");

    private final String mimeType;

    ResponseFormat(String mimeType) {
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
