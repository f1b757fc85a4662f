/*
 * Keeps the overlay layers of a mapsforge MapView in step with the data in SelectionManager, while
 * base tile layers stay in place. refreshOverlays is the main entry point: for each requested
 * MapItemType it removes that type's old layers and calls addOverlays, which sends the type to a
 * builder for loggers (plus red lines to their pipe nodes), correlations, text labels, pipe nodes
 * or installs. Pipe-node and install layers are queried and built on a background thread behind a
 * modal spinner, then added on the main looper. As an Observer, onChange redraws pipe segments and
 * adds or drops text labels when the zoom crosses 15. The setters for map scale, default zoom,
 * text, detailed mode and refresh listener feed shared fields, so they should be set before
 * refreshing.
 */
package app.map.overlay;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.map.GeoConverter;
import app.map.MapItemType;
import app.map.MapUtils;
import app.map.MarkerIconCache;
import app.map.GraphicsUtil;
import eu.alvavan.zonescan.install.R;
import overlay.layer.CorrelationLayer;
import overlay.layer.ItemLayer;
import overlay.layer.LayerFactory;
import overlay.layer.TypedLayer;
import app.pipe.Node2;
import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.Geometry;
import app.sensor.deployment.device.node.geometry.SignalPair;
import measurement.repeater.RepeaterDeployment2;
import measurement.signal.Measurement2;
import app.geo.util.GeoUtils;
import app.timing.IndexedStopwatch;
import app.gps.GpsFix;
import overlay.item.CorrelationLeakNoPipe;
import overlay.item.CorrelationLeakSymbol;
import overlay.item.DeploymentSymbol;
import overlay.item.DeploymentSymbolWithValue;
import overlay.item.OverlayItem;
import overlay.item.SymbolItem;
import overlay.item.TextSymbol;

import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.PipeSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mapsforge.core.graphics.Color;
import org.mapsforge.core.graphics.Paint;
import org.mapsforge.core.graphics.Style;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.Layers;
import org.mapsforge.map.layer.TileLayer;
import org.mapsforge.map.layer.overlay.Marker;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.layer.renderer.TileRendererLayer;
import org.mapsforge.map.model.common.Observer;

public class OverlayManager implements Observer {

    protected org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(OverlayManager.class);

    /**
     * Divisor in getOverlayScale; the division is done in double, so a scale left at 0 gives an
     * infinite or NaN symbol scale rather than an exception.
     */
    private int mapScale;
    /**
     * Used only when the map model reports zoom 0, as in getOverlayScale.
     */
    private double defaultZoom;
    private Context context;
    /**
     * Zoom seen at the last refresh or at the last zoom change in onChange; onChange compares it
     * with the current zoom to detect crossings of level 15.
     */
    private byte previousZoom;
    private final MapView mapView;
    private OverlayRefreshListener refreshListener;
    private boolean textEnabled;
    /**
     * True selects the project-wide lists (getMeasurements, getDeploymentsInProject,
     * getRepeaterDeployments); false selects the time- or range-limited lists.
     */
    private boolean detailedMode;
    /**
     * Loaded once in the constructor; onChange only checks whether it is empty to decide if pipe
     * segments are redrawn.
     */
    private List<PipeSegment> pipeSegments = new ArrayList<>();
    private PipeSegmentLayer pipeSegmentLayer;
    /**
     * Starts at 0, so the first onChange with a nonzero zoom counts as a zoom change.
     */
    private int lastZoom;

    /**
     * Runs a synchronous database query for the project's pipe segments, with both filters null,
     * so SelectionManager must already have its database and project id when this is built.
     */
    public OverlayManager(Context context, MapView mapView) {
        this.context = context;
        this.mapView = mapView;
        this.previousZoom = mapView.getModel().mapViewPosition.getZoomLevel();
        this.pipeSegmentLayer = new PipeSegmentLayer(context, mapView);
        this.pipeSegments = SelectionManager.getDatabaseManager().getDb().getPipeSegmentDao().findPipeSegmentsForProject(SelectionManager.getInstance().getProjectId(), null, null);
    }

