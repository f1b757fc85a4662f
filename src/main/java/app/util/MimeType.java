/*
 * Maps each constant to its MIME type string; ShareIntents passes getMimeType() to Intent.setType
 * and to the ClipData description.
 */
package app.util;

public enum MimeType {
    TEXT_HTML("text/html"),
    TEXT_PLAIN("text/plain"),
    IMG_JPG("image/jpeg"),
    IMG_PNG("image/png"),
    MULTIPART_FORM_DATA("multipart/form-data"),
    BIN("application/octet-stream"),
    ZIP("application/zip"),
    JSON("application/json");

    private String mimeType;

    MimeType(String mimeType){
        this.mimeType = mimeType;
    }

    public String getMimeType() {
        return mimeType;
    }
}
