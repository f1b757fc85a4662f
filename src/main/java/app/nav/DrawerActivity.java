/*
 * Base activity that sets up a toolbar with a drawer toggle and a navigation drawer, lets the
 * subclass fill the menu, and opens the default item on creation. It also answers the shared
 * dialogs for map type, map selection and database import. The document pickers return their
 * results through onActivityResult, and restartApp rebuilds the screen when the map changes.
 * downloadMaps saves the visible map area as an offline raster zip, built on a background thread.
 */
package app.nav;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.data.export.ChunkExporter;
import app.map.MapType;
import app.map.MapUtils;
import app.map.ui.BaseMapFragment;
import app.pipe.config.PrefsUtil;
import app.selection.SelectionManager;
import app.ui.base.BaseActivity;
import app.ui.base2.BaseFragment;
import app.ui.dialog.MapChooserDialog;
import app.ui.dialog.MapTypeDialog;
import app.ui.dialog2.SupportDialog;
import app.util.AppUtils;

import com.google.android.material.navigation.NavigationView;
import com.vendor.suite.app.core.config.PrefKeys;
import com.vendor.suite.app.core.model.MapInfo;

import eu.alvavan.zonescan.install.R;

import org.apache.commons.io.IOUtils;
import org.mapsforge.core.model.BoundingBox;
import org.mapsforge.core.model.Tile;
import org.mapsforge.core.util.MercatorProjection;
import org.mapsforge.map.android.view.MapView;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Activity with a navigation drawer beside a toolbar and one content container. The subclass
 * fills the drawer menu and handles its items in onMenuItemSelected; the screens it opens go into
 * the container through showFragment(s).
 */