    /**
     * Collects the install-related layers already on the map, in the fixed order of the array
     * below; these are the source for the text labels, so labels exist only for markers that were
     * added first.
     */
    private List<Layer> getInstallLayers() {
        List<Layer> installLayers = new ArrayList<Layer>();
        MapItemType[] types = { MapItemType.LOGGER, MapItemType.LOGGER_INSTALL, MapItemType.REPEATER_INSTALL, MapItemType.ALPHA_INSTALL };
        for (MapItemType type : types) {
            installLayers.addAll(getLayersByType(type));
        }
        return installLayers;
    }

    /**
     * With no map view the layers are dropped without error.
     */
    private void addLayers(Collection<Layer> layers) {
        if (mapView != null) {
            mapView.getLayerManager().getLayers().addAll(layers);
        }
    }

    private List<? extends SignalPair> getCorrelations() {
        return SelectionManager.getInstance().getCorrelations();
    }

    private double getDefaultZoom() {
        return defaultZoom;
    }

    /**
     * Picks a marker resource id in three cases: a LOGGER_INSTALL on NB-IoT uses the reachability
     * count; otherwise the device-display preference chooses an RSSI-based install marker; failing
     * that, a reachability-based signal marker is used. The drawable comes from the shared icon
     * cache.
     */
    private Drawable createIcon(MapItemType type, Deployment deployment) {
        int id;
        if (type == MapItemType.LOGGER_INSTALL && SelectionManager.getInstance().isNbiot() ) {
            id = MapUtils.getNbiotMarker(deployment.getReachabilityCount());
        } else {
            if (MapUtils.isDeviceDisplayEnabled(getContext())) {
                id = MapUtils.getInstallMarker(type, deployment.getRssi());
            } else {
                id = MapUtils.getSignalMarker(type, deployment.getReachabilityCount());
            }
        }
        return MarkerIconCache.getInstance().getDrawable(id);
    }

    /**
     * Returns null when the chosen source list is empty, and otherwise a possibly empty list of
     * deployments whose coordinate is not zero. Example: three measurements, one at a zero
     * coordinate, give a list of two. Callers check for both null and empty.
     */
    private List<? extends Deployment> getValidLoggers() {
        List<Deployment> valids = new ArrayList<Deployment>();

        List<Deployment> loggers = new ArrayList<Deployment>();
        SelectionManager selectionManager = SelectionManager.getInstance();
        if ( isDetailedMode() )
            loggers.addAll( selectionManager.getMeasurements() );
        else
            loggers.addAll( selectionManager.getMeasurementsAt() );
        if( loggers.isEmpty() ) {
            return null;
        } else {
            // deployments without a usable coordinate are dropped
            Iterator<Deployment> iterator = loggers.iterator();
            while (iterator.hasNext()) {
                Deployment deployment = iterator.next();
                if (deployment.getCoord().isZero())
                    iterator.remove();
                else
                    valids.add(deployment);
            }
            return valids;
        }
    }

    private int getMapScale() {
        return mapScale;
    }

    /**
     * In detailed mode the lookup is always for the current time. Otherwise a prebuilt interval
     * map wins whenever one is given, and a missing id there yields null with no fallback query.
     * Without a map, the selected date is used, or the current time if none is selected.
     */
    private Measurement2 findDeployment( boolean detailedMode, int deploymentId, SparseArray<Measurement2> intervalMap ) {
        Measurement2 deploymentData = null;
        if ( detailedMode ) {
            deploymentData = (Measurement2) SelectionManager.getInstance().getIntervalStats().getMeasurementForDeploymentAndDate(deploymentId, new Date() );
        } else {
            if ( intervalMap != null ) {
                deploymentData = intervalMap.get(deploymentId);
            } else {
                Date selectedDate = SelectionManager.getInstance().getSelectedDate();
                if ( selectedDate != null) {
                    deploymentData = (Measurement2) SelectionManager.getInstance().getIntervalStats().getMeasurementForDeploymentAndDate(deploymentId, selectedDate );
                } else {
                    deploymentData = (Measurement2) SelectionManager.getInstance().getIntervalStats().getMeasurementForDeploymentAndDate(deploymentId, new Date() );
                }

            }
        }
        return deploymentData;
    }

    private boolean isTextEnabled() {
        return textEnabled;
    }

    private boolean isDetailedMode() {
        return detailedMode;
    }

    private boolean isZoomChanged( int newZoom ) {
        return ( lastZoom != newZoom );
    }

