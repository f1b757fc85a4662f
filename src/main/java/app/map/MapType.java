package app.map;

/**
 * Enum that specifies the different types of maps that are available for loading.
 */
@SuppressWarnings("unused")
public enum MapType {

    /**
     * Constructor arguments are label, file extension, min zoom, max zoom and tile size. ONLINE's
     * empty extension keeps it out of extension matching in fromFileName.
     */
    ONLINE("Online", "", 0, 20, 16), OFFLINE_RASTER("Offline Low Res", ".zip", 0, 18, 16),
    /**
     * This shares the ".zip" extension with OFFLINE_RASTER, so it is chosen only through the
     * "_mz_19" name check.
     */
    OFFLINE_RASTER_ZL_19("Offline Low Res 19", ".zip", 0, 19, 16),
    OFFLINE_VECTOR("Offline Hi Res", ".map", 0, 22, 19);
    
    private String label;
    
    private String fileExtension;
    
    private int minZoom;
    
    private int maxZoom;
    
    private int tileSize;

    /**
     * Constructor to instantiate the enum.
     * @param label
     *      The label.
     * @param fileExtension
     *      The file extension.
     * @param minZoom
     *      The min zoom.
     * @param maxZoom
     *      The max zoom.
     * @param tileSize
     *      The tile size.
     */
    MapType(String label, String fileExtension, int minZoom, int maxZoom,
            int tileSize) {
        this.label = label;
        this.fileExtension = fileExtension;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.tileSize = tileSize;
    }

    /**
     * Returns ONLINE for a null or empty name, for the ONLINE label in any case, and for names
     * with no known extension.
     */
    public static MapType fromFileName(String fileName) {
        MapType mapType = ONLINE;
        if (fileName != null && !fileName.isEmpty() && !fileName.equalsIgnoreCase(mapType.getLabel())) {
            for (MapType type : values()) {
                // The first type in declaration order with a matching extension ends the loop.
                if (!type.getFileExtension().isEmpty() &&
                        fileName.endsWith(type.getFileExtension())) {
                    // This map type is a non-default match.
                    if (fileName.contains("_mz_19")) {
                        // Special file with higher maxZoom limit.
                        mapType = OFFLINE_RASTER_ZL_19;
                    } else {
                        // Use generic file.
                        mapType = type;
                    }
                    break;
                }
            }
        }
        return mapType;
    }

    /**
     * Gets the tile size.
     * @return
     *         The tile size.
     */
    public int getTileSize() {
        return tileSize;
    }

    /**
     * Gets the file extension.
     * @return
     *         The file extension.
     */
    public String getFileExtension() {
        return fileExtension;
    }

    /**
     * Gets the label.
     * @return
     *         The label.
     */
    public String getLabel() {
        return label;
    }
    
    /**
     * Gets the max zoom.
     * @return
     *         The max zoom.
     */
    public int getMaxZoom() {
        return maxZoom;
    }

    /**
     * Gets the min zoom.
     * @return
     *         The min zoom.
     */
    public int getMinZoom() {
        return minZoom;
    }
}
