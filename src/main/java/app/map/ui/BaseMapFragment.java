/*
 * Builds and runs the map screen. onCreateView creates the MapView and restores the stored
 * position, or falls back to the first placed device. It then adds the tile layer for the
 * project's stored map and an OverlayManager that follows the map position. addTileLayer picks
 * online download, offline vector rendering or zip raster tiles from the stored choice, falling
 * back to online when the file fails, while showMap stores a new choice and swaps the tile layer
 * in place. Touches go to a GestureDetector that calls the subclass hooks, and to the listener.
 * mapView and layerManager exist only between onCreateView and onDestroyView, so the public
 * helpers test them for null.
 */
package app.map.ui;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.vendor.suite.app.core.config.PrefKeys;

import org.apache.commons.io.FileUtils;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.download.TileDownloadLayer;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.util.MapViewProjection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import app.map.GeoConverter;
import app.map.MapItemType;
import app.map.MapType;
import app.map.MapUtils;
import app.map.MarkerIconCache;
import app.map.overlay.OverlayManager;
import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Deployment;
import app.ui.base2.BaseFragment;
import eu.alvavan.zonescan.install.R;
import map.tiles.MapboxTileSource;
import map.tiles.ZipTileCache;

/**
 * The map: a mapsforge MapView showing the project's map source (PrefKeys.LAST_MAP: online tiles,
 * an offline raster .zip or an offline vector .map), the project's layers through an
 * OverlayManager, and the touch gestures that subclasses handle. The host activity hears of
 * touches and of a new map through MapListener when it implements it.
 */
public abstract class BaseMapFragment extends BaseFragment {

    /** Zoom level of a map with no stored position; the overlay symbols have their size 1 there. */
    public static final int DEFAULT_ZOOM = 16;

    /** Pixel size of the tiles in a raster map (MapTiles/z/x/y.png). */
    private static final int RASTER_TILE_SIZE = 256;

    /** Setting with the address of the online tile server; empty means the built-in one. */
    public static final String TILE_SERVER_PREF = "map.tile.server";

    public interface MapListener {
        void onMapTouch(MotionEvent event, MapView mapView);

        /** The map has been (re)built: the host puts its own items on it. */
        void refreshMapLayers();
    }

    /**
     * Exists only between onCreateView and onDestroyView; methods called outside that span test it
     * for null.
     */
    private MapView mapView;
    private OverlayManager layerManager;
    /**
     * Always the bottom layer. addTileLayer replaces it, and showMap destroys the old one before a
     * new one is made.
     */
    private TileLayer<?> tileLayer;
    /**
     * Receives touch events from the touch listener and the refresh call at the end of
     * onCreateView. It is set by setMapListener, or by onAttach when the activity implements the
     * interface.
     */
    private MapListener mapListener;
    /**
     * Only stored here and handed back by getMapContent.
     */
    private MapItemType[] itemTypes;
    /**
     * Copied into the overlay manager when that is created, so a value set before the view exists
     * still applies.
     */
    private boolean showDeviceNumbers = true;
    /**
     * Applied to the scale bar in onCreateView, so a choice made before the view exists is kept.
     */
    private boolean showLegend = true;
    /**
     * Null until onCreateView finds the zoom control panel, so showZoomControls does nothing
     * before then.
     */
    private View zoomControls;

    /**
     * The map item types that can be found by a tap.
     */
    public abstract MapItemType[] getItemTypes();

    /**
     * The types this map shows when it resumes.
     */
    public BaseMapFragment setItemTypes(MapItemType... types) {
        this.itemTypes = types;
        return this;
    }

    public MapItemType[] getMapContent() {
        return itemTypes;
    }

    public void setMapListener(MapListener listener) {
        this.mapListener = listener;
    }

    public MapView getMapView() {
        return mapView;
    }

    public OverlayManager getLayerManager() {
        return layerManager;
    }

    /** Builds the layers of these types anew. */
    public void showLayers(MapItemType... types) {
        // Without a layer manager (no view yet, or the view destroyed) the call does nothing, and
        // the types are not queued for later.
        if (layerManager != null) {
            layerManager.refreshOverlays(types);
        }
    }

    public void hideLayers(MapItemType... types) {
        if (layerManager != null) {
            for (MapItemType type : types) {
                layerManager.removeLayersByType(type);
            }
        }
    }

    /** Removes every layer but the map itself. */
    public void clearLayers() {
        if (layerManager != null) {
            layerManager.clearNonTileLayers();
        }
    }