    /**
     * Gathers matches first and removes them afterwards so the Layers collection is not changed
     * while it is being iterated. Every Polyline is removed, whichever code added it.
     */
    private void removePolylines() {
        if ( mapView != null ) {
            Layers layers = mapView.getLayerManager().getLayers();
            List<Layer> nonTileLayers = new ArrayList<Layer>();
            for ( Layer layer : layers ) {
                if ( !(layer instanceof TileRendererLayer) ) {
                    if ( layer instanceof Polyline)
                        nonTileLayers.add( layer );
                }
            }
            for ( Layer layer : nonTileLayers ) {
                mapView.getLayerManager().getLayers().remove(layer);
            }
        }
    }

    private void setLastZoom( int level ) {
        lastZoom = level;
    }

    /**
     * Correlations below the yellow threshold from preferences are left out in
     * createCorrelationLayers.
     */
    private void addCorrelationOverlays() {
        List<? extends SignalPair> layerData = getCorrelations();

        List<Layer> addToCorrelationsLayers = new ArrayList<Layer>();
        if ( layerData != null && layerData.size() > 0 )
            addToCorrelationsLayers.addAll( createCorrelationLayers( layerData, getYellowThreshold() ) );

        logger.info( "correlation overlays count: " + addToCorrelationsLayers.size() );
        addLayers( addToCorrelationsLayers );
        logger.info( "total overlay count " + mapView.getLayerManager().getLayers().size() );
    }

    /**
     * Labels appear only when text is enabled and the zoom is at least 15. Existing TEXT layers
     * are removed first, so repeated calls do not stack duplicates. Labels are derived from
     * install markers already on the map, which is why addInstallOverlays calls this after adding
     * its markers.
     */
    private void addDeviceTextOverlays() {
        byte mapZoom = mapView.getModel().mapViewPosition.getZoomLevel();
        if ( textEnabled && mapZoom >= 15 ) {
            removeLayersByType( MapItemType.TEXT );
            List<Layer> addToDeviceTextLayers = new ArrayList<Layer>();
            List<Layer> layerData = getInstallLayers();
            if ( layerData != null && layerData.size() > 0 )
                addToDeviceTextLayers.addAll( createTextLayers(layerData) );

            logger.info( "device text overlays count: " + addToDeviceTextLayers.size() );
            addLayers(addToDeviceTextLayers);
            logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
        }
    }

    /**
     * layerData may be null here; updatePipeLines then fetches the valid loggers again itself.
     */
    private void addLoggerOverlays() {
        List<? extends Deployment> layerData = getValidLoggers();
        List<Layer> addToLoggerLayers = new ArrayList<Layer>();
        if( layerData != null && layerData.size() > 0 )
            addToLoggerLayers.addAll( createLoggerLayers( layerData ) );
        logger.info( "logger overlays count: " + addToLoggerLayers.size() );
        addLayers(addToLoggerLayers);
        logger.info( "total overlay count " + mapView.getLayerManager().getLayers().size() );
        updatePipeLines(layerData);
    }

    /**
     * Types without a case, such as LEAK or PIPE_SEGMENT, add nothing here; refreshOverlays
     * handles PIPE_SEGMENT on its own.
     */
    private void addOverlays( MapItemType type ) {
        switch (type) {
            case LOGGER:
                addLoggerOverlays();
                break;
            case CORRELATION:
                addCorrelationOverlays();
                break;
            case TEXT:
                addDeviceTextOverlays();
                break;
            case PIPE_NODE:
                addPipeNodeOverlays();
                break;
            case ALPHA_INSTALL:
            case REPEATER_INSTALL:
            case LOGGER_INSTALL:
                addInstallOverlays(type);
                break;
            default:
                break;
        }
    }

    /**
     * Shows a non-cancelable spinner, runs the pipe-node query and layer creation on a new thread,
     * then posts to the main looper to dismiss the dialog and add the layers.
     */
    private void addPipeNodeOverlays() {

        ProgressDialog showProgress = new ProgressDialog(context);
        showProgress.setTitle( context.getString(R.string.Loading_Data) );
        showProgress.setMessage( context.getString(R.string.Please_Wait) );
        showProgress.setCancelable(false);
        showProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        showProgress.show();

        Thread t = new Thread() {
            @Override
            public void run() {
                List<? extends Node2> layerData = SelectionManager.getInstance().getBucketStats().getPipeNodesForProject(SelectionManager.getInstance().getProjectId());
                List<Layer> addToNodeLayers = new ArrayList<>(createPipeNodeLayers(layerData));
                new Handler(Looper.getMainLooper()).post(()->{
                    showProgress.dismiss();
                    logger.info( "node overlays count: " + addToNodeLayers.size() );
                    addLayers(addToNodeLayers);
                    logger.info( "total overlay count " + mapView.getLayerManager().getLayers().size() );
                });
            }
        };
        t.start();
    }

