package app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.android.AndroidContextUtil;

import java.io.File;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ShareIntentsTest {

    @Test
    public void problemReportAttachesTheAppLogFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // logging is set up once per test JVM, with the files dir of the first test that logs
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        context.reset();
        new AndroidContextUtil().setupProperties(context);
        new ContextInitializer(context).autoConfig();
        LoggerFactory.getLogger(ShareIntentsTest.class).info("problem report marker");

        File[] logs = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".log"));
        assertEquals(1, logs.length);

        Intent intent = ShareIntents.shareLogs(app, 3, "report");
        ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, uris.size());
        assertTrue(uris.get(0).toString().endsWith(logs[0].getName()));
    }
}