    /** Draws the layers again. */
    public void refreshLayers() {
        if (mapView != null) {
            // Redraws every layer of the map, the tile layer included, without rebuilding any of
            // them.
            mapView.getLayerManager().redrawLayers();
        }
    }

    public void centerOn(LatLong position) {
        // Null positions, and calls made while there is no view, are ignored.
        if (mapView != null && position != null) {
            mapView.getModel().mapViewPosition.setCenter(position);
        }
    }

    /** The map position at a pixel of the map view. */
    public LatLong getLatLong(int x, int y) {
        // Needs a live view; mapView is null before onCreateView and after onDestroyView.
        return new MapViewProjection(mapView).fromPixels(x, y);
    }

    public boolean isShowDeviceNumbers() {
        return showDeviceNumbers;
    }

    /** Shows or hides the serial numbers under the device markers. */
    public void setShowDeviceNumbers(boolean show) {
        this.showDeviceNumbers = show;
        if (layerManager != null) {
            // The flag is set first, then the text overlays are rebuilt, so the new setting shows
            // at once.
            layerManager.setTextEnabled(show);
            layerManager.refreshTextOverlays();
        }
    }

    /** Shows or hides the map's scale bar. */
    public BaseMapFragment setShowLegend(boolean show) {
        this.showLegend = show;
        if (mapView != null) {
            mapView.getMapScaleBar().setVisible(show);
        }
        return this;
    }

