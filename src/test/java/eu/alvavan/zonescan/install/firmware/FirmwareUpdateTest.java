package eu.alvavan.zonescan.install.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.Spinner;

import app.device.AlphaModel;
import app.firmware.download.FirmwareUpdateFragment2;
import app.operating.OperatingType;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import eu.alvavan.common.android.model.db.Alpha;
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
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The firmware update from the navigation drawer (J20): ZSIFirmwareActivity takes the device type
 * and model, the device, and a firmware file from the list of the firmware host (the cloud-server
 * stand-in), downloads it through the system's download manager and starts the update over the link.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer server;

    @Before
    public void offerFirmware() throws Exception {
        server = new CloudServer(folder.newFolder("cloud"));
        File firmware = new File(server.getRoot(), "firmware/alpha/alpha_820_v2/alpha_v2.4.json");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), new byte[2048]);
        Files.write(new File(firmware.getPath() + ".properties").toPath(), "version=2.4\ndescription=Release\n".getBytes());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("firmware.desc.url", server.getBaseUrl() + "firmware/firmware-desc.xml").commit();
        Screens.openProject("Harbour", OperatingType.ALPHA);
        Screens.bindLinkService();
        Alpha alpha = (Alpha) SelectionManager.getInstance().getPointStats().getOrCreateAlpha(1001);
        alpha.setType(AlphaModel.ALPHA_V2);
        SelectionManager.getInstance().getPointStats().updateAlpha(alpha);
    }

    @After
    public void close() throws Exception {
        server.stop();
        Screens.close();
    }

    /** Taps the list's row and presses the confirming button of the dialog it opens. */
    private static void tapAndConfirm(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(0).performClick();
        Screens.idle();
        ShadowDialog.getLatestDialog().findViewById(ViewIds.tour_btn_secondary).performClick();
        Screens.idle();
    }

    /** What the system's download manager does with the app's first request: fetches the file and reports it done. */
    private static void download(Context context) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        File target = new File(request.getDestination().getPath());
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Screens.idle();
    }

    @Test
    public void alphaFirmwareIsChosenDownloadedAndUpdated() throws Exception {
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.firmware);
        ZSIFirmwareActivity firmware = Screens.next(navigation, ZSIFirmwareActivity.class);

        // type and model, then the alpha
        ((Spinner) firmware.findViewById(ViewIds.spDevice)).setSelection(0);
        Screens.idle();
        Spinner models = firmware.findViewById(ViewIds.spDeviceSubType);
        for (int i = 0; i < models.getCount(); i++) {
            if (models.getItemAtPosition(i) == AlphaModel.ALPHA_V2) {
                models.setSelection(i);
            }
        }
        firmware.findViewById(ViewIds.btNext).performClick();
        Screens.idle();
        ListView devices = firmware.findViewById(ViewIds.lvSelectData);
        assertEquals(1001, devices.getItemAtPosition(0));
        devices.performItemClick(null, 0, 0);
        Screens.idle();

        // the host's list of this model's firmware; the file is downloaded, then chosen for the update
        ListView files = firmware.findViewById(ViewIds.lvSelectData);
        Screens.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        tapAndConfirm(files);
        download(firmware);
        tapAndConfirm(files);
        assertNotNull(Screens.fragment(firmware, FirmwareUpdateFragment2.class));
        assertTrue(new File(firmware.getExternalFilesDir(null), "Download/examplecorp-offline-firmware/alpha/alpha_820_v2/alpha_v2.4.json").exists());
        assertEquals("Link box not paired", Screens.status(firmware));
    }
}
