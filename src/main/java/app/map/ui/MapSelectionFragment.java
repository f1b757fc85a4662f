/*
 * Turns touches on a mapsforge map into selection, moving, navigation and context-menu actions on
 * typed overlay layers, and redraws selection markers from the state held by SelectionManager.
 * Double taps, long presses and two-finger taps all resolve a layer through findLayerAt, which
 * picks the layer whose position is nearest the touch within a density-scaled radius. A tapped
 * layer is pushed into SelectionManager; this fragment listens to that manager between onResume
 * and onPause and calls refreshSelection to draw SELECTION layers. A long press stores
 * pressedLayer, and a later handleLongPressRelease may move that deployment and save its new
 * coordinate through the DAO for its item type.
 */
package app.map.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;

import app.db.repo.dao.EntityDao;
import app.db.repo.dao.ModelDao;
import app.db.repo.dao.QueryDao;
import app.db.repo.dao.TimelineDao;
import app.geo.model.GeoCoord;
import app.map.GeoConverter;
import app.map.MapItemType;
import app.nav.PauseResumeHandler;
import app.selection.SelectionListener;
import app.selection.SelectionManager;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Measurement2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.geometry.SignalPair;
import measurement.repeater.RepeaterDeployment2;
import app.util.AppUtils;
import overlay.item.CorrelationLeakNoPipe;
import overlay.item.CorrelationLeakSymbol;
import overlay.item.DeploymentSymbol;
import overlay.item.OverlayItem;
import overlay.item.SelectionSymbol;
import overlay.item.SelectionSymbol.SelectionSize;
import overlay.layer.CorrelationLayer;
import overlay.layer.DeploymentLayer;
import overlay.layer.LayerFactory;
import overlay.layer.TextLayer;
import overlay.layer.TypedLayer;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.ui.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.Point;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.util.MapViewProjection;

public abstract class MapSelectionFragment extends BaseMapFragment implements SelectionListener, BaseMapFragment.MapListener {

    /**
     * Set by onLongPress and cleared by handleLongPressRelease once a release within the accepted
     * time window is handled; moveLayerTo reads it and expects a DeploymentLayer.
     */
    protected Layer pressedLayer = null;
    /**
     * Set by each double tap, even to null; refreshSelection reads its type to size the selection
     * circle.
     */
    protected Layer tappedLayer = null;
    protected boolean selectable = true;
    protected boolean contextMenuEnabled = false;
    protected String projectName;
    protected String areaName;
    protected Integer[] filterIds;

    /**
     * Must be set before onCreate for its view to be attached; onResume and onPause forward to it
     * when present.
     */
    private PauseResumeHandler pauseResumeHandler;
    /**
     * Event time of the last second-finger down, shared by onMapTouch and onLongPress so that a
     * long press within 300 ms of a two-finger touch is ignored.
     */
    private long lastTouchTime = 0;
    /**
     * Down positions indexed by pointer id, so only pointer ids 0 and 1 are tracked; read again
     * when the second finger lifts.
     */
    private final float[] downX = new float[2];
    private final float[] downY = new float[2];
    /**
     * Display density cached in onCreate; until then it is 0, which makes the tap radius in
     * findLayerAt zero so no layer can be found.
     */
    private float density;

    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private OnLayerActionListener listener;

    public interface OnLayerActionListener {
        void onLayerClick(Layer layer, int actionId);
    }

    /**
     * Returns the map item types whose layers can be found by a tap.
     */
    public abstract MapItemType[] getItemTypes();

    /**
     * Called when two fingers tap the screen.
     * @param layer1    The MapLayer where the first finger touches the map.
     * @param layer2    The MapLayer where the second finger touches the map.
     */
    protected void onTwoFingerTap(Layer layer1, Layer layer2) {
    }

    /**
     * Returns this so the setters can be chained while configuring the fragment.
     */
    public MapSelectionFragment setPauseResumeHandler(PauseResumeHandler handler) {
        this.pauseResumeHandler = handler;
        return this;
    }

