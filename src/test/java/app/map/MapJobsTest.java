/*
 * Drives the app's map fragment and GPS fragment inside a test activity on a freshly opened
 * database. The tests check that deployments, correlations, pipes and GPS events become the
 * expected layers, selections and listener calls. Each test seeds rows through SelectionManager's
 * stores, then openMap adds a DeviceLocationFragment for the chosen item types and waits until
 * their layers exist. Touches are synthetic MotionEvents at pixels projected from coordinates.
 * Drawing is checked by rendering the MapView into a bitmap until the wanted pixels appear.
 * openDatabase must run first, since every helper relies on the project, area and selection it
 * sets.
 */
package app.map;

import static eu.alvavan.zonescan.install.Screens.idle;
import static eu.alvavan.zonescan.install.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

import app.core.location.gps.GpsStatus;
import app.geo.model.GeoCoord;
import app.map.ui.BaseMapFragment;
import app.map.ui.GpsControlsFragment;
import app.map.ui.MapSelectionFragment;
import app.operating.OperatingType;
import app.pipe.Node2;
import app.db.repo.dao.PipeDao;
import app.resources2.DrawableIds;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.node.NodeDeployment;
import com.sun.net.httpserver.HttpServer;
import eu.alvavan.common.android.model.db.Correlation;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.device.DeviceLocationFragment;
import measurement.repeater.RepeaterDeployment2;
import overlay.item.CorrelationLeakSymbol;
import overlay.item.DeploymentSymbol;
import overlay.item.SymbolItem;
import overlay.item.TextSymbol;
import overlay.layer.CorrelationLayer;
import overlay.layer.DeploymentLayer;
import overlay.layer.ItemLayer;
import overlay.layer.SelectionLayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.core.model.LatLong;
import org.mapsforge.core.model.MapPosition;
import org.mapsforge.core.model.Point;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.Layer;
import org.mapsforge.map.layer.overlay.Polyline;
import org.mapsforge.map.util.MapViewProjection;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The map jobs through the app's own map fragment (DeviceLocationFragment) and GPS fragment, hosted
 * by a plain activity that listens as the app's screens do, on the database SelectionManager opens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w360dp-h640dp-xhdpi")
public class MapJobsTest {

    /**
     * One hour in milliseconds. It places the deployments two hours and the measuring time one
     * hour before the test starts.
     */
    private static final long HOUR = 3600000L;

    /** Stands in for the app's map screens: it hears what they hear. */
    public static class MapHost extends AppCompatActivity implements MapSelectionFragment.OnLayerActionListener,
            BaseMapFragment.MapListener, GpsControlsFragment.GpsFragmentListener {
        /**
         * Appended in callback order, so tests compare the whole sequence of statuses rather than
         * only the last one.
         */
        final List<GpsStatus> statuses = new ArrayList<>();
        final List<Location> locations = new ArrayList<>();
        /**
         * Counts every onMapTouch call, downs and ups alike. The double-tap test therefore expects
         * 4 for two down/up pairs.
         */
        int touches;

        @Override
        protected void onCreate(android.os.Bundle savedInstanceState) {
            // The theme is set before super.onCreate because AppCompatActivity needs an AppCompat
            // theme in place while it is created.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onLayerClick(Layer layer, int actionId) {
        }

        @Override
        public void onMapTouch(MotionEvent event, MapView mapView) {
            touches++;
        }

        @Override
        public void refreshMapLayers() {
        }

        @Override
        public void onLocationChanged(Location location) {
            locations.add(location);
        }

        @Override
        public void onTrackingStatusChanged(GpsStatus trackingStatus) {
            statuses.add(trackingStatus);
        }
    }

    private SelectionManager selection;
    private Project2<Date> project;
    private Area2 area;
    /**
     * A new instance is made for each test, so both dates are taken afresh. The deployment always
     * precedes the measuring time by one hour.
     */
    private final Date deployed = new Date(System.currentTimeMillis() - 2 * HOUR);
    private final Date measured = new Date(System.currentTimeMillis() - HOUR);

