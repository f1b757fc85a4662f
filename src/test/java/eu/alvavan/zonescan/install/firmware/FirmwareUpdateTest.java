/*
 * Runs the firmware update screen end to end under Robolectric against a local cloud server and a
 * paired LinkBox. offerFirmware publishes one link-box firmware file with its properties and
 * points the app's firmware-list preference at it; it also opens a project and pairs an alpha and
 * three loggers. The one test then updates the alpha, the loggers and the link box in that order,
 * through choose, tap, tapAndConfirm and update. Each step starts from the ZSINavigationActivity
 * the previous step returned, so the steps depend on that order. All helpers drive the main looper
 * through Screens.idle and Screens.waitFor, and the checks read the firmware state the LinkBox
 * nodes end up with.
 */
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
import app.device.ScanModel;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The firmware update from the navigation drawer: ZSIFirmwareActivity takes the device type
 * and model, the devices, and a firmware file, and updates the chosen alpha, the chosen loggers
 * (files in the app's offline firmware folder) or the link box (a file from the list of the
 * firmware host, the cloud-server stand-in, downloaded through the system's download manager)
 * over the link-box stand-in, which keeps each device's firmware and restarts with its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = LinkBox.Socket.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FirmwareUpdateTest {

    /**
     * Gives each test a fresh folder, removed afterwards, which becomes the cloud server's root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Created in offerFirmware and stopped in close; it serves the files written under its root.
     */
    private CloudServer server;
    /**
     * The link box from Screens.pairLink; the test reads each node's firmware CRC and version from
     * it, and the box's own version after its update.
     */
    private LinkBox box;

    @Before
    public void offerFirmware() throws Exception {
        server = new CloudServer(folder.newFolder("cloud"));
        // The link firmware is served under firmware/galnezo/, the folder the link-box step later
        // expects to see mirrored in the app's offline folder.
        File firmware = new File(server.getRoot(), "firmware/galnezo/link_v2.42.txt");
        firmware.getParentFile().mkdirs();
        Files.write(firmware.toPath(), firmware('C', 2, 42, 18).getBytes(StandardCharsets.US_ASCII));
        // The properties give version 2.42, matching the file name and the version block that
        // firmware('C', 2, 42, 18) writes, whose build 18 is checked at the end of the test.
        Files.write(new File(firmware.getPath() + ".properties").toPath(), "version=2.42\ndescription=Release\n".getBytes());
        // commit rather than apply, so the preference is written before the screens read it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("firmware.desc.url", server.getBaseUrl() + "firmware/firmware-desc.xml").commit();
        Screens.openProject("Harbour", OperatingType.ALPHA);
        // Serial 1001 is the alpha and 400001 to 400003 the loggers; the loggers are also created
        // in the span stats so the logger list can show them.
        box = Screens.pairLink(1001, 400001, 400002, 400003);
        for (int serial : new int[] {400001, 400002, 400003}) {
            SelectionManager.getInstance().getSpanStats().getOrCreateLogger(serial);
        }
        Alpha alpha = (Alpha) SelectionManager.getInstance().getPointStats().getOrCreateAlpha(1001);
        // The model is stored so the alpha is listed when choose selects ALPHA_V2.
        alpha.setType(AlphaModel.ALPHA_V2);
        SelectionManager.getInstance().getPointStats().updateAlpha(alpha);
    }

    /**
     * A link box ('C') or logger ('L') firmware file: the image from 0xA000 to the end of memory
     * with a code block at its start and the version block at 0xF000, under a header with the
     * image's CRC.
     */
    private static String firmware(char type, int major, int minor, int build) {
        // 0x6000 entries cover addresses 0xA000 to 0xFFFF, the range the CRC spans; index 0x5000
        // is address 0xF000 (0xA000 + 0x5000).
        int[] image = new int[0x6000];
        // Every address that no block of the text sets stays 0xff, so the CRC covers the same
        // memory the text describes.
        Arrays.fill(image, 0xff);
        // The same eight bytes as the @A000 line of the text.
        System.arraycopy(new int[] {0x31, 0x40, 0x00, 0x0a, 0xb2, 0x40, 0x80, 0x5a}, 0, image, 0, 8);
        // Five bytes at index 0x5000, the @F000 block. For example, firmware('C', 2, 42, 18)
        // stores 0, 2, 42, 18, 0 and prints "00 02 2A 12 00".
        System.arraycopy(new int[] {0, major, minor, build, 0}, 0, image, 0x5000, 5);
        // %04X prints the 16-bit CRC as four upper-case hex digits after the type letter.
        return String.format("ZS820 %c %04X\n@A000\n31 40 00 0A B2 40 80 5A\n@F000\n00 %02X %02X %02X 00\nq\n",
                type, BufferWriter.crc16(image, 0, image.length), major, minor, build);
    }

    @After
    public void close() throws Exception {
        // The server is stopped before Screens.close.
        server.stop();
        Screens.close();
    }

    /** Taps the list's row and presses the confirming button of the dialog it opens. */
    private static void tapAndConfirm(ListView list) {
        // The list has no window, so it is measured and laid out by hand at 1080 x 2000 px;
        // without this, getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.getChildAt(0).performClick();
        Screens.idle();
        // The dialog opened by the row is confirmed with its tour_btn_secondary button.
        ShadowDialog.getLatestDialog().findViewById(ViewIds.tour_btn_secondary).performClick();
        Screens.idle();
    }

    /** What the system's download manager does with the app's first request: fetches the file and reports it done. */
    private static void download(Context context) throws Exception {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow only records the request; this helper fetches the request's URI into its
        // destination path itself.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(0));
        File target = new File(request.getDestination().getPath());
        target.getParentFile().mkdirs();
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The status is set before the broadcast so that a query made when the app handles it
        // finds the download successful; the broadcast carries id 0, the id taken here as the
        // first request's.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        Screens.idle();
    }

    /** From the drawer: the firmware screen, the device type and model, on to the devices. */
    private static ZSIFirmwareActivity choose(ZSINavigationActivity navigation, DeviceType type, Object model) {
        Screens.pick(navigation, R.id.firmware);
        ZSIFirmwareActivity firmware = Screens.next(navigation, ZSIFirmwareActivity.class);
        ((Spinner) firmware.findViewById(ViewIds.spDevice)).setSelection(type.ordinal());
        // Idling lets the model spinner be filled for the chosen type before it is searched.
        Screens.idle();
        Spinner models = firmware.findViewById(ViewIds.spDeviceSubType);
        for (int i = 0; i < models.getCount(); i++) {
            // Compares by identity. With a null model, as for the link box, no row matches unless
            // its item is null, and the spinner keeps its default; when several rows match, the
            // last one stays selected.
            if (models.getItemAtPosition(i) == model) {
                models.setSelection(i);
            }
        }
        firmware.findViewById(ViewIds.btNext).performClick();
        Screens.idle();
        return firmware;
    }

    /**
     * Clicks the row at the given position, passing the position as its id as well; the same
     * manual layout as in tapAndConfirm comes first.
     */
    private static void tap(ListView list, int row) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        list.performItemClick(list.getChildAt(row), row, row);
        Screens.idle();
    }

    /** Chooses the one file offered, runs the update to its end and leaves for the main screen. */
    private static ZSINavigationActivity update(ZSIFirmwareActivity firmware) {
        ListView files = firmware.findViewById(ViewIds.lvSelectData);
        // The file list may be filled in the background, so the test waits until it has exactly
        // one entry.
        Screens.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        tapAndConfirm(files);
        // The transfer may take up to 60 s before the finished headline appears.
        Screens.waitFor(() -> "Firmware update finished".equals(Screens.headline()), 60000);
        assertEquals("Firmware update complete", Screens.status(firmware));
        Screens.confirm();
        // Confirming makes the firmware screen start the navigation activity, which the next step
        // starts from.
        return Screens.next(firmware, ZSINavigationActivity.class);
    }

    @Test
    public void chosenAlphaLoggersAndLinkBoxAreUpdated() throws Exception {
        ZSINavigationActivity navigation = Screens.startNavigation();
        // The update files for the alpha and the loggers are written into the app's offline
        // firmware folder, one subfolder per model.
        File offline = new File(navigation.getExternalFilesDir(null), "Download/examplecorp-offline-firmware");
        new File(offline, "alpha/alpha_820_v2").mkdirs();
        new File(offline, "logger/zs_820").mkdirs();
        // 0xb2 and 0x80 lie outside the byte range, hence the casts.
        byte[] alphaImage = {0x31, 0x40, 0x00, 0x0a, (byte) 0xb2, 0x40, (byte) 0x80, 0x5a};
        Files.write(new File(offline, "alpha/alpha_820_v2/alpha_v2.1.sa1").toPath(), alphaImage);
        Files.write(new File(offline, "logger/zs_820/logger_v53.2.txt").toPath(), firmware('L', 53, 2, 8).getBytes(StandardCharsets.US_ASCII));

        // a firmware list that is no XML still leaves the stored file to choose
        Files.write(new File(server.getRoot(), "firmware-desc.xml").toPath(), "not a firmware list".getBytes(StandardCharsets.US_ASCII));
        // Points the list at the non-XML file, so only the stored files can be offered.
        PreferenceManager.getDefaultSharedPreferences(navigation).edit()
                .putString("firmware.desc.url", server.getBaseUrl() + "firmware-desc.xml").commit();

        // an alpha model lists the project's alphas of that model; the one tapped gets the file
        ZSIFirmwareActivity firmware = choose(navigation, DeviceType.ALPHA, AlphaModel.ALPHA_V2);
        ListView devices = firmware.findViewById(ViewIds.lvSelectData);
        // The alpha's serial 1001 is the list's first item.
        assertEquals(1001, devices.getItemAtPosition(0));
        tap(devices, 0);
        navigation = update(firmware);
        // The preference is restored so that the link-box step reads the list published under
        // firmware/.
        PreferenceManager.getDefaultSharedPreferences(navigation).edit()
                .putString("firmware.desc.url", server.getBaseUrl() + "firmware/firmware-desc.xml").commit();
        // The expected CRC is taken over 0x10000 entries, all 0xff except the image at the start;
        // & 0xff turns the signed byte 0xb2 (-78) back into 178.
        int[] image = new int[0x10000];
        Arrays.fill(image, 0xff);
        for (int i = 0; i < alphaImage.length; i++) {
            image[i] = alphaImage[i] & 0xff;
        }
        assertEquals(BufferWriter.crc16(image, 0, image.length), box.nodes.get(1001).firmwareCrc);

        // two of the model's three loggers, checked in its list
        firmware = choose(navigation, DeviceType.LOGGER, ScanModel.ZS820);
        devices = firmware.findViewById(ViewIds.lvSelectData);
        // Rows 0 and 2 are checked; the assertion below shows loggers 400001 and 400003 updated to
        // 53.2.8, while 400002 keeps 53.1.7.
        tap(devices, 0);
        tap(devices, 2);
        firmware.findViewById(ViewIds.bNext).performClick();
        Screens.idle();
        navigation = update(firmware);
        List<List<Integer>> versions = new ArrayList<>();
        for (int serial : new int[] {400001, 400002, 400003}) {
            LinkBox.Node logger = box.nodes.get(serial);
            versions.add(List.of(logger.major, logger.minor, logger.build));
        }
        assertEquals(List.of(List.of(53, 2, 8), List.of(53, 1, 7), List.of(53, 2, 8)), versions);

        // the link box, which the update screen updates
        firmware = choose(navigation, DeviceType.GALNEZO, null);
        firmware.findViewById(ViewIds.bNext).performClick();
        Screens.idle();

        // the host's list of link firmware; the file is downloaded, then chosen for the update
        ListView files = firmware.findViewById(ViewIds.lvSelectData);
        Screens.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() == 1);
        // The first confirmation downloads the listed file, download finishes the request, and the
        // second confirmation chooses the downloaded file for the update.
        tapAndConfirm(files);
        download(firmware);
        tapAndConfirm(files);
        // The downloaded file lands in the offline firmware folder under galnezo/.
        assertTrue(new File(firmware.getExternalFilesDir(null), "Download/examplecorp-offline-firmware/galnezo/link_v2.42.txt").exists());

        // the link's version, the transfer, then after the restart the link's new version
        View update = Screens.fragment(firmware, FirmwareUpdateFragment2.class).getView();
        Screens.waitFor(() -> "Update link box firmware".equals(Screens.headline()), 60000);
        // Before the transfer, the first row shows the box's current version and the second the
        // chosen file name.
        assertEquals(List.of("Current firmware: v2.4", "Update file: link_v2.42.txt"),
                List.of(row(update, ViewIds.tv_communication_1), row(update, ViewIds.tv_communication_2)));
        Screens.confirm();
        Screens.waitFor(() -> "Firmware update finished".equals(Screens.headline()), 30000);
        assertEquals("Updated firmware: v2.42", row(update, ViewIds.tv_communication_3));
        // The box now runs the version block of the served file: 2, 42, 18.
        assertEquals(List.of(2, 42, 18), List.of(box.major, box.minor, box.build));
        Screens.confirm();
        Screens.next(firmware, ZSINavigationActivity.class);
    }

    /**
     * Reads the text of the TextView with the given id inside the given view.
     */
    private static String row(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