    /**
     * Same threading pattern as addPipeNodeOverlays. The type and detailed mode together pick the
     * source list, and each deployment becomes one marker with zero offsets. The main-thread step
     * adds the markers, rebuilds the text labels from them and then calls refreshListener, so a
     * listener must be set before any install type is refreshed.
     */
    private void addInstallOverlays( final MapItemType type ) {
        ProgressDialog showProgress = new ProgressDialog(context);
        showProgress.setTitle( context.getString(R.string.Loading_Data) );
        showProgress.setMessage( context.getString(R.string.Please_Wait) );
        showProgress.setCancelable(false);
        showProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        showProgress.show();

        Thread t = new Thread() {
            @Override
            public void run() {
                SelectionManager sm = SelectionManager.getInstance();

                List<? extends Deployment> layerData = null;
                List<Layer> addToInstallLayers = new ArrayList<Layer>();

                // Any type other than the three install types leaves layerData null, so no markers
                // are built.
                switch (type) {
                    case ALPHA_INSTALL:
                        layerData = isDetailedMode() ? sm.getDeploymentsInProject() : sm.getDeployments();
                        break;
                    case REPEATER_INSTALL:
                        layerData = isDetailedMode() ? sm.getRepeaterDeployments() : sm.getRepeatersInRange();
                        break;
                    case LOGGER_INSTALL:
                        layerData = isDetailedMode() ? sm.getMeasurements() : sm.getMeasurementsAt();
                        break;
                    default:
                        layerData = null;
                        break;
                }

                if ( layerData != null && layerData.size() > 0 ) {
                    for ( Deployment item : layerData ) {
                        int id = item.getId();
                        int serialNo = item.getDevice().getSerialNo();
                        LatLong location = GeoConverter.toLatLong(item.getCoord());
                        int offsetX = 0;
                        int offsetY = 0;
                        Drawable icon = createIcon( type, item );
                        addToInstallLayers.add( createMarker( id, serialNo, type, location, offsetX, offsetY, icon ) );
                    }
                }
                logger.info( "ZSI overlays count: " + addToInstallLayers.size() );

                new Handler(Looper.getMainLooper()).post(()->{
                    showProgress.dismiss();
                    addLayers(addToInstallLayers);
                    addDeviceTextOverlays();
                    refreshListener.refresh();
                    logger.info("total overlay count " + mapView.getLayerManager().getLayers().size());
                });
            }
        };
        t.start();

    }

    /**
     * Looks up both loggers of the pair by deployment id and orders them by comparing distA with
     * distB; both ids must be present in the map for the coordinates to be read.
     */
    private double getCorrelationDistance(final SignalPair correlation, final Map<Integer, ? extends NodeDeployment> loggers) {
        final Deployment primary;
        final Deployment secondary;
        if ( correlation.getDistA() > correlation.getDistB() ) {
            primary   = loggers.get(correlation.getLoggerDeploymentId1());
            secondary = loggers.get(correlation.getLoggerDeploymentId2());
        }
        else {
            primary   = loggers.get(correlation.getLoggerDeploymentId2());
            secondary = loggers.get(correlation.getLoggerDeploymentId1());
        }

        return GeoUtils.distance(primary.getCoord(), secondary.getCoord());
    }