    @Before
    public void openDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // The mapsforge graphic factory must exist before any MapView or bitmap is created by the
        // fragments.
        AndroidGraphicFactory.createInstance(app);
        // the online map (shown where no map file is chosen) asks this machine, where nothing answers
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(BaseMapFragment.TILE_SERVER_PREF, "http://127.0.0.1:9/").commit();
        // Opens the database. The project and area are then created and selected by name, project
        // first, because the area belongs to it.
        SelectionManager.init2(app);
        selection = SelectionManager.getInstance();
        project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        area = selection.getDayStats().createArea(project.getId(), "North");
        selection.setProject("Harbour");
        selection.setArea("North");
    }

    @After
    public void closeDatabase() {
        // Closes the screens and the database opened in openDatabase, so the next test starts from
        // init2 again.
        Screens.close();
    }

    /** The area's alpha, repeater and logger become markers of their type, icon and serial. */
    @Test
    public void deploymentsBecomeLayersOfTheirTypesAndIcons() {
        // Written before openMap so the layers are built with this display setting. The TEXT
        // labels checked at the end depend on it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("settings_device_display", "1").commit();
        Deployment alpha = deployAlpha(1001, new GeoCoord(52.1, 5.1));
        // The repeater device comes from getOrCreateRepeater by serial and is placed 0.0004
        // degrees north-east of the alpha. The test expects the yellow repeater icon once rssi -80
        // is saved.
        RepeaterDeployment2<Date, Date> repeater = selection.getTrendStats().deployRepeater(
                selection.getSeriesStats().getOrCreateRepeater(2001).getId(), area.getId(), new GeoCoord(52.1004, 5.1004), deployed);
        repeater.setRssi(-80);
        selection.getTrendStats().saveDeployment(repeater);
        NodeDeployment<Date, Date> logger = deployLogger(3001, new GeoCoord(52.0996, 5.0996));
        // The selected date is now, which falls after the deploy time two hours ago, so all three
        // deployments count as current.
        selection.setDate(new Date());

        // TEXT is requested only for the labels. openMap does not wait for TEXT layers, so they
        // have to be present by the time the marker layers are.
        BaseMapFragment map = openMap(MapItemType.ALPHA_INSTALL, MapItemType.REPEATER_INSTALL,
                MapItemType.LOGGER_INSTALL, MapItemType.TEXT);

        assertMarker(map, MapItemType.ALPHA_INSTALL, alpha.getId(), 1001, DrawableIds.marker_install_alpha);
        assertMarker(map, MapItemType.REPEATER_INSTALL, repeater.getId(), 2001, DrawableIds.marker_install_repeater_yellow);
        assertMarker(map, MapItemType.LOGGER_INSTALL, logger.getId(), 3001, DrawableIds.marker_install_logger);
        List<String> labels = new ArrayList<>();
        // Each text layer's item is a TextSymbol. containsAll lets extra labels or any order pass.
        for (Layer layer : map.getLayerManager().getLayersByType(MapItemType.TEXT)) {
            labels.add(((TextSymbol) ((ItemLayer) layer).getItem()).getText());
        }
        assertTrue(labels.containsAll(Arrays.asList("1001", "2001", "3001")));
    }

    /** A double tap on a device's marker selects its deployment and circles it; the host hears the touches. */
    @Test
    public void doubleTapOnDeviceSelectsItInSelectionManager() {
        Deployment alpha = deployAlpha(1001, new GeoCoord(52.1, 5.1));
        // A second alpha 0.001 degrees away makes the tap choose between markers rather than hit
        // the only one.
        deployAlpha(1002, new GeoCoord(52.1010, 5.1010));
        selection.setDate(new Date());
        BaseMapFragment map = openMap(MapItemType.ALPHA_INSTALL);
        MapView view = map.getMapView();
        // Pixel of the first alpha. The taps below land 5 px right and 5 px up, so the hit test
        // must tolerate a small offset.
        Point at = new MapViewProjection(view).toPixels(new LatLong(52.1, 5.1));

        long t = SystemClock.uptimeMillis();
        float x = (float) at.x + 5, y = (float) at.y - 5;
        // Two down/up pairs, with the second down 150 ms after the first. Each event carries its
        // own down time, as MotionEvent.obtain requires for gesture detection.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t + 150, t + 200, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the work the touches posted on the main looper before the selection is read.
        idle();

        assertEquals(alpha.getId(), selection.getDeployment().getId());
        assertEquals(4, ((MapHost) map.getActivity()).touches);
        List<Layer> circles = map.getLayerManager().getLayersByType(MapItemType.SELECTION);
        assertEquals(1, circles.size());
        SelectionLayer circle = (SelectionLayer) circles.get(0);
        assertEquals(new LatLong(52.1, 5.1), circle.getPosition());
        // The top byte of the fill colour is its alpha, so a nonzero value means the selection
        // circle is not fully transparent.
        assertNotEquals(0, circle.getPaintFill().getColor() >>> 24);
    }

    /** A long press on a device, then the host's move (showTapLocationHint), then a tap places it anew. */
    @Test
    public void longPressThenTapMovesTheDevice() {
        Deployment alpha = deployAlpha(1001, new GeoCoord(52.1, 5.1));
        selection.setDate(new Date());
        DeviceLocationFragment map = (DeviceLocationFragment) openMap(MapItemType.ALPHA_INSTALL);
        MapView view = map.getMapView();
        Point at = new MapViewProjection(view).toPixels(new LatLong(52.1, 5.1));
        // shown once, so that pixels on the screen map to positions
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws repeatedly until the frame buffer has a map position. Until then, toPixels and
        // fromPixels have nothing to map against.
        waitFor(() -> {
            view.draw(new Canvas(shot));
            return view.getModel().frameBufferModel.getMapPosition() != null;
        });

        // the clock past the fragment's windows (300 ms for a second finger, 10 s for the move tap)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        long t = SystemClock.uptimeMillis();
        // Down, then one second of looper time, then up at the same point, so the touch counts as
        // a long press on the marker.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.x, (float) at.y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, (float) at.x, (float) at.y, 0));
        // Called as the host screen would after the long press, which arms the next tap as the new
        // location.
        map.showTapLocationHint();
        t = SystemClock.uptimeMillis();
        // The target is computed before the tap, from the same projection, 100 px right and down
        // of the marker.
        LatLong target = new MapViewProjection(view).fromPixels(at.x + 100, at.y + 100);
        // Only a down event is sent. The test expects the move to happen on it once the looper has
        // run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (float) at.x + 100, (float) at.y + 100, 0));
        idle();

        // Read back from the database and from the marker layer, so both the stored coordinate and
        // the drawn position must follow the tap.
        GeoCoord moved = selection.getSampleStats().getDeployment(alpha.getId()).getCoord();
        assertEquals(target.latitude, moved.getLat(), 1e-6);
        assertEquals(target.longitude, moved.getLon(), 1e-6);
        assertEquals(target.latitude, map.getLayerManager().getLayersByType(MapItemType.ALPHA_INSTALL).get(0).getPosition().latitude, 1e-6);
    }

    /** The online map comes from the tile server of the setting. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void onlineMapShowsTheTileServersTiles() throws Exception {
        LatLong center = new LatLong(52.1, 5.1);
        byte zoom = 16;
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system pick a free port, which is then written into the tile server
        // setting below.
        HttpServer tiles = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path asked for is recorded, and every request is answered with the same 512 px
        // solid blue PNG.
        tiles.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] png = png(512, 0x0000ff);
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        tiles.start();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(BaseMapFragment.TILE_SERVER_PREF, "http://127.0.0.1:" + tiles.getAddress().getPort() + "/").commit();
        // Stored before the map opens, so the fragment starts at this centre and zoom, and the
        // tile holding the centre is requested.
        selection.setMapPosition(new MapPosition(center, zoom));
        try {
            BaseMapFragment map = openMap();
            MapView view = map.getMapView();
            Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            // Polls until the centre pixel is opaque blue, which can only come from the served
            // tiles.
            waitFor(() -> centerPixel(view, shot) == 0xff0000ff);
            // Tile x and y come from MercatorProjection for the same centre and zoom. The expected
            // path ends in @2x.
            assertTrue(asked.contains("/styles/v1/mapbox/streets-v11/tiles/16/" + MercatorProjection.longitudeToTileX(center.longitude, zoom)
                    + "/" + MercatorProjection.latitudeToTileY(center.latitude, zoom) + "@2x"));
        } finally {
            // Stops the server in finally, so a failed wait does not leave the port bound.
            tiles.stop(0);
        }
    }

    /**
     * Redraws the whole view into the bitmap on every call, so each poll sees the latest frame.
     */
    private static int centerPixel(MapView view, Bitmap shot) {
        view.draw(new Canvas(shot));
        return shot.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    /**
     * TYPE_INT_RGB has no alpha, so every decoded pixel is opaque: rgb 0x0000ff is read on Android
     * as 0xff0000ff.
     */
    private static byte[] png(int size, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < size; i++) {
            for (int j = 0; j < size; j++) {
                image.setRGB(i, j, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The GPS fragment's tracker tells the host when GPS comes, tracks, fixes and goes. */
    @Test
    public void gpsStatusChangesReachTheHost() {
        Application app = RuntimeEnvironment.getApplication();
        // Permission and an enabled GPS provider are set before the fragment is added. Its first
        // statuses are therefore AVAILABLE, then TRACKING_ENABLED.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapHost host = Screens.open(MapHost.class, null);
        GpsControlsFragment gps = new GpsControlsFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, gps).commitNow();
        idle();
        assertEquals(Arrays.asList(GpsStatus.AVAILABLE, GpsStatus.TRACKING_ENABLED), host.statuses);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.1);
        fix.setLongitude(5.1);
        fix.setTime(System.currentTimeMillis());
        // One simulated fix must produce exactly one location at the host and become the GPS
        // manager's last position as a LatLong.
        shadowOf(locations).simulateLocation(fix);
        idle();
        assertEquals(1, host.locations.size());
        assertEquals(new LatLong(52.1, 5.1), gps.getGpsManager().getLastPosition());

        // Disabling the provider appends UNAVAILABLE and TRACKING_DISABLED, so the host's list
        // grows rather than being replaced.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        idle();
        assertEquals(Arrays.asList(GpsStatus.AVAILABLE, GpsStatus.TRACKING_ENABLED,
                GpsStatus.UNAVAILABLE, GpsStatus.TRACKING_DISABLED), host.statuses);
    }

    /** Correlations, leaks, pipe nodes, pipes and logger-to-node lines are drawn. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void correlationLeakAndPipeLayersAreDrawn() {
        PipeDao<Date> pipes = selection.getBucketStats();
        // Two nodes on the same latitude, 0.002 degrees of longitude apart. One segment joins
        // them.
        Node2 a = pipes.createPipeNode(project, new GeoCoord(52.1000, 5.1000), null);
        Node2 b = pipes.createPipeNode(project, new GeoCoord(52.1000, 5.1020), null);
        pipes.savePipeNodes(Arrays.asList(a, b));
        pipes.savePipeSegments(new ArrayList<>(Arrays.asList(pipes.buildPipeSegment(project, null, a, b, null))));
        // Each logger sits 0.0001 degrees north of one node and is assigned to it. The test
        // expects two Polyline layers in the view.
        NodeDeployment<Date, Date> la = deployLogger(11, new GeoCoord(52.1001, 5.1000));
        NodeDeployment<Date, Date> lb = deployLogger(12, new GeoCoord(52.1001, 5.1020));
        pipes.assignPipeNode(a, la);
        pipes.assignPipeNode(b, lb);
        // The correlation without the pipe flag lies north of the pipe. The one with the flag lies
        // on the pipe and is expected as a LEAK layer, although LEAK is not among the types passed
        // to openMap.
        Correlation free = correlate(la, lb, new GeoCoord(52.1005, 5.1010), false);
        Correlation leak = correlate(la, lb, new GeoCoord(52.1000, 5.1012), true);
        // The selected date equals the correlations' measuring start time, so both correlations
        // belong to the selected date.
        selection.setDate(measured);

        BaseMapFragment map = openMap(MapItemType.CORRELATION, MapItemType.PIPE_NODE, MapItemType.PIPE_SEGMENT, MapItemType.LOGGER);

        List<Layer> correlations = map.getLayerManager().getLayersByType(MapItemType.CORRELATION);
        assertEquals(1, correlations.size());
        assertEquals(free.getCoord().getLat(), correlations.get(0).getPosition().latitude, 1e-9);
        assertTrue(correlations.get(0) instanceof CorrelationLayer);
        List<Layer> leaks = map.getLayerManager().getLayersByType(MapItemType.LEAK);
        assertEquals(1, leaks.size());
        // The leak symbol's value is the correlation id as a string.
        assertEquals(leak.getId(), Integer.valueOf(((CorrelationLeakSymbol) ((ItemLayer) leaks.get(0)).getItem()).getValue()));
        assertEquals(2, map.getLayerManager().getLayersByType(MapItemType.PIPE_NODE).size());
        assertEquals(2, map.getLayerManager().getLayersByType(MapItemType.LOGGER).size());
        int lines = 0;
        for (Layer layer : map.getMapView().getLayerManager().getLayers()) {
            lines += layer instanceof Polyline ? 1 : 0;
        }
        assertEquals(2, lines);

        // on the screen: the correlation in its colour, the pipe between the nodes in its blue
        MapView view = map.getMapView();
        MapViewProjection projection = new MapViewProjection(view);
        Point correlation = projection.toPixels(new LatLong(52.1005, 5.1010));
        // Longitude 5.1007 lies on the pipe between the nodes, clear of the leak at 5.1012 and of
        // the correlation further north.
        Point pipe = projection.toPixels(new LatLong(52.1000, 5.1007));
        Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        waitFor(() -> {
            view.draw(new Canvas(shot));
            int onPipe = shot.getPixel((int) pipe.x, (int) pipe.y);
            // Bluish means blue exceeds red by more than 30. More than 20 pixels near the
            // correlation must be within a few steps of its colour.
            return android.graphics.Color.blue(onPipe) - android.graphics.Color.red(onPipe) > 30
                    && countPixels(shot, (int) correlation.x, (int) correlation.y, 0xfffbc02d) > 20;
        });
    }

    /** Pixels within 30 px of (x, y) of about this colour (native drawing rounds colours a little). */
    private static int countPixels(Bitmap shot, int x, int y, int color) {
        int count = 0;
        // Scans a 61 by 61 square centred on (x, y). getPixel throws for points outside the
        // bitmap, so the centre must lie at least 30 px inside it.
        for (int i = x - 30; i <= x + 30; i++) {
            for (int j = y - 30; j <= y + 30; j++) {
                int p = shot.getPixel(i, j);
                boolean near = true;
                // Compares only the three low bytes, ignoring alpha. Each must be within 8, so
                // 0xfffbc02d also matches a pixel of 0xfff3b835.
                for (int shift = 0; shift < 24; shift += 8) {
                    near &= Math.abs((p >> shift & 0xff) - (color >> shift & 0xff)) <= 8;
                }
                count += near ? 1 : 0;
            }
        }
        return count;
    }

    private Deployment deployAlpha(int serialNo, GeoCoord at) {
        // getOrCreateAlpha reuses the device of an existing serial. Every alpha is deployed in the
        // test's area at the shared deploy time.
        return selection.getSampleStats().deployAlpha(selection.getPointStats().getOrCreateAlpha(serialNo).getId(), area.getId(), at, deployed);
    }

    private NodeDeployment<Date, Date> deployLogger(int serialNo, GeoCoord at) {
        return selection.getTimelineStats().deployLogger(selection.getSpanStats().getOrCreateLogger(serialNo).getId(), area.getId(), at, deployed);
    }

    /** A correlation at the measuring time between the two loggers, with a sound signal of each. */
    private Correlation correlate(NodeDeployment<Date, Date> first, NodeDeployment<Date, Date> second, GeoCoord at, boolean onPipe) {
        // Created directly through the correlation DAO. Its sound signals and start time are at
        // the measuring time the map's date is set to.
        DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        Correlation correlation = new Correlation();
        correlation.setLoggerDeployment1(first);
        correlation.setLoggerDeployment2(second);
        correlation.setSoundSignal1(Screens.soundSignal(db, first, measured, null));
        correlation.setSoundSignal2(Screens.soundSignal(db, second, measured, null));
        correlation.setMeasStartTime(measured);
        correlation.setCoord(at);
        correlation.setQuality(50);
        correlation.setPipeProvided(onPipe);
        db.getCorrelationDao().create(correlation);
        return correlation;
    }

    /** The app's map fragment showing these types in a resumed host, once the layers are loaded. */
    private BaseMapFragment openMap(MapItemType... types) {
        // Each call opens a new host, so tests never share a fragment.
        MapHost host = Screens.open(MapHost.class, null);
        DeviceLocationFragment map = new DeviceLocationFragment();
        map.setItemTypes(types);
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, map).commitNow();
        // Waits until every requested type has at least one layer, except TEXT and PIPE_SEGMENT,
        // which the loop skips. With no types it returns at once.
        waitFor(() -> {
            for (MapItemType type : types) {
                if (type != MapItemType.TEXT && type != MapItemType.PIPE_SEGMENT
                        && map.getLayerManager().getLayersByType(type).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
        return map;
    }

    private static void assertMarker(BaseMapFragment map, MapItemType type, int deploymentId, int serialNo, int icon) {
        List<Layer> layers = map.getLayerManager().getLayersByType(type);
        // Exactly one layer of the type, so a duplicate marker fails the test.
        assertEquals(1, layers.size());
        DeploymentSymbol symbol = (DeploymentSymbol) ((DeploymentLayer) layers.get(0)).getItem();
        // The test expects the symbol's grid x to hold the deployment id and its grid y the
        // serial.
        assertEquals(deploymentId, symbol.getGridX());
        assertEquals(serialNo, symbol.getGridY());
        // assertSame requires the marker to use the very drawable instance cached for that icon,
        // not an equal copy.
        assertSame(MarkerIconCache.getInstance().getDrawable(icon), ((SymbolItem) symbol).getDrawable2());
        assertNotNull(((DeploymentLayer) layers.get(0)).getBitmap());
    }
}
