/*
 * Supplies mapsforge with Mapbox street-style raster tiles. The shared MAPBOX instance points at
 * api.mapbox.com over https on port 443, and getTileUrl turns each requested Tile into a URL from
 * the source's protocol, host and port. The overrides allow up to 8 parallel requests and zoom
 * levels 0 to 19, and declare the tiles opaque.
 */
package map.tiles;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

public class MapboxTileSource extends OnlineTileSource {

    /**
     * Tile URLs carry the protocol and port of the source, so this one is https on 443.
     */
    public static final MapboxTileSource MAPBOX = (MapboxTileSource) new MapboxTileSource(new String[]{"api.mapbox.com"}, 443).setProtocol("https");


    public MapboxTileSource(String[] hostName, int port) {
        super(hostName, port);
        // Replaces the inherited default lifetime that the download layer gives tiles fetched from
        // this source.
        defaultTimeToLive = 8279000l;
    }

    @Override
    public URL getTileUrl(Tile forTile) throws MalformedURLException {

        // The path is built from zoom, x and y in that order: for zoom 3, x 5, y 2 it reads
        // /styles/v1/mapbox/streets-v11/tiles/3/5/2@2x, followed by the access_token query
        // parameter.
        return new URL(
                getProtocol(),
                getHostName(),
                port,
                "/styles/v1/mapbox/streets-v11/tiles/" + forTile.zoomLevel + "/" + forTile.tileX + "/" + forTile.tileY

                        + "@2x?access_token=" + ("YOUR_MAPBOX_ACCESS_TOKEN")

        );
    }

    @Override
    public int getParallelRequestsLimit() {
        return 8;
    }

    @Override
    public byte getZoomLevelMax() {
        return 19;
    }

    @Override
    public byte getZoomLevelMin() {
        return 0;
    }

    @Override
    public boolean hasAlpha() {
        return false;
    }


}