    /**
     * Gathers the distinct logger ids first so all loggers come from one batch lookup instead of
     * one per correlation. Each correlation at or above the threshold becomes either a LEAK layer,
     * when a pipe is provided, with a distance of 0.0, or a CORRELATION layer carrying the
     * distance between its two loggers. Example: with threshold 0.6, quality 0.5 is skipped and
     * quality 0.7 with a pipe gives a LEAK layer. This is why refreshing CORRELATION also clears
     * LEAK layers.
     */
    private List<Layer> createCorrelationLayers(List<? extends SignalPair> correlations, double thresholdYellow) {
        Set<Integer> loggerIds = new HashSet<>();
        for (SignalPair cd : correlations) {
            Geometry c = cd;
            loggerIds.add(c.getLoggerDeploymentId1());
            loggerIds.add(c.getLoggerDeploymentId2());
        }
        Map<Integer, ? extends NodeDeployment> loggers = SelectionManager.getInstance().getTimelineStats().findLoggerDeploymentsForIds(loggerIds);
        LayerFactory factory = LayerFactory.getInstance();
        List<Layer> layers = new ArrayList<>();
        for ( SignalPair c : correlations ) {
            if ( c.getQuality() >= thresholdYellow ) {
                if (c.isPipeProvided()) {
                    GpsFix corrData = new GpsFix(c.getId(), c.getCoord(), c.getQuality(), 0.0);
                    CorrelationLeakSymbol symbol = new CorrelationLeakSymbol(corrData, context, getOverlayScale());
                    layers.add(factory.createLayer(MapItemType.LEAK, symbol));
                } else {
                    GpsFix corrData = new GpsFix(c.getId(), c.getCoord(), c.getQuality(), getCorrelationDistance(c, loggers));
                    CorrelationLeakNoPipe symbol = new CorrelationLeakNoPipe(corrData, context, getOverlayScale());
                    layers.add((CorrelationLayer) factory.createLayer(MapItemType.CORRELATION, symbol));
                }
            }
        }

        return layers;
    }

    /**
     * Wraps the deployment in a DeploymentSymbol sized by the current overlay scale and lets
     * LayerFactory build the layer for the given type.
     */
    private Layer createMarker( final int id,
                                final int serialNo,
                                final MapItemType type,
                                final LatLong location,
                                final int offsetX,
                                final int offsetY,
                                final Drawable icon ) {
        OverlayItem overlayItem = new DeploymentSymbol( id, serialNo, GeoConverter.toGeoPoint(location), context, getOverlayScale(), icon );
        overlayItem.setOffsetX(offsetX);
        overlayItem.setOffsetY(offsetY);
        return LayerFactory.getInstance().createLayer(type, overlayItem);
    }

    /**
     * Only ItemLayers holding a DeploymentSymbol yield a label; the text is that symbol's getGridY
     * value, placed at the item's own layer position.
     */
    private List<Layer> createTextLayers( final List<Layer> layerData ) {
        List<Layer> layers = new ArrayList<>();

        Iterator iterator = layerData.iterator();
        LayerFactory factory = LayerFactory.getInstance();

        while(iterator.hasNext()) {
            Layer layer = (Layer)iterator.next();
            if (layer instanceof ItemLayer) {
                OverlayItem item = ((ItemLayer)layer).getItem();
                if (item instanceof DeploymentSymbol) {
                    MapItemType type = MapItemType.TEXT;
                    TextSymbol symbol = new TextSymbol(String.valueOf(((DeploymentSymbol)item).getGridY()), item.getLayer(), context, getOverlayScale());
                    layers.add(factory.createLayer(type, symbol));
                }
            }
        }
        return layers;
    }

    /**
     * Casts to LoggerDeployment, so every deployment passed in must be one. Builds a two-point
     * line from the deployment's coordinate to its pipe node's coordinate, or returns null when
     * there is no node.
     */
    private Layer createPipeLine( Deployment logger, Paint paint ) {
        Node2 node = ((LoggerDeployment) logger).getPipeNode();
        if ( node != null ) {
            Polyline line = new Polyline(paint, AndroidGraphicFactory.INSTANCE);
            List<LatLong> locations = line.getLatLongs();
            locations.add(GeoConverter.toLatLong(logger.getCoord()));
            locations.add(GeoConverter.toLatLong(node.getCoord()));
            return line;
        } else {
            return null;
        }
    }

    /**
     * Returns the first layer of the type whose position equals the location exactly, or null; a
     * near match does not count.
     */
    public Layer findLayerAt( MapItemType type, LatLong location ) {
        List<Layer> layers = getLayersByType(type);
        for (Layer layer : layers) {
            if (!(layer instanceof TileLayer) ) {
                if (layer.getPosition() != null && layer.getPosition().equals(location))
                    return layer;
            }
        }
        return null;
    }

