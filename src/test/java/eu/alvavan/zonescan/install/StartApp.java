package eu.alvavan.zonescan.install;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.data.export.MeasurementConverter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;

import eu.alvavan.zonescan.install.nbiot.communication.UsbService;
import host.cloud.CloudServer;
import host.link.LinkBox;
import host.nbiot.NbIotLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * Starts the app as its host does (not part of the plain test run: `mvn -q test -Dtest=StartApp`):
 * the cloud server, the mail server, the link box and the NB-IoT logger stand in for the world the
 * app talks to, the app's settings point at them, and the manifest's launcher activity starts under
 * Robolectric. Each screen it shows is printed as a view tree and saved as target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LinkBox.Socket.class, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        CloudServer cloud = Screens.startCloud(app, new File("target/start/cloud"));
        // the cloud holds the password as the app sends it: the hash of what the user types
        cloud.addUser("installer", MeasurementConverter.encodeString(app, "installer"));
        cloud.addProject(1, "Harbour district", "ALPHA", "harbour@example.org", "Europe/Berlin", "installer");

        // A dynamic port avoids clashes; the mail.host and mail.pop3.port system properties point
        // JavaMail at it.
        GreenMail mail = new GreenMail(ServerSetupTest.POP3.dynamicPort());
        mail.start();
        System.setProperty("mail.host", "127.0.0.1");
        System.setProperty("mail.pop3.port", String.valueOf(mail.getPop3().getPort()));

        LinkBox box = new LinkBox("00:11:22:33:44:55", "ZS-Link 1234567");
        box.add(4711001);
        box.pair(app);
        Screens.bindLinkService();

        NbIotLogger logger = new NbIotLogger(512345678, 2, 3, 1);
        logger.plugIn(app);
        // Binding to UsbService is answered with this instance's binder, so the app and the logger
        // share one service.
        UsbService usb = Robolectric.buildService(UsbService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), usb.onBind(null));
        logger.grantPermission(app);
        // Runs pending main-looper work from plugging in, binding and the permission grant before
        // the logger attaches.
        shadowOf(Looper.getMainLooper()).idle();
        logger.attach(NbIotLogger.connectionOf(usb));

        System.out.println("cloud server " + cloud.getBaseUrl() + " (user installer/installer), POP3 127.0.0.1:"
                + mail.getPop3().getPort() + ", link box 1234567 (paired), NB-IoT logger 512345678 on USB");
        System.out.println("settings: " + PreferenceManager.getDefaultSharedPreferences(app).getAll());

        // The launch intent comes from the package manager, as a launcher gets it, so the test
        // names no activity itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(splash, "splash");

        // Advances the clock two seconds so delayed posts in that window run; the splash's next
        // activity is then read from its shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity first = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        show(first, "first");

        logger.unplug(app);
        mail.stop();
        cloud.stop();
    }

    private static void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + activity.getClass().getName());
        print(root, "");
        // Draws the decor view into an ARGB_8888 bitmap of its laid-out size; PNG is lossless, so
        // the quality value 100 has no effect.
        Bitmap image = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(image));
        File file = new File("target/start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot " + file.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // Views that are INVISIBLE or GONE are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id (View.NO_ID is -1) get no name; others show their resource entry
        // name.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Children are printed recursively, each level indented two more spaces.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
