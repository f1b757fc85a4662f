/*
 * Downloads the firmware description XML through UrlDownloader, builds a tree of FirmwareFile
 * entries from its devices element, and hands the part that fits the chosen device to a
 * MetadataListener. On success the flow is findDevicesNode, then a recursive parseDevices, then
 * findFirmwareList. withDevice must be called before the download finishes, because the tree
 * lookup reads the device. Any failure, including a parse error or a missing devices element,
 * reports null to the listener.
 */
package app.firmware.download;

import android.content.Context;

import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.download.UrlDownloader;
import app.sensor.deployment.device.DeviceType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FirmwareMetadataTask extends UrlDownloader {
    private Logger logger = LoggerFactory.getLogger(FirmwareMetadataTask.class);
    private MetadataListener listener;
    private Pair<DeviceType, ?> device;

    FirmwareMetadataTask(Context context, String successMsg, String errorMsg, MetadataListener listener) {
        super(context, successMsg, errorMsg);
        this.listener = listener;

    }

    /**
     * A null parent means a top-level entry, which goes straight into the result list.
     */
    private void addChild(List<FirmwareFile> files, FirmwareFile parent, FirmwareFile file) {
        if (parent != null) {
            parent.getChildren().add(file);
        } else {
            files.add(file);
        }
    }

    /**
     * Walks two levels: first a top-level entry whose label equals the device type's label,
     * ignoring case, then, when the model supplies a key or code, the child labelled with it. For
     * example, a LOGGER with a ScanModel code returns the children of that code's entry. With no
     * submodel name, the device entry's children are returned directly. Null comes back when
     * nothing matches or the matched device entry has no children.
     */
    private List<FirmwareFile> findFirmwareList(List<FirmwareFile> files) {
        String deviceName = device.getFirst().getLabel();
        String submodelName = "";
        if (device != null) {
            switch (device.getFirst()) {
                case ALPHA:
                    submodelName = ((AlphaModel) device.getSecond()).getKey();
                    break;
                case REPEATER:
                    submodelName = ((LegacyScanModel) device.getSecond()).getCode();
                    break;
                case LOGGER:
                    submodelName = ((ScanModel) device.getSecond()).getCode();
                    break;
                default:
                    submodelName = "";
                    break;
            }
        }
        for (FirmwareFile file : files) {
            String name = file.getName();
            if (name != null && !name.isEmpty() && name.equalsIgnoreCase(deviceName)) {
                List<FirmwareFile> children = file.getChildren();
                if (!children.isEmpty()) {
                    if (submodelName.isEmpty()){
                        return children;
                    } else {
                        for (FirmwareFile child: children){
                            String childName = child.getName();
                            if (childName != null && !childName.isEmpty() && childName.equalsIgnoreCase(submodelName)){
                                return child.getChildren();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Takes the first devices element anywhere in the document; its children become the top level.
     */
    private Node findDevicesNode(Document document) {
        NodeList list = document.getElementsByTagName("devices");
        if (list.getLength() > 0) {
            return list.item(0);
        }
        return null;
    }

    /**
     * Depth 0 is a device, 1 a submodel, and 2 and deeper are firmware files. An element counts as
     * a container when any descendant, not only a direct child, is a firmware element. Containers
     * are added first and then recursed into with depth plus one, so parents precede their
     * children.
     */
    private void parseDevices(NodeList nodeList, List<FirmwareFile> files, FirmwareFile currentFile, int depth) {
        for (int i = 0; i < nodeList.getLength(); i++) {
            Node node = nodeList.item(i);
            if (!(node instanceof Element)) {
                continue;
            }

            Element element = (Element) nodeList.item(i);
            String name = element.getAttribute("name");
            boolean hasChildren = element.getElementsByTagName("firmware").getLength() > 0;
            // Containers at depth 2 or more are dropped together with everything under them, which
            // caps the tree at three levels.
            if (hasChildren && depth >= 2) {
                continue;
            }
            String sizeText = element.getAttribute("size_KB");
            double sizeKB = 0;
            // Commas are stripped and the value is rounded, so "1,234.6" becomes 1235; a bad
            // number is logged and the size stays 0.
            if (sizeText != null && sizeText.length() > 0) {
                try {
                    sizeKB = (int) Math.round(Double.parseDouble(sizeText.replaceAll(",", "")));
                } catch (NumberFormatException e) {
                    logger.error(e.getMessage());
                }
            }
            String version = element.getAttribute("version");
            String description = element.getAttribute("description");
            String crcText = element.getAttribute("crc");
            long crc = 0;
            if (crcText != null && crcText.length() > 0) {
                try {
                    double crcNum = Long.parseLong(crcText.replaceAll(",", ""));
                    crc = (int) Math.round(crcNum);
                } catch (NumberFormatException e) {
                    logger.error(e.getMessage());
                }
            }
            String type = null;
            if (element.hasAttribute("type")){
                type = element.getAttribute("type");
            }

            FirmwareFile file = new FirmwareFile(name, version, (float) sizeKB, description, crc);
            // Any element without firmware descendants is a leaf, whatever its tag. Its trimmed
            // text is the download URL, and its type attribute, if present, is the release type.
            if (!hasChildren) {
                file.setUrl(element.getTextContent().trim());
                file.setType(type);
                addChild(files, currentFile, file);
            } else {
                NodeList childNodes = element.getChildNodes();
                addChild(files, currentFile, file);
                parseDevices(childNodes, files, file, depth + 1);
            }
        }
    }

    /**
     * A null list tells the listener that no catalog is available.
     */
    @Override
    public void onDownloadFailed() {
        super.onDownloadFailed();
        if (listener != null) {
            listener.onMetadataParsed(null);
        }
    }

    @Override
    public void onDownloadSuccess(String fileLocation) {
        super.onDownloadSuccess(fileLocation);

        List<FirmwareFile> files = new ArrayList<>();

        try {
            InputStream input = new FileInputStream(fileLocation);
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(input);
            Node rootNode = findDevicesNode(document);
            if (rootNode != null) {
                // A null parent at depth 0 puts device entries straight into files.
                parseDevices(rootNode.getChildNodes(), files, null, 0);
                if (listener != null) {
                    List<FirmwareFile> filteredFiles = findFirmwareList(files);
                    listener.onMetadataParsed(filteredFiles);
                }
            } else {
                throw new IllegalArgumentException("could not find root node");
            }
        } catch (Exception e) {
            logger.error("Could not parse map file list: " + e.getMessage());
            if (listener != null) {
                listener.onMetadataParsed(null);
            }
        }
    }

    FirmwareMetadataTask withDevice(Pair<DeviceType, ?> device) {
        this.device = device;
        return this;
    }

    public interface MetadataListener {
        public void onMetadataParsed(List<FirmwareFile> files);
    }
}