    /**
     * When a measurement start time and an area are set, one query for the slot from that time to
     * one millisecond later fills a deploymentId-to-measurement map, so findDeployment does no
     * per-logger query. Each logger then gets a value symbol with its rounded leak score and
     * sound-signal flag from that measurement, which may be null.
     */
    private List<Layer> createLoggerLayers( List<? extends Deployment> layerData ) {
        List<Layer> layers = new ArrayList<Layer>();
        LayerFactory factory = LayerFactory.getInstance();
        Date selectedDate = SelectionManager.getInstance().getMeasStartTime();
        SparseArray<Measurement2> measurements = null;
        if ( selectedDate != null && SelectionManager.getInstance().getAreaId() != null ) {
            List<? extends Measurement2<Date, Date>> intervals = SelectionManager.getInstance().getIntervalStats().getMeasurementsForAreaInTimeSlot( SelectionManager.getInstance().getAreaId(), selectedDate, new Date( selectedDate.getTime() + 1 ) );
            measurements = new SparseArray<Measurement2>();
            Iterator<? extends Measurement2<Date, Date>> i = intervals.iterator();
            while (i.hasNext()) {
                Measurement2<Date, Date> intervalData = i.next();
                measurements.put( intervalData.getDeploymentId(), intervalData );
            }
        }
        for ( int i = 0; i < layerData.size(); ++i ) {
            final Deployment item = layerData.get(i);
            int alphaId = (item).getId();
            Measurement2 itemData = findDeployment( detailedMode, alphaId, measurements );
            final Deployment loggerDeployment = item;
            DeploymentSymbolWithValue symbol = new DeploymentSymbolWithValue(loggerDeployment.getId(), loggerDeployment.getDevice().getSerialNo(), item.getCoord(), context, getOverlayScale(), PrefsUtil.roundLeakScore(itemData), PrefsUtil.hasSoundSignal(itemData) );
            layers.add((Marker)factory.createLayer(MapItemType.LOGGER, symbol));
        }

        return layers;
    }

    /**
     * Pipe nodes have no device, so the serial number passed is 0 and the icon is the fixed
     * pipe-node marker.
     */
    private List<Layer> createPipeNodeLayers( List<? extends Node2> layerData ) {
        List<Layer> layers = new ArrayList<Layer>();
        LayerFactory factory = LayerFactory.getInstance();
        for ( Node2 item : layerData ) {
            int alphaId = item.getId();
            DeploymentSymbol symbol = new DeploymentSymbol( alphaId, 0, item.getCoord(), context, getOverlayScale(), MapUtils.getMarkerIcon( MapItemType.PIPE_NODE ) );
            layers.add((Marker) factory.createLayer(MapItemType.PIPE_NODE, symbol));
        }
        return layers;
    }

    /**
     * All existing polylines are removed first so each refresh replaces the lines instead of
     * adding more. One red, 3-wide stroke paint is shared by every line, and loggers without a
     * pipe node produce no line.
     */
    private void updatePipeLines( List<? extends Deployment> deployments ) {
        removePolylines();
        List<Layer> polylines = new ArrayList<Layer>();
        Paint polylinePaint = GraphicsUtil.createPaint( AndroidGraphicFactory.INSTANCE.createColor(Color.RED), 3, Style.STROKE );
        if ( deployments==null )
            deployments = getValidLoggers();
        if ( deployments != null ) {
            for ( Deployment logger : deployments ) {
                Layer pipeline = createPipeLine( logger, polylinePaint );
                if ( pipeline != null )
                    polylines.add( pipeline );
            }
        }
        addLayers( polylines );
    }

    public Context getContext() {
        return context;
    }

    public double getZoomLevel() {
        return mapView.getModel().mapViewPosition.getZoomLevel();
    }

    /**
     * A preference that is missing or unparsable reads as NaN and becomes 0.0, so every
     * correlation with non-negative quality passes the filter.
     */
    public double getYellowThreshold() {
        double yellowThreshold = MapUtils.getDoublePreference(getContext(), "threshold_yellow");
        return Double.isNaN(yellowThreshold) ? 0.0 : yellowThreshold;
    }

