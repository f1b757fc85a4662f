/*
 * Holds one entry of the firmware catalog tree: a display label, size in kilobytes, description,
 * download URL, release type, local path and a downloaded flag. The children list links entries
 * into levels such as device, submodel and firmware file, and callers add to it directly. The
 * metadata parser builds these entries, and the selection screen later marks them downloaded and
 * sets their path.
 */
package app.firmware.download;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FirmwareFile {
    private String label;
    private float sizeKb;
    private String description;
    private List<FirmwareFile> children = new ArrayList<>();
    private String name;
    private String type;
    private boolean downloaded;
    private String path;

    FirmwareFile(String label, String name, float sizeKb, String description, long crc) {
        this.label = label;
        this.sizeKb = sizeKb;
        this.description = description;
    }

    public String getPath() {
        return path;
    }

    public List<FirmwareFile> getChildren() {
        return children;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return label;
    }

    /**
     * Returns the value stored by setUrl, which the parser sets to the element's trimmed text.
     */
    public String getUrl() {
        return name;
    }

    public String getType() {
        return type;
    }

    /**
     * Values of 1000 KB or more are divided by 1000, so 1536 becomes "1.5 MB" and 512 becomes
     * "512.0 KB"; the pattern drops a leading zero, giving ".5 KB" for 0.5.
     */
    public String getSizeText() {
        DecimalFormat df = new DecimalFormat("#.0");
        if (sizeKb >= 1000) {
            return df.format(sizeKb / 1000.0) + " MB";
        } else
            return df.format(sizeKb) + " KB";
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setUrl(String url) {
        this.name = url;
    }

    public void setType(String type) {
        this.type = type;
    }
}