public abstract class DrawerActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener,
        MapTypeDialog.MapTypeListener, MapChooserDialog.MapSelectListener, SupportDialog.ImportListener {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the two pickers apart by
     * them.
     */
    private static final int REQUEST_IMPORT_DB = 2;
    private static final int REQUEST_OFFLINE_MAP = 3;

    /** Id of the drawer item whose screen is shown. */
    protected int currentItem;

    /** While true, the subclass shows its map, KML and project options menus. */
    protected boolean hideMenu;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    public abstract void setupMenu(Menu menu);

    public abstract int getAppIcon();

    public abstract int getDefaultNavigationItemId();

    /** Rebuilds the screen, e.g. after the project data changed. */
    protected abstract void restartApp();

    /**
     * Rebuilds the options menu so the new flag takes effect at once.
     */
    public void setHideMenu(boolean hideMenu) {
        this.hideMenu = hideMenu;
        invalidateOptionsMenu();
    }

    public void setCheckedItem(int itemId) {
        navigationView.setCheckedItem(itemId);
    }

    /** Acts as if the drawer item had been tapped. */
    public void selectNavigationItem(int itemId) {
        // An id that is not in the drawer menu is ignored.
        MenuItem item = navigationView.getMenu().findItem(itemId);
        if (item != null) {
            onMenuItemSelected(item);
        }
    }

    /**
     * Called last by the subclass's handler: marks currentItem in the drawer and closes it.
     */
    public void onMenuItemSelected(MenuItem menuItem) {
        // This checks currentItem, not the tapped item, so subclasses must update currentItem
        // first. Invalidating the menu lets hideMenu changes show.
        setCheckedItem(currentItem);
        drawerLayout.closeDrawers();
        invalidateOptionsMenu();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        onMenuItemSelected(item);
        // Returning true shows the item as selected in the drawer.
        return true;
    }

    /** Replaces the content with the fragment. */
    protected void showFragment(BaseFragment fragment, boolean useBackStack, boolean stateLoss) {
        replaceFragment(R.id.drawer_container, fragment, useBackStack, stateLoss);
    }

    /** Replaces the content with the fragment and adds the others on top of it. */
    protected void showFragments(BaseFragment fragment, boolean useBackStack, boolean stateLoss, BaseFragment... others) {
        replaceFragmentWithExtras(R.id.drawer_container, fragment, useBackStack, stateLoss, others);
    }

    /**
     * Called from the map menu, shown with the map. Downloads the tiles of the map's visible area
     * from the online tile source, from the current zoom up to the offline raster map's highest,
     * into one .zip (MapTiles/z/x/y.png) in the raster map folder, where the map chooser lists it.
     * A failed download leaves no file.
     */
    protected void downloadMaps() {
        // The last BaseMapFragment among the attached fragments is the one used.
        BaseMapFragment map = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof BaseMapFragment) {
                map = (BaseMapFragment) fragment;
            }
        }
        MapView mapView = map.getMapView();
        BoundingBox area = mapView.getBoundingBox();
        OnlineTileSource source = map.createTileSource();
        List<Tile> tiles = new ArrayList<>();
        int maxZoom = MapType.OFFLINE_RASTER.getMaxZoom();
        // Starts at the current zoom, or at the raster maximum if the map is zoomed in further. If
        // the maximum were 17, zoom 15 would download levels 15, 16 and 17, each with about four
        // times the tiles of the level before.
        for (byte zoom = (byte) Math.min(mapView.getModel().mapViewPosition.getZoomLevel(), maxZoom); zoom <= maxZoom; zoom++) {
            // Columns run west to east from minLongitude. Rows run north to south, so y starts at
            // maxLatitude, which has the smaller tile number.
            for (int x = MercatorProjection.longitudeToTileX(area.minLongitude, zoom); x <= MercatorProjection.longitudeToTileX(area.maxLongitude, zoom); x++) {
                for (int y = MercatorProjection.latitudeToTileY(area.maxLatitude, zoom); y <= MercatorProjection.latitudeToTileY(area.minLatitude, zoom); y++) {
                    tiles.add(new Tile(x, y, zoom, mapView.getModel().displayModel.getTileSize()));
                }
            }
        }
        // Named after the project plus the current time down to the second, so downloads made in
        // different seconds get different files.
        File file = new File(MapUtils.getRasterMapDir(), ChunkExporter.toFileName(SelectionManager.getInstance().getProjectName())
                + new SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US).format(new Date()) + MapType.OFFLINE_RASTER.getFileExtension());
        // The user sees the tile count before anything is fetched, and nothing is written unless
        // OK is pressed.
        new AlertDialog.Builder(this).setTitle(R.string.Download_Map)
                .setMessage(getString(R.string.Confirm_Download) + "\n" + getString(R.string.Download_size, tiles.size()))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> downloadTiles(source, tiles, file))
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void downloadTiles(OnlineTileSource source, List<Tile> tiles, File file) {
        ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle(R.string.Download_Map);
        progress.setMessage(getString(R.string.Downloading_Map));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(tiles.size());
        // Not cancelable; the download thread offers no way to stop, so the dialog stays until it
        // ends.
        progress.setCancelable(false);
        progress.show();
        // Network and file work run on a plain thread, and every UI change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                for (Tile tile : tiles) {
                    // Entry paths follow the MapTiles/z/x/y.png layout that the raster map reads.
                    zip.putNextEntry(new ZipEntry("MapTiles/" + tile.zoomLevel + "/" + tile.tileX + "/" + tile.tileY + ".png"));
                    try (InputStream in = source.getTileUrl(tile).openStream()) {
                        IOUtils.copy(in, zip);
                    }
                    // Advances one step per finished tile, matching the maximum set to the tile
                    // count.
                    runOnUiThread(() -> progress.incrementProgressBy(1));
                }
            } catch (IOException e) {
                log.error("Map download into " + file + " failed: " + e.getMessage());
                // Any failed tile deletes the whole zip, so the exists check below reports
                // failure.
                file.delete();
            }
            runOnUiThread(() -> {
                progress.dismiss();
                // Success is judged only by whether the file is still there.
                Toast.makeText(this, file.exists() ? R.string.Download_Finished : R.string.Download_Failed, Toast.LENGTH_LONG).show();
            });
        }).start();
    }

    @Override
    public void onMapTypeChosen(boolean online) {
        if (online) {
            // The online choice is stored for the project, and the screen is rebuilt to show it.
            SelectionManager.getInstance().storeProjectValue(PrefKeys.LAST_MAP, MapType.ONLINE.getLabel());
            restartApp();
        } else {
            // From Android 10 an offline map is a document the user picks; its URI is stored.
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // The picked document comes back in onActivityResult under REQUEST_OFFLINE_MAP.
            startActivityForResult(intent, REQUEST_OFFLINE_MAP);
        }
    }

    @Override
    public void onMapSelected(MapInfo mapInfo) {
        restartApp();
    }

    @Override
    public void onImportRequested() {
        String dbName = PrefsUtil.getDatabaseName(this);
        // From Android 10 the database file is picked as a document and imported in
        // onActivityResult; older versions call restoreDatabaseFromSd directly with the name and
        // version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            startActivityForResult(intent, REQUEST_IMPORT_DB);
        } else {
            AppUtils.restoreDatabaseFromSd(this, dbName, PrefsUtil.getDatabaseVersion());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker, or a result without a URI, is ignored for both requests.
        if (resultCode != RESULT_OK || intent == null || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        if (requestCode == REQUEST_IMPORT_DB) {
            AppUtils.importDatabase(this, PrefsUtil.getDatabaseName(this), PrefsUtil.getDatabaseVersion(), uri);
        } else if (requestCode == REQUEST_OFFLINE_MAP) {
            // A persistable read grant keeps the stored URI readable after a restart, when
            // BaseMapFragment opens it again through the content resolver.
            getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The URI string becomes the project's map, and restartApp rebuilds the screen so the
            // map fragment loads it.
            SelectionManager.getInstance().storeProjectValue(PrefKeys.LAST_MAP, uri.toString());
            restartApp();
        }
    }

    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        // The up arrow of BaseActivity would replace the drawer toggle, which stays.
        drawerToggle.syncState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the action bar before the drawer toggle attaches to it.
        setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        // syncState draws the toggle icon to match whether the drawer is open or closed.
        drawerToggle.syncState();

        navigationView = findViewById(R.id.navigation_view);
        ImageView header = new ImageView(this);
        header.setImageResource(getAppIcon());
        navigationView.addHeaderView(header);
        // The subclass fills the menu before anything selects from it.
        setupMenu(navigationView.getMenu());
        navigationView.setNavigationItemSelectedListener(this);

        currentItem = getDefaultNavigationItemId();
        // Opens the default screen as if its drawer item had been tapped; findItem looks the item
        // up in the menu filled above.
        selectNavigationItem(currentItem);
    }
}