    /**
     * Only TypedLayer instances can match; the result is empty when there is no map view.
     */
    public List<Layer> getLayersByType( MapItemType type ) {
        List<Layer> resultLayers = new ArrayList<Layer>();
        if ( mapView != null ) {
            Layers layers =  mapView.getLayerManager().getLayers();
            for ( Layer layer : layers ) {
                if ( !(layer instanceof TileLayer) ) {
                    if (layer instanceof TypedLayer) {
                        if (((TypedLayer) layer).getType() == type)
                            resultLayers.add(layer);
                    }
                }
            }
        }
        return resultLayers;
    }

    // symbol scale relative to the zoom level; falls back to the default zoom while the map reports none
    public double getOverlayScale() {
        double zoomLevel = mapView.getModel().mapViewPosition.getZoomLevel();
        int scale;
        if (zoomLevel == 0.0D) {
            zoomLevel = getDefaultZoom();
            scale = getMapScale();
        } else {
            scale = getMapScale();
        }

        // Example: zoom 16 with map scale 8 gives 2.0; at reported zoom 0 with default zoom 14 the
        // result is 1.75.
        return zoomLevel / scale;
    }

    /**
     * A null varargs array skips all work and only resets previousZoom. Each type is handled on
     * its own, and the stopwatch records one lap per index, logged at debug level.
     */
    public void refreshOverlays( MapItemType... refreshTypes ) {
        logger.info( "total overlay count " + mapView.getLayerManager().getLayers().size() );

        if ( refreshTypes != null ) {

            IndexedStopwatch stopwatch = new IndexedStopwatch( refreshTypes.length );
            stopwatch.start();

            for ( int i = 0; i < refreshTypes.length; i++ ) {

                MapItemType type = refreshTypes[i];

                if (type == MapItemType.PIPE_SEGMENT) {
                    // Pipe segments are redrawn in place by their own layer rather than removed
                    // and rebuilt.
                    pipeSegmentLayer.redraw();
                } else if (type == MapItemType.TEXT) {
                    // Text labels are always cleared but rebuilt only when text is enabled.
                    removeLayersByType(type);
                    if (isTextEnabled()) {
                        addOverlays(type);
                    }
                } else if (type == MapItemType.CORRELATION) {
                    removeLayersByType(MapItemType.CORRELATION);
                    removeLayersByType(MapItemType.LEAK);
                    addOverlays(type);
                } else {
                    removeLayersByType(type);
                    addOverlays(type);
                }

                stopwatch.lap(i);
            }

            logger.debug("Overlay times: " + stopwatch);
        }

        // Records the zoom after the refresh so onChange measures crossings from this point.
        previousZoom = mapView.getModel().mapViewPosition.getZoomLevel();
    }

    /**
     * Keeps only TileLayer instances; everything else is removed, typed or not, including
     * polylines.
     */
    public void clearNonTileLayers() {
        if ( mapView != null ) {
            Layers layers = mapView.getLayerManager().getLayers();
            List<Layer> nonTileLayers = new ArrayList<Layer>();
            for ( Layer layer : layers ) {
                if ( !(layer instanceof TileLayer) )
                    nonTileLayers.add(layer);
            }
            for ( Layer layer : nonTileLayers ) {
                mapView.getLayerManager().getLayers().remove(layer);
            }
        }
    }

    /**
     * Skips TileRendererLayer instances and removes only TypedLayers of exactly the given type,
     * collecting them first and removing them afterwards.
     */
    public void removeLayersByType( MapItemType type ) {
        if ( mapView != null ) {
            Layers layers = mapView.getLayerManager().getLayers();
            List<Layer> filteredLayers = new ArrayList<Layer>();
            for ( Layer layer : layers ) {
                if ( !(layer instanceof TileRendererLayer) ) {
                    if (layer instanceof TypedLayer) {
                        if (((TypedLayer) layer).getType() == type)
                            filteredLayers.add(layer);
                    }
                }
            }

            for ( Layer layer : filteredLayers ) {
                mapView.getLayerManager().getLayers().remove(layer);
            }
        }
    }

    /**
     * The int is stored as a double for use in getOverlayScale.
     */
    public void setDefaultZoom( int defaultZoom ) {
        this.defaultZoom = defaultZoom;
    }

    public void setMapScale( int scale ) {
        this.mapScale = scale;
    }

