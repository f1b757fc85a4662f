package eu.alvavan.zonescan.install.firmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import app.device.AlphaModel;
import app.firmware.download.FirmwareUpdateFragment2;
import app.operating.OperatingType;
import app.resources2.ViewIds;
import app.selection.SelectionManager;
import app.sensor.deployment.device.DeviceType;
import device.link.BufferWriter;
import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.Screens;
import eu.alvavan.zonescan.install.ZSINavigationActivity;
import host.cloud.CloudServer;
import host.link.LinkBox;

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
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

/**
 * The firmware update from the navigation drawer (J20): ZSIFirmwareActivity takes the device type
 * and model, the devices, and a firmware file from the list of the firmware host (the cloud-server
 * stand-in), downloads it through the system's download manager and updates the link box with it
 * (the link-box stand-in, which restarts with the new firmware).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LinkBox.Socket.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private CloudServer server;
    private LinkBox box;

    @Before
    public void offerFirmware() throws Exception {
        server = new CloudServer(folder.newFolder("cloud"));
        File firmware = new File(server.getRoot(), "firmware/galnezo/link_v2.42.txt");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), linkFirmware().getBytes(StandardCharsets.US_ASCII));
        Files.write(new File(firmware.getPath() + ".properties").toPath(), "version=2.42\ndescription=Release\n".getBytes());
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("firmware.desc.url", server.getBaseUrl() + "firmware/firmware-desc.xml").commit();
        Screens.openProject("Harbour", OperatingType.ALPHA);
        box = Screens.pairLink();
        Alpha alpha = (Alpha) SelectionManager.getInstance().getPointStats().getOrCreateAlpha(1001);
        alpha.setType(AlphaModel.ALPHA_V2);
        SelectionManager.getInstance().getPointStats().updateAlpha(alpha);
    }

    /**
     * A link box firmware file of version 2.42 build 18: the image from 0xA000 to the end of
     * memory with a code block at its start and the version block at 0xF000, under a header with
     * the image's CRC.
     */
    private static String linkFirmware() {
        int[] image = new int[0x6000];
        Arrays.fill(image, 0xff);
        System.arraycopy(new int[] {0x31, 0x40, 0x00, 0x0a, 0xb2, 0x40, 0x80, 0x5a}, 0, image, 0, 8);
        System.arraycopy(new int[] {0, 2, 42, 18, 0}, 0, image, 0x5000, 5);
        return String.format("ZS820 C %04X\n@A000\n31 40 00 0A B2 40 80 5A\n@F000\n00 02 2A 12 00\nq\n",
                BufferWriter.crc16(image, 0, image.length));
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
    public void linkFirmwareIsChosenDownloadedAndUpdated() throws Exception {
        ZSINavigationActivity navigation = Screens.startNavigation();
        Screens.pick(navigation, R.id.firmware);
        ZSIFirmwareActivity firmware = Screens.next(navigation, ZSIFirmwareActivity.class);

        // an alpha model lists the project's alphas of that model
        Spinner models = firmware.findViewById(ViewIds.spDeviceSubType);
        for (int i = 0; i < models.getCount(); i++) {
            if (models.getItemAtPosition(i) == AlphaModel.ALPHA_V2) {
                models.setSelection(i);
            }
        }
        firmware.findViewById(ViewIds.btNext).performClick();
        Screens.idle();
        assertEquals(1001, ((ListView) firmware.findViewById(ViewIds.lvSelectData)).getItemAtPosition(0));

        // the link box, which the update screen updates
        firmware.onBackPressed();
        Screens.idle();
        ((Spinner) firmware.findViewById(ViewIds.spDevice)).setSelection(DeviceType.GALNEZO.ordinal());
        Screens.idle();
        firmware.findViewById(ViewIds.btNext).performClick();
        Screens.idle();
        firmware.findViewById(ViewIds.bNext).performClick();
        Screens.idle();

        // the host's list of link firmware; the file is downloaded, then chosen for the update
        ListView files = firmware.findViewById(ViewIds.lvSelectData);
        Screens.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        tapAndConfirm(files);
        download(firmware);
        tapAndConfirm(files);
        assertTrue(new File(firmware.getExternalFilesDir(null), "Download/examplecorp-offline-firmware/galnezo/link_v2.42.txt").exists());

        // the link's version, the transfer, then after the restart the link's new version
        View update = Screens.fragment(firmware, FirmwareUpdateFragment2.class).getView();
        Screens.waitFor(() -> "Update link box firmware".equals(Screens.headline()), 60000);
        assertEquals(List.of("Current firmware: v2.4", "Update file: link_v2.42.txt"),
                List.of(row(update, ViewIds.tv_communication_1), row(update, ViewIds.tv_communication_2)));
        Screens.confirm();
        Screens.waitFor(() -> "Firmware update finished".equals(Screens.headline()), 30000);
        assertEquals("Updated firmware: v2.42", row(update, ViewIds.tv_communication_3));
        assertEquals(List.of(2, 42, 18), List.of(box.major, box.minor, box.build));
        Screens.confirm();
        Screens.next(firmware, ZSINavigationActivity.class);
    }

    private static String row(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