    public MapSelectionFragment setContextMenuEnabled(boolean contextMenu) {
        this.contextMenuEnabled = contextMenu;
        return this;
    }

    public MapSelectionFragment setFilterIds(Integer... ids) {
        this.filterIds = ids;
        return this;
    }

    public MapSelectionFragment setSelectable(boolean selectable) {
        this.selectable = selectable;
        return this;
    }

    /**
     * Searches for a menu item and allows it to be clickable if true.
     * @param menu menu to be searched
     * @param itemId itemId of searched item
     * @param isEnabled enable or disable
     */
    protected void setMenuItemEnabled(ContextMenu menu, int itemId, boolean isEnabled) {
        // A missing item is skipped, so callers may pass ids that are not in every menu.
        final MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setEnabled(isEnabled);
        }
    }

    /**
     * Searches for a menu item and allow it to be visible if true.
     * @param menu menu to be searched
     * @param itemId itemId of searched item
     * @param isVisible display item or not
     */
    protected void setMenuItemVisible(ContextMenu menu, int itemId, boolean isVisible) {
        final MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(isVisible);
        }
    }

    protected void setMenuItemTitle(ContextMenu menu, int id, String title) {
        final MenuItem item = menu.findItem(id);
        if (item != null) {
            item.setTitle(title);
        }
    }

    /**
     * @return      A handle to the dao with the corresponding entities for a
     *              map item type.
     */
    protected EntityDao getEntityDao(MapItemType type) {
        // LOGGER and LOGGER_INSTALL share one DAO; any other type gets null, which isLayerMovable
        // and updateDeploymentPosition treat as not supported.
        EntityDao dao;
        switch (type) {
            case LOGGER:
            case LOGGER_INSTALL:
                dao = SelectionManager.getInstance().getTimelineStats();
                break;
            case ALPHA_INSTALL:
                dao = SelectionManager.getInstance().getSampleStats();
                break;
            case REPEATER_INSTALL:
                dao = SelectionManager.getInstance().getTrendStats();
                break;
            default:
                dao = null;
        }
        return dao;
    }

    public OnLayerActionListener getListener() {
        return listener;
    }

    public void setSelectionLayers(List<Layer> layers) {
        // Old SELECTION layers are always removed first, so a null list just clears the markers.
        clearSelection();
        if(layers != null){
            getLayerManager().addOverlays(layers);
        }
    }

    protected MapItemType getItemType(Layer layer) {
        // Non-typed layers give null, which getEntityDao and the switch in handleLayerTap do not
        // expect.
        return (layer instanceof TypedLayer) ? ((TypedLayer) layer).getType() : null;
    }

    protected boolean isDeploymentLayer(Layer layer) {
        return layer instanceof DeploymentLayer;
    }

    /**
     * Only deployments can be moved: their new position is saved through the DAO of their type.
     */
    protected boolean isLayerMovable(Layer layer) {
        return isDeploymentLayer(layer) && getEntityDao(getItemType(layer)) != null;
    }

    /**
     * A layer under a long press takes precedence over the last double-tapped one.
     */
    protected Layer getCurrentLayer() {
        // choose bw pressed and (tapped if no pressed available)
        return (pressedLayer == null) ? tappedLayer : pressedLayer;
    }

    /**
     * Checks whether the given pointer moved further than a tolerance from
     * where it went down.
     * @param event
     * @param pointerId The id of the pointer. Can be 0 (first) or 1 (second).
     */
    private boolean isPointerMoved(MotionEvent event, int pointerId) {
        // Pointer ids are mapped to the current indices, since indices can shift when other
        // fingers lift; a missing pointer counts as not moved.
        int pointerIndex = event.findPointerIndex(pointerId);
        if (pointerIndex >= 0 && pointerIndex < event.getPointerCount()) {
            float x = event.getX(pointerIndex);
            float y = event.getY(pointerIndex);
            final float screenDensity = getResources().getDisplayMetrics().density;
            // The tolerance is a squared distance: 625 is 25 squared, so the limit is 25 dp; at
            // density 2 it is 2500 px², i.e. a 50 px radius.
            final float tolerance = 625L * screenDensity * screenDensity;
            return (x - downX[pointerId]) * (x - downX[pointerId])
                    + (y - downY[pointerId]) * (y - downY[pointerId]) > tolerance;
        } else {
            return false;
        }
    }

    @Override
    public void onMapTouch(MotionEvent event, final MapView mapView) {
        super.onMapTouch(event, mapView);
        Layer layer1, layer2;
        // Masking drops the pointer index bits so that POINTER_DOWN and POINTER_UP compare equal
        // whatever finger caused them.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_POINTER_DOWN &&
                event.getPointerCount() >= 2) {
            // second finger pressed
            lastTouchTime = event.getEventTime();
            // Records when the second finger went down so the tap duration can be measured on
            // release and onLongPress can skip the same gesture.
            logger.debug("MotionEvent.ACTION_POINTER_DOWN at {}", lastTouchTime);
            int ptr0 = event.findPointerIndex(0);
            int ptr1 = event.findPointerIndex(1);
            // Positions are only stored when both pointer ids 0 and 1 are present; otherwise the
            // previous values stay.
            if (ptr0 >= 0 && ptr1 >= 0) {
                downX[0] = event.getX(ptr0);
                downY[0] = event.getY(ptr0);
                downX[1] = event.getX(ptr1);
                downY[1] = event.getY(ptr1);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP &&
                event.getPointerCount() >= 2) {
            // second finger released
            long duration = event.getEventTime() - lastTouchTime;
            // this might also be false for the user panning the map with
            // another unused finger
            if (duration > 300) {
                // long hold
                return;
            }
            // stability test
            if (isPointerMoved(event, 0) || isPointerMoved(event, 1)) {
                // Either finger went more than 25 dp from its down point, so the gesture is a pan
                // or pinch rather than a tap.
                logger.debug("Map move event");
                // either finger moved too much
                return;
            }
            // Searches with selectionOnly false, so correlation-only layers are not hit, and
            // excludes the first result so that the two fingers resolve to different layers.
            layer1 = findLayerAt(downX[0], downY[0], mapView, false, null);
            layer2 = findLayerAt(downX[1], downY[1], mapView, false, layer1);
            onTwoFingerTap(layer1, layer2);
        }
    }

    @Override
    public void onLongPress(MotionEvent event, final MapView mapView) {
        logger.info("onLongPress ({},{}) at {}", event.getX(), event.getY(), event.getEventTime());
        // A second-finger down less than 300 ms before this press means it belongs to a
        // multi-finger gesture.
        if (Math.abs(event.getEventTime() - lastTouchTime) < 300) {
            return; // abort when called twice for multi-finger touch
        }
        pressedLayer = findLayerAt(event.getX(), event.getY(), mapView, true, null);
        // The context menu is registered only when a layer was hit and menus are enabled;
        // otherwise it is unregistered so a stale registration shows nothing.
        if (pressedLayer == null || !contextMenuEnabled) {
            unregisterForContextMenu(mapView);
        } else {
            // show context menu
            registerForContextMenu(mapView);
            // The created menu can then use getCurrentLayer, which returns this pressedLayer.
            mapView.showContextMenu();
        }
    }

    /**
     * Returns the layer nearest the point among the types from getItemTypes, or null when none
     * lies within 35 dp; exclude applies only to the non-correlation search.
     */
    protected Layer findLayerAt(float x0, float y0, MapView mapView, boolean selectionOnly, Layer exclude) {
        List<Layer> corLayers = new ArrayList<Layer>(); // first priority
        List<Layer> otherLayers = new ArrayList<Layer>(); // second priority
        int xi = Math.round(x0), yi = Math.round(y0);
        for (MapItemType type : getItemTypes()) {
            switch (type) {
                case CORRELATION:
                    corLayers.addAll(getLayerManager().getLayersByType(MapItemType.CORRELATION));
                    break;
                // No break here: LEAK falls through to default, so leak layers join both the
                // first-priority and the second-priority list.
                case LEAK:
                    corLayers.addAll(getLayerManager().getLayersByType(MapItemType.LEAK));
                    // leak layers are searched in both lists
                default:
                    otherLayers.addAll(getLayerManager().getLayersByType(type));
            }
        }
        // get the area of the latLongs (in pixels) that are equidistant from the tapped point
        Rect pBounds = new Rect();
        mapView.getDrawingRect(pBounds);
        MapViewProjection projection = new MapViewProjection(mapView);
        // 1225 is 35 squared, so the radius is 35 dp; at density 2 the limit is 4900 px², and a
        // layer 30 px right and 40 px down gives 2500 and is in range.
        int tapThreshold2 = Math.round(1225.0F * density * density);
        Layer resultExt = null;     // for corLayers

        double distance2min = Double.MAX_VALUE;
        // Correlation and leak candidates are only searched when selectionOnly is set, as in
        // double taps and long presses.
        if (selectionOnly) {
            for (int i = 0; i < corLayers.size(); i++) {
                Layer mapLayer = corLayers.get(i);
                // get the lat lon positions of all mapLayers
                Point point = projection.toPixels(mapLayer.getPosition());
                // The projected pixel is shifted by the drawing rect's top-left so it is in the
                // same view coordinates as the touch.
                double x = point.x - pBounds.left;
                double y = point.y - pBounds.top;
                // ... and check which values are in range
                double distance2 = (x - xi) * (x - xi) + (y - yi) * (y - yi);
                if (distance2 < tapThreshold2) {
                    // choose closer 2D point
                    if (resultExt == null || distance2 < distance2min) {
                        resultExt = mapLayer;
                        distance2min = distance2;
                    }
                }
            }
        }
        // Starting from resultExt means that, when no other layer is in range, the first-priority
        // hit is returned unchanged.
        Layer resultMin = resultExt;
        // The minimum is reset so that the first in-range other layer replaces the seeded
        // resultExt, whatever its distance.
        distance2min = Double.MAX_VALUE;
        for (int i = 0; i < otherLayers.size(); i++) {
            Layer mapLayer = otherLayers.get(i);
            if (exclude == null || exclude != mapLayer) {
                // get the lat lon positions of all mapLayers
                Point point = projection.toPixels(mapLayer.getPosition());
                double x = point.x - pBounds.left;
                double y = point.y - pBounds.top;
                // ... and check which values are in range
                double distance2 = (x - xi) * (x - xi) + (y - yi) * (y - yi);
                if (distance2 < tapThreshold2) {
                    // choose closer 2D point
                    if (resultMin == null || distance2 < distance2min) {
                        resultMin = mapLayer;
                        distance2min = distance2;
                    }
                }
            }
        }

        // same point posible for two diff layers (for logger and leak). Have to choose one
        return (resultMin == null || resultExt == null) ? resultMin : chooseLayer(resultExt, resultMin);
    }

    protected void moveLayerTo(GeoCoord geoCoord) {
        // The old position is read before the item moves, because it is used below to find the
        // matching text label.
        LatLong curPosition = pressedLayer.getPosition();
        DeploymentLayer layer = (DeploymentLayer) pressedLayer;
        OverlayItem item = layer.getItem();
        if (item instanceof DeploymentSymbol) {
            // get current position, set new
            DeploymentSymbol symb = (DeploymentSymbol) item;
            // Moves the symbol, persists the coordinate keyed by its grid X, then redraws; items
            // that are not DeploymentSymbol are left untouched.
            item.setLayer(geoCoord);
            saveDeploymentCoord(layer.getType(), symb.getGridX(), geoCoord);
            layer.update();

            // move text layer too
            Layer pressedText = getLayerManager().findLayerAt(MapItemType.TEXT, curPosition);
            if (pressedText != null) {
                ((TextLayer) pressedText).getItem().setLayer(geoCoord);
                ((TextLayer) pressedText).update();
            }
        }
    }

    protected void handleLongPressRelease(MotionEvent event, final MapView mapView, long longPressTime) {
        int xi = Math.round(event.getX()), yi = Math.round(event.getY());
        // releasePoint LatLong
        LatLong releasePoint = new MapViewProjection(mapView).fromPixels(xi, yi);
        long duration = (event.getEventTime() - longPressTime);
        // Only releases 0 to 10000 ms after the press are handled, and only these clear
        // pressedLayer; a negative duration means the times do not belong together.
        if (pressedLayer != null && duration >= 0 && duration <= 10000) {
            GeoCoord geoCoord = new GeoCoord(releasePoint.latitude, releasePoint.longitude);
            if (isLayerMovable(pressedLayer)) {
                moveLayerTo(geoCoord);
                // refresh layer
                refreshSelection();
            }
            pressedLayer = null;
        }
    }

    protected void openNavigation(Layer layer) {
        Uri navigationUri = Uri
                .parse("google.navigation:q=" + layer.getPosition().latitude + "," + layer.getPosition().longitude);
        Intent navigationIntent = new Intent(Intent.ACTION_VIEW, navigationUri);
        navigationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Starts nothing when the fragment is detached or no installed app can handle the intent.
        if (this.getActivity() != null && PreferenceHelper.isIntentResolvable(this.getActivity(), navigationIntent)) {
            startActivity(navigationIntent);
        }
    }

    protected void handleLayerTap(Layer layer) {
        if (layer != null) {
            // All tapped correlations and leaks are resolved to a SignalPair through this one
            // query DAO by the value stored on their symbol.
            final QueryDao<Date, Date> geomDao = SelectionManager.getInstance().getAggregateStats();
            switch (getItemType(layer)) {
                case LEAK:
                    // query the geometry and select it
                    SignalPair<Date> leak1;
                    // A leak is only resolved when it is drawn as a DeploymentLayer, whose item is
                    // then cast to CorrelationLeakSymbol.
                    if (layer instanceof DeploymentLayer) {
                        DeploymentLayer leakLayer = (DeploymentLayer) layer;
                        CorrelationLeakSymbol leakSymbol = (CorrelationLeakSymbol) leakLayer.getItem();
                        leak1 = geomDao.findCorrelation(leakSymbol.getValue());
                        SelectionManager.getInstance().setCorrelation(leak1);
                    }
                    break;
                case CORRELATION:
                    // query the geometry and select it
                    SignalPair<Date> correlation1;
                    if (layer instanceof CorrelationLayer) {
                        CorrelationLayer leakLayer = (CorrelationLayer) layer;
                        CorrelationLeakNoPipe corr = (CorrelationLeakNoPipe) leakLayer.getItem();
                        correlation1 = geomDao.findCorrelation(corr.getValue());
                        SelectionManager.getInstance().setCorrelation(correlation1);
                    }
                    break;
                default:
                    // Every other type is taken to be a DeploymentLayer with a DeploymentSymbol
                    // item.
                    updateDeploymentPosition((DeploymentLayer) layer);
            }
        }
    }

    /**
     * Redraws the selection markers for the selected coordinate and leak.
     */
    public void refreshSelection() {
        // Selection
        List<Layer> layerList = new ArrayList<Layer>();
        Deployment coord = SelectionManager.getInstance().getDeployment();
        SignalPair leak = SelectionManager.getInstance().getCorrelation();
        // With nothing selected the markers are just cleared.
        if (coord == null && leak == null) {
            setSelectionLayers(null);
        } else {
            LayerFactory fact = LayerFactory.getInstance();
            // The overlay scale sizes the marker symbols, separate from the touch density field.
            double density = getLayerManager().getOverlayScale();
            // A zero latitude or longitude is treated as no position, so no marker is drawn for
            // it.
            if(coord != null && coord.getLat() != 0 && coord.getLon() != 0){
                // draw selection mark at the selected position
                SelectionSize selectionSize = SelectionSize.CIRCLE_3;
                if (tappedLayer instanceof TypedLayer) {
                    MapItemType type = ((TypedLayer) tappedLayer).getType();
                    // Logger selections get the smaller CIRCLE_1; all other or unknown tapped
                    // types get CIRCLE_3.
                    selectionSize = (type == MapItemType.LOGGER) ? SelectionSize.CIRCLE_1 : selectionSize;
                }
                SelectionSymbol selectionSymbol = new SelectionSymbol(getActivity(), density, new GeoCoord(coord.getLat(), coord.getLon()),
                        selectionSize);
                layerList.add(fact.createLayer(MapItemType.SELECTION, selectionSymbol));
            }

            if (leak != null && leak.getLatitude() != 0 && leak.getLongitude() != 0) {
                // draw leak point
                double leak_threshold = getLayerManager().getYellowThreshold();
                // draw circle for leak point size
                if (leak.getQuality() >= leak_threshold) {
                    SelectionSymbol leakSymbol = new SelectionSymbol(getActivity(), density,
                            new GeoCoord(leak.getLatitude(), leak.getLongitude()), SelectionSize.CIRCLE_2);
                    layerList.add(fact.createLayer(MapItemType.SELECTION, leakSymbol));
                }
                // Each logger of the pair is looked up by its deployment id and marked with
                // CIRCLE_1 when found.
                LoggerDeployment l1 = (LoggerDeployment) SelectionManager.getInstance().getTimelineStats().getDeployment(leak.getLoggerDeploymentId1());
                if (l1 != null) {
                    SelectionSymbol leakSymbol = new SelectionSymbol(getActivity(), density,
                            new GeoCoord(l1.getLat(), l1.getLon()), SelectionSize.CIRCLE_1);
                    layerList.add(fact.createLayer(MapItemType.SELECTION, leakSymbol));
                }
                LoggerDeployment l2 = (LoggerDeployment) SelectionManager.getInstance().getTimelineStats().getDeployment(leak.getLoggerDeploymentId2());
                if (l2 != null) {
                    SelectionSymbol leakSymbol = new SelectionSymbol(getActivity(), density,
                            new GeoCoord(l2.getLat(), l2.getLon()), SelectionSize.CIRCLE_1);
                    layerList.add(fact.createLayer(MapItemType.SELECTION, leakSymbol));
                }
            }
            // Replaces the old markers; if every position was skipped the list is empty and the
            // markers are only cleared.
            setSelectionLayers(layerList);
        }
    }

    @Override
    public void onDoubleTap(MotionEvent event, final MapView mapView) {
        logger.debug("onDoubleTap " + event.getX() + ", " + event.getY());
        // getLayer
        tappedLayer = findLayerAt(event.getX(), event.getY(), mapView, true, null);
        handleLayerTap(tappedLayer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before any tap search, since findLayerAt scales its radius by this value.
        density = getResources().getDisplayMetrics().density;
        // Routes map touch, long-press and double-tap callbacks to this fragment.
        setMapListener(this);

        if (pauseResumeHandler != null) {
            updateHostProgress(pauseResumeHandler.getLayoutId(), Gravity.CENTER);
            pauseResumeHandler.attachView(getActionBarSafe().getCustomView());
        }

        // Project and area are captured once here; onSelectionChanged reloads layers only while
        // these still match.
        projectName = SelectionManager.getInstance().getProjectName();
        areaName = SelectionManager.getInstance().getAreaName();
    }

    @Override
    public void onResume() {
        super.onResume();
        // load content
        showLayers(getMapContent());
        refreshSelection();
        // make sure zoom controls are displayed
        showZoomControls();
        // register events
        SelectionManager.getInstance().addListener(this);
        if (pauseResumeHandler != null) {
            pauseResumeHandler.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters so no selection events reach the fragment while it is paused.
        SelectionManager.getInstance().removeListener(this);
        if (pauseResumeHandler != null) {
            pauseResumeHandler.onPause();
        }
    }

    @Override
    public void onMeasurementChanged(Deployment deployment, Measurement2 measurement, SignalPair signal) {
        // refresh ui
        refreshSelection();
        // center focus
        if (deployment == null && signal == null) {
            return;
        }
        if (deployment != null) {
            centerOn(GeoConverter.toLatLong(deployment.getCoord()));
        }
        // When both are given, the map centers on the deployment and then on the signal, so the
        // signal position wins.
        if (signal != null) {
            centerOn(GeoConverter.toLatLong(signal.getCoord()));
        }
    }

    @Override
    public void onSelectionChanged(String selectedProject, String selectedArea, Date selectedDate) {
        // Markers are cleared for any change; layers are reloaded only if project and area equal
        // those captured in onCreate.
        setSelectionLayers(null);
        if (projectName == null || !projectName.equals(selectedProject)
                || areaName == null || !areaName.equals(selectedArea)) {
            return;
        }
        showLayers(getMapContent());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnLayerActionListener; otherwise attaching fails
            // with a ClassCastException naming the activity.
            listener = (OnLayerActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private Layer chooseLayer(Layer layerExt, Layer layerMin) {
        // For the MULTISCAN product the correlation or leak hit wins; otherwise the nearest other
        // layer does.
        return AppUtils.isAppOneOf(getActivity(), AppUtils.ProductType.MULTISCAN) ? layerExt : layerMin;
    }

    private void updateDeploymentPosition(DeploymentLayer layer) {
        // Types without an entity DAO change no selection.
        EntityDao dao = getEntityDao(layer.getType());
        if (dao!= null) {
            Deployment deploy = dao.getDeployment(((DeploymentSymbol)layer.getItem()).getGridX());
            ModelDao measurementDao = getDao(layer.getType());
            Measurement2 m = null;
            // A time series is only fetched for timeline-based model DAOs; otherwise the
            // deployment is selected with a null measurement.
            if (deploy != null && measurementDao instanceof TimelineDao) {
                m = SelectionManager.getInstance().getTimeSeries(deploy.getId());
            }
            SelectionManager.getInstance().setDeploymentAndMeasurement(deploy, m);
        }
    }

    /**
     * The id is the symbol's grid X, used as the deployment key for the DAO lookup.
     */
    private void saveDeploymentCoord(MapItemType type, Integer id, GeoCoord coord) {
        final EntityDao dao = getEntityDao(type);
        if (dao != null) {
            final Deployment deployment = dao.getDeployment(id);
            // set new coordinates to db
            if (deployment != null) {
                deployment.setCoord(coord);
            }
            // The database DAO is chosen by runtime class; a null deployment or another class
            // updates nothing.
            if (deployment instanceof LoggerDeployment2) {
                SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().update((AlphaDeployment) deployment);
            } else if (deployment instanceof RepeaterDeployment2) {
                SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update((RepeaterDeployment) deployment);
            } else if (deployment instanceof NodeDeployment) {
                NodeDeployment nodeDeployment = (NodeDeployment) deployment;
                // A moved node drops its pipe node link before being saved.
                if (nodeDeployment.getPipeNode() != null) {
                    nodeDeployment.setPipeNode(null);
                }
                SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment) deployment);
            }
        }
    }

    /**
     * Covers the same item types as getEntityDao, but returns the measurement-side DAO that
     * updateDeploymentPosition checks for TimelineDao.
     */
    private ModelDao getDao(MapItemType type) {
        switch (type) {
            case LOGGER:
            case LOGGER_INSTALL:
                return SelectionManager.getInstance().getIntervalStats();
            case ALPHA_INSTALL:
                return SelectionManager.getInstance().getRateStats();
            case REPEATER_INSTALL:
                return SelectionManager.getInstance().getRangeStats();
            default:
                return null;
        }
    }

    private void clearSelection() {
        // Removes every SELECTION layer, including leak and logger markers.
        getLayerManager().removeLayersByType(MapItemType.SELECTION);
    }
}