    public void setRefreshListener( OverlayRefreshListener listener ) {
        this.refreshListener = listener;
    }

    public void setTextEnabled( boolean enabled ) {
        this.textEnabled = enabled;
    }

    public void setDetailedMode( boolean detailed ) {
        this.detailedMode = detailed;
    }

    /**
     * Same steps as the TEXT branch of refreshOverlays.
     */
    public void refreshTextOverlays() {
        removeLayersByType( MapItemType.TEXT );
        if ( isTextEnabled() )
            addOverlays( MapItemType.TEXT );
    }

    /**
     * Unlike addLayers, this does not check for a null map view.
     */
    public void addLayer( Layer layer ) {
        mapView.getLayerManager().getLayers().add( layer );
    }

    public void addOverlays( Collection<Layer> overlays ) {
        addLayers( overlays );
    }

    /**
     * Pipe segments are redrawn on every model change when the project has any. The text-label
     * logic runs only when the zoom actually changes. lastZoom decides whether a change happened,
     * and previousZoom decides its direction. Example: 14 to 15 builds labels, 15 to 14 removes
     * them, and 16 to 17 does nothing.
     */
    @Override
    public void onChange() {
        // update pipe segment overlays
        if (pipeSegments.size() != 0)
            pipeSegmentLayer.redraw();

        // add or remove text overlays on zoom in, zoom out. Will remove at zoom <=14,
        // will add at zoom >=15
        byte currentZoom = mapView.getModel().mapViewPosition.getZoomLevel();
        if (isZoomChanged(currentZoom)) {
            setLastZoom(currentZoom);
            if (isTextEnabled()) {
                if (currentZoom >= 15 && previousZoom < 15) {
                    removeLayersByType(MapItemType.TEXT);
                    addDeviceTextOverlays();
                }

                if (currentZoom < 15 && previousZoom >= 15) {
                    removeLayersByType(MapItemType.TEXT);
                }

            }
            previousZoom = currentZoom;
        }
    }

    /**
     * Builds markers synchronously for the given deployments without removing existing layers. The
     * instanceof chain is checked in order and the first match sets the type. Deployments of other
     * classes are skipped. When text is enabled, each marker gets a label showing its serial
     * number, unlike createTextLayers, which uses the grid Y value.
     */
    public void updateOverlays( List<Deployment> deployments ) {
        List<Layer> addToInstallLayers = new ArrayList<Layer>();
        MapItemType type;

        if ( deployments != null && deployments.size() > 0 ) {
            for ( Deployment item : deployments ) {
                if (item instanceof LoggerDeployment2)
                    type = MapItemType.ALPHA_INSTALL;
                else if (item instanceof RepeaterDeployment2)
                    type = MapItemType.REPEATER_INSTALL;
                else if (item instanceof NodeDeployment)
                    type = MapItemType.LOGGER_INSTALL;
                else
                    type = null;
                if ( type != null ) {
                    int id = item.getId();
                    int serialNo = item.getDevice().getSerialNo();
                    LatLong location = GeoConverter.toLatLong(item.getCoord());
                    int offsetX = 0;
                    int offsetY = 0;
                    Drawable icon = createIcon( type, item );
                    addToInstallLayers.add( createMarker( id, serialNo, type, location, offsetX, offsetY, icon ) );
                    if ( textEnabled )
                        addToInstallLayers.add(LayerFactory.getInstance().createLayer(MapItemType.TEXT, new TextSymbol(String.valueOf(item.getDevice().getSerialNo()), item.getCoord(), context, getOverlayScale())));
                }
            }
        }

        addLayers(addToInstallLayers);

    }

    /**
     * Builds a SymbolItem with empty text and the type's fixed marker icon at the given location
     * and offsets.
     */
    public Layer createPlaceholderLayer( MapItemType type, LatLong location, int offsetX, int offsetY ) {
        OverlayItem overlayItem = new SymbolItem("", GeoConverter.toGeoPoint(location), context, getOverlayScale(), MapUtils.getMarkerIcon(type));
        overlayItem.setOffsetX(offsetX);
        overlayItem.setOffsetY(offsetY);
        return LayerFactory.getInstance().createLayer(type, overlayItem);
    }

    /**
     * Called on the main thread after install markers and their labels have been added.
     */
    public interface OverlayRefreshListener {
        void refresh();
    }

}
