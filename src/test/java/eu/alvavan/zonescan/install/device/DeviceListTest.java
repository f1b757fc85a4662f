/*
 * Checks how the device list fragment, reached through the navigation drawer, lists, sorts,
 * filters and searches the current project's deployments. It also checks how pulling it down fills
 * each row's link info. For alphas that info comes from a mailbox; in an NB-IoT project it comes
 * from the cloud server's registration file. Each test deploys devices through the
 * SelectionManager stores into the area from openProject, calls openList, and reads the rows back
 * with shown after forcing a layout. Sort and filter sheets are opened through the fragment's
 * bottom navigation and read as the latest dialog.
 */
package eu.alvavan.zonescan.install.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.icegreen.greenmail.util.GreenMail;

import app.geo.model.GeoCoord;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import host.cloud.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The device list as the app opens it: the navigation activity's drawer item "list" shows
 * DeviceListFragment over the current project's deployments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceListTest {

    /**
     * What an alpha's link info shows before a refresh has found its test mail.
     */
    private static final String WAITING = "Waiting for the test email";

    private SelectionManager selection;
    /**
     * Deployments go into this area. The NB-IoT test replaces it with the area of a second
     * project.
     */
    private Area2 area;
    private ZSINavigationActivity navigation;
    private DeviceListFragment fragment;
    private RecyclerView list;
    private CloudServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void openProject() {
        selection = SelectionManager.getInstance();
        area = Screens.openProject("Harbour", OperatingType.ALPHA);
    }

    @After
    public void close() throws Exception {
        // Only the NB-IoT test creates a server, so it is null in the others.
        if (server != null) {
            server.stop();
        }
        Screens.close();
    }

    /** Starts the navigation activity and picks "list" in its drawer; waits for the list's loader. */
    private void openList() {
        navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.list);
        fragment = Screens.fragment(navigation, DeviceListFragment.class);
        list = fragment.getView().findViewById(R.id.recycler_view);
        // The list's adapter is set only once its loader has finished, so rows can be read only
        // after this wait.
        Screens.waitFor(() -> list.getAdapter() != null);
    }

    /**
     * Measures and lays out the list at 1080 by 4000 px so the RecyclerView binds as many rows as
     * fit. It returns the text of the viewId view from each attached child in child order. Rows
     * beyond that height would not be in the result.
     */
    private List<String> shown(int viewId) {
        // 0 as a MeasureSpec means UNSPECIFIED with size 0, so the list measures without a bound
        // before the explicit layout.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    /** Opens a bottom sheet through the list's bottom navigation and returns it. */
    private Dialog sheet(int actionId) {
        BottomNavigationView nav = fragment.getView().findViewById(R.id.bottom_navigation);
        // Selecting the item opens its bottom sheet. The idle lets the dialog show before it is
        // taken as the latest one.
        nav.setSelectedItemId(actionId);
        Screens.idle();
        return ShadowDialog.getLatestDialog();
    }

    private LoggerDeployment2<Date> deployAlpha(int serialNo) {
        // The alpha is found or created by serial and deployed now into the test's area at a fixed
        // coordinate.
        return selection.getSampleStats().deployAlpha(
                selection.getPointStats().getOrCreateAlpha(serialNo).getId(), area.getId(), new GeoCoord(52.1, 5.1), new Date());
    }

    private NodeDeployment<Date, Date> deployLogger(int serialNo) {
        return selection.getTimelineStats().deployLogger(
                selection.getSpanStats().getOrCreateLogger(serialNo).getId(), area.getId(), new GeoCoord(52.1, 5.1), new Date());
    }

    @Test
    public void devicesAreListedSortedFilteredAndSearched() {
        LoggerDeployment2<Date> alpha = deployAlpha(12345);
        NodeDeployment<Date, Date> assigned = deployLogger(234567);
        // The logger 234567 is assigned to the alpha, and saveDeployment persists that link. The
        // logger 345678 stays unassigned.
        assigned.setAlphaDeployment(alpha);
        selection.getTimelineStats().saveDeployment(assigned);
        deployLogger(345678);
        openList();
        assertEquals(3, shown(R.id.tvDevice).size());

        sheet(R.id.action_sort).findViewById(R.id.ascSortDevice).performClick();
        // The serials sort the same way as numbers and as strings, so this order does not tell
        // which comparison the list uses.
        assertEquals(List.of("12345", "234567", "345678"), shown(R.id.tvDevice));
        sheet(R.id.action_sort).findViewById(R.id.descSortDevice).performClick();
        assertEquals(List.of("345678", "234567", "12345"), shown(R.id.tvDevice));

        Dialog filter = sheet(R.id.action_filter);
        ((CheckBox) filter.findViewById(R.id.cbFilterUnassigned)).setChecked(true);
        filter.findViewById(R.id.bFilterApply).performClick();
        // Only the unassigned filter is on, so the logger 345678, which has no alpha, is the one
        // row left.
        assertEquals(List.of("345678"), shown(R.id.tvDevice));

        filter = sheet(R.id.action_filter);
        ((CheckBox) filter.findViewById(R.id.cbFilterUnassigned)).setChecked(false);
        ((CheckBox) filter.findViewById(R.id.cbFilterLogger)).setChecked(true);
        filter.findViewById(R.id.bFilterApply).performClick();
        // The fragment's options menu is inflated into a standalone MenuBuilder so the test can
        // reach its SearchView.
        MenuBuilder menu = new MenuBuilder(navigation);
        fragment.onCreateOptionsMenu(menu, navigation.getMenuInflater());
        MenuItem search = menu.findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setQuery("2345", false);
        Screens.idle();
        assertEquals(List.of("234567"), shown(R.id.tvDevice));
        // The one row left is the logger 234567; its antenna info names the alpha 12345 it was
        // assigned to.
        assertTrue(shown(R.id.tvAntennaInfo).get(0).contains("12345"));
    }

    /** Pulling the list down checks the project's mailbox (GreenMail) for the alphas' test mails. */
    @Test
    public void refreshShowsTheAlphasTestMail() {
        // The mailbox is set up for the alpha 12345 only, so just one of the two alphas gets its
        // test mail.
        GreenMail mail = Screens.mailbox(12345);
        try {
            deployAlpha(12345);
            deployAlpha(12346);
            openList();
            assertEquals(List.of(WAITING, WAITING), shown(R.id.tvLinkInfo));

            // Calls the refresh listener directly, as a pull on the list would.
            fragment.onRefresh();
            Screens.waitFor(() -> !shown(R.id.tvLinkInfo).equals(List.of(WAITING, WAITING)));
            // The rows' order is not fixed, so the index of 12345 is looked up. With two rows, 1 -
            // at is the other alpha's row.
            int at = shown(R.id.tvDevice).indexOf("12345");
            assertEquals(Screens.TEST_MAIL_SHOWN, shown(R.id.tvLinkInfo).get(at));
            assertEquals(WAITING, shown(R.id.tvLinkInfo).get(1 - at));
        } finally {
            // Stopped in finally so the mail server is shut down even if an assertion fails.
            mail.stop();
        }
    }

    /** In an NB-IoT project, pulling the list down fetches the loggers' network registration from the server. */
    @Test
    public void nbiotRefreshShowsTheRegistration() throws Exception {
        server = new CloudServer(folder.newFolder("cloud"));
        server.addUser("anna", "hash-of-secret");
        server.addProject(7, "Meters", "NBIOT", "meters@example.org", "UTC", "anna");
        // Only 234567 is deployed in this project. Its row carries 1, B8 and -85 dBm, which appear
        // below as "Registration: 1 (B8)" and "Signal power: -85 dBm". The 345678 row has no
        // matching deployment.
        Files.write(new File(server.getRoot(), "projects/7/networkreg.csv").toPath(),
                "North;234567;1;B8;-85 dBm;BC95\nSouth;345678;0;B20;-70 dBm;BC95\n".getBytes(StandardCharsets.UTF_8));
        // The app reaches this server with the same user and hash the server was given.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("server.address", server.getBaseUrl()).putString("server.user", "anna")
                .putString("server.password", "hash-of-secret").commit();
        area = Screens.openProject("Meters", OperatingType.NBIOT);
        deployLogger(234567);
        openList();
        // An NB-IoT logger's link info is "-" until a refresh has fetched its registration.
        assertEquals(List.of("-"), shown(R.id.tvLinkInfo));

        fragment.onRefresh();
        Screens.waitFor(() -> !shown(R.id.tvLinkInfo).equals(List.of("-")));
        assertEquals(List.of("Signal power: -85 dBm"), shown(R.id.tvLinkInfo));
        assertEquals(List.of("Registration: 1 (B8)"), shown(R.id.tvAntennaInfo));
    }
}