    public void showZoomControls() {
        if (zoomControls != null) {
            zoomControls.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the map to show for the project (a map file's path or content URI; null for the online
     * map) and shows it.
     */
    public void showMap(String map) {
        // The choice is stored per project before the layer is rebuilt, because addTileLayer reads
        // it back; null is stored as the online map's label.
        SelectionManager.getInstance().storeProjectValue(PrefKeys.LAST_MAP, map != null ? map : MapType.ONLINE.getLabel());
        if (mapView != null) {
            // The old layer is removed without a redraw and then destroyed so its resources are
            // released; the new one goes in at index 0. Without a view only the stored choice
            // changes, and it is used when the view is next built.
            mapView.getLayerManager().getLayers().remove(tileLayer, false);
            tileLayer.onDestroy();
            addTileLayer();
        }
    }

    /** Hands the touch to the host. */
    public void onMapTouch(MotionEvent event, MapView mapView) {
        // Unlike the touch listener, which uses mapListener, this asks the current activity, so
        // nothing happens when the host does not implement MapListener.
        MapListener host = getHostListener();
        if (host != null) {
            host.onMapTouch(event, mapView);
        }
    }

    /** Tells the host that the map is new. */
    public void refreshMapLayers() {
        MapListener host = getHostListener();
        if (host != null) {
            host.refreshMapLayers();
        }
    }

    /**
     * Empty hooks for subclasses, called by the gesture detector set up in onCreateView.
     */
    public void onLongPress(MotionEvent event, MapView mapView) {
    }

    public void onDoubleTap(MotionEvent event, MapView mapView) {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements MapListener becomes the listener; otherwise a listener
        // set by setMapListener stays.
        if (activity instanceof MapListener) {
            mapListener = (MapListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_map, container, false);
        // Marker icons are loaded before any overlay can draw them.
        MarkerIconCache.getInstance().loadMarkerIcons(getActivity());

        mapView = new MapView(getActivity());
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(false);
        mapView.getMapScaleBar().setVisible(showLegend);
        ((ViewGroup) view.findViewById(R.id.mapview_container)).addView(mapView, 0);
        // The position saved in onPause wins; otherwise getDefaultPosition centres on a placed
        // device.
        MapPosition position = SelectionManager.getInstance().getMapPosition();
        mapView.getModel().mapViewPosition.setMapPosition(position != null ? position : getDefaultPosition());
        // addTileLayer needs mapView and its display model, so it runs only after the view is made
        // and positioned.
        addTileLayer();

        layerManager = new OverlayManager(getActivity(), mapView);
        layerManager.setMapScale(DEFAULT_ZOOM);
        layerManager.setDefaultZoom(DEFAULT_ZOOM);
        // The manager asks for redraws through refreshLayers, which does nothing once the view is
        // gone.
        layerManager.setRefreshListener(this::refreshLayers);
        layerManager.setTextEnabled(showDeviceNumbers);
        // As a position observer the manager hears of every pan and zoom; onDestroyView removes it
        // again.
        mapView.getModel().mapViewPosition.addObserver(layerManager);

        GestureDetector gestures = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                BaseMapFragment.this.onLongPress(e, mapView);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                BaseMapFragment.this.onDoubleTap(e, mapView);
                // true consumes the double tap within the detector only; the touch listener below
                // still returns false, so the map sees the taps as well.
                return true;
            }
        });
        mapView.setOnTouchListener((v, event) -> {
            // Every event reaches the gesture detector first, then the listener.
            gestures.onTouchEvent(event);
            if (mapListener != null) {
                mapListener.onMapTouch(event, mapView);
            }
            // Returning false leaves the event to the MapView, so panning and pinch zoom keep
            // working.
            return false;
        });

        zoomControls = view.findViewById(R.id.lMapZoomControls);
        // The buttons step the zoom by one level, within the limits addTileLayer set.
        view.findViewById(R.id.ibZoomIn).setOnClickListener(v -> mapView.getModel().mapViewPosition.zoomIn());
        view.findViewById(R.id.ibZoomOut).setOnClickListener(v -> mapView.getModel().mapViewPosition.zoomOut());

        // The listener is told only once the tile layer and the overlay manager exist, so it can
        // put its items on the map.
        if (mapListener != null) {
            mapListener.refreshMapLayers();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A download layer fetches tiles only while resumed, so it is resumed and paused together
        // with the fragment.
        if (tileLayer instanceof TileDownloadLayer) {
            ((TileDownloadLayer) tileLayer).onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (tileLayer instanceof TileDownloadLayer) {
            ((TileDownloadLayer) tileLayer).onPause();
        }
        if (mapView != null) {
            // Saving the position here lets the next onCreateView reopen the map where it was
            // left.
            SelectionManager.getInstance().setMapPosition(mapView.getModel().mapViewPosition.getMapPosition());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The observer is removed before destroyAll, so the manager gets no more position changes.
        mapView.getModel().mapViewPosition.removeObserver(layerManager);
        mapView.destroyAll();
        // Nulling both makes the guarded public methods do nothing until a new view is created.
        mapView = null;
        layerManager = null;
    }

    private MapListener getHostListener() {
        Activity activity = getActivity();
        return activity instanceof MapListener ? (MapListener) activity : null;
    }

    /**
     * Puts the tile layer of the stored map under all other layers. A map file that cannot be
     * read leaves the online map.
     */
    private void addTileLayer() {
        String map = SelectionManager.getInstance().getStoredValue(PrefKeys.LAST_MAP);
        MapType type = MapType.ONLINE;
        // Anything other than the online label is a map path or URI, and its file name decides the
        // offline type.
        if (map != null && !MapType.ONLINE.getLabel().equals(map)) {
            type = MapType.fromFileName(MapUtils.getFileName(getActivity(), map));
        }
        tileLayer = null;
        // Clears any fixed tile size left by a raster map before the new layer is chosen; only the
        // raster branch sets it again.
        mapView.getModel().displayModel.setFixedTileSize(0);
        if (type != MapType.ONLINE) {
            try {
                // toFile or the layer constructors may fail. Type is then reset to online, so the
                // zoom limits below are those of the map actually shown.
                tileLayer = createOfflineLayer(type, toFile(map));
            } catch (IOException | RuntimeException e) {
                logger.error("Map " + map + " cannot be shown: " + e.getMessage());
                type = MapType.ONLINE;
            }
        }
        // Reached both for the online map and for every offline map that failed to open.
        if (tileLayer == null) {
            tileLayer = new TileDownloadLayer(createTileCache("online"), mapView.getModel().mapViewPosition,
                    createTileSource(), AndroidGraphicFactory.INSTANCE);
            // When the fragment is already resumed, as on a switch through showMap, onResume will
            // not run for this layer, so downloading starts here.
            if (isResumed()) {
                ((TileDownloadLayer) tileLayer).onResume();
            }
        }
        // The zoom limits follow the type actually shown, not the stored choice.
        mapView.setZoomLevelMin((byte) type.getMinZoom());
        mapView.setZoomLevelMax((byte) type.getMaxZoom());
        // Index 0 keeps the tiles beneath the overlays the manager adds on top.
        mapView.getLayerManager().getLayers().add(0, tileLayer);
    }

    private TileLayer<?> createOfflineLayer(MapType type, File file) {
        if (type == MapType.OFFLINE_VECTOR) {
            // The cache id is the file name, so each vector map keeps its own rendered tiles.
            TileRendererLayer layer = new TileRendererLayer(createTileCache(file.getName()), new MapFile(file),
                    mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE);
            layer.setXmlRenderTheme(InternalRenderTheme.DEFAULT);
            return layer;
        }
        // the zip's tiles are drawn as they are, so tiles on the screen have their size
        mapView.getModel().displayModel.setFixedTileSize(RASTER_TILE_SIZE);
        ZipTileCache tiles = new ZipTileCache(file.getParentFile(), file.getName(), ".png", AndroidGraphicFactory.INSTANCE);
        // A tile layer that never downloads: its jobs only name the tile, and the zip cache
        // supplies the bitmap. Since no tile is ever stale, cached tiles are never replaced.
        return new TileLayer<Job>(tiles, mapView.getModel().mapViewPosition, AndroidGraphicFactory.INSTANCE.createMatrix(), false) {
            @Override
            protected Job createJob(Tile tile) {
                return new Job(tile, isTransparent);
            }

            @Override
            protected boolean isTileStale(Tile tile, TileBitmap bitmap) {
                return false;
            }
        };
    }

    /**
     * A map is a file path, a file URI or (Android 10 and later) a content URI; ZipFile and MapFile
     * need a file, so content is copied to the cache once.
     */
    private File toFile(String map) throws IOException {
        Uri uri = Uri.parse(map);
        // A string without a scheme is taken as a plain file path.
        if (uri.getScheme() == null) {
            return new File(map);
        }
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        // The copy is named by the URI string's hash plus the file name, so the same URI reuses
        // its copy and two files of one name do not collide unless their hashes match.
        File copy = new File(getActivity().getCacheDir(),
                Integer.toHexString(map.hashCode()) + "_" + MapUtils.getFileName(getActivity(), map));
        if (!copy.exists()) {
            // Copying into a .part file and renaming it only when complete keeps an interrupted
            // copy from passing the exists check above.
            File part = new File(copy.getPath() + ".part");
            try (InputStream in = getActivity().getContentResolver().openInputStream(uri)) {
                FileUtils.copyInputStreamToFile(in, part);
            }
            if (!part.renameTo(copy)) {
                throw new IOException("Map " + map + " cannot be copied to " + copy);
            }
        }
        return copy;
    }

    private org.mapsforge.map.layer.cache.TileCache createTileCache(String id) {
        // The tile size comes from the display model, so the reset or fixed size set in
        // addTileLayer must come before this call.
        return AndroidUtil.createTileCache(getActivity(), id, mapView.getModel().displayModel.getTileSize(), 1f,
                mapView.getModel().frameBufferModel.getOverdrawFactor());
    }

    /**
     * The online tile source at the address of the TILE_SERVER_PREF setting (for example
     * http://127.0.0.1:8080/), else the built-in one.
     */
    public MapboxTileSource createTileSource() {
        String address = PrefsUtil.readPref(getActivity(), TILE_SERVER_PREF);
        // An empty setting keeps the built-in source.
        if (address.isEmpty()) {
            return MapboxTileSource.MAPBOX;
        }
        try {
            URL url = new URL(address);
            // Only the host, port and protocol are used, and any path in the address is ignored.
            // Without a port the protocol's default applies, for example 443 for https.
            MapboxTileSource source = new MapboxTileSource(new String[]{url.getHost()},
                    url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
            source.setProtocol(url.getProtocol());
            return source;
        } catch (IOException e) {
            logger.error("Tile server " + address + ": " + e.getMessage());
            return MapboxTileSource.MAPBOX;
        }
    }

    /** Centred on the first placed device of the project. */
    private MapPosition getDefaultPosition() {
        SelectionManager selection = SelectionManager.getInstance();
        LatLong center = new LatLong(0, 0);
        if (selection.getProjectId() != null) {
            // Regular deployments are searched first, then repeaters, then measurements; the first
            // one with a non-zero coordinate wins.
            for (List<? extends Deployment> deployments : new List[]{selection.getDeploymentsInProject(),
                    selection.getRepeaterDeployments(), selection.getMeasurements()}) {
                for (Deployment deployment : deployments) {
                    if (!deployment.getCoord().isZero()) {
                        return new MapPosition(GeoConverter.toLatLong(deployment.getCoord()), (byte) DEFAULT_ZOOM);
                    }
                }
            }
        }
        // With no project or no placed device, the map opens at latitude 0, longitude 0.
        return new MapPosition(center, (byte) DEFAULT_ZOOM);
    }
}
