/*
 * Checks that the int constants in the resource holder classes are the ids that Android resolves
 * to a resource of the matching name and type. It also checks that two settings header files carry
 * specific header ids. Holders listed without a read set are checked field by field. For the
 * shared holders, only the constants that a regex finds in the main Java sources are checked. All
 * mismatches are collected before one final assertion, so a single run reports every wrong
 * constant.
 */
package app.resources2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import app.resources.SyncStatusResources;
import eu.alvavan.zonescan.install.R;

/**
 * The code names resources by numbers held in these classes; each number must be the id aapt gives
 * the resource of that name and type (res/values/public.xml pins them).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceHoldersTest {

    /**
     * The namespace of the android:id attribute that headerIds reads from each header element.
     */
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    @Test
    public void everyHolderConstantTheCodeReadsNamesItsResource() throws Exception {
        Set<String> read = constantsReadBySources();
        Resources res = RuntimeEnvironment.getApplication().getResources();
        List<String> wrong = new ArrayList<>();
        // Holders written for this app hold only names that code reads; of the others, the names read.
        check(res, AppLayouts.class, "layout", null, wrong);
        check(res, DrawableIds.class, "drawable", null, wrong);
        check(res, AppColors.class, "color", null, wrong);
        check(res, StyleRes.class, "style", null, wrong);
        check(res, SyncStatusResources.class, "raw", null, wrong);
        check(res, ViewIds.class, "id", read, wrong);
        check(res, StringResources.class, "string", read, wrong);
        check(res, MenuRes.class, "menu", read, wrong);
        check(res, PrefRes.class, "xml", read, wrong);
        // The comparison is with an empty list, so a failure prints every wrong entry instead of
        // only the first.
        assertEquals(new ArrayList<String>(), wrong);
    }

    @Test
    public void settingsHeadersCarryTheIdsTheActivitiesCompare() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // ZSIAppSettingsPreferenceActivity.onBackPressed and AlphaSettingsActivity.onHeaderClick
        assertTrue(headerIds(res, R.xml.app_settings_header).contains(2131296319));
        Set<Integer> alpha = headerIds(res, R.xml.alpha_settings_header);
        assertTrue(alpha.contains(2131296400) && alpha.contains(2131296401));
    }

    private static void check(Resources res, Class<?> holder, String type, Set<String> read, List<String> wrong)
            throws IllegalAccessException {
        // getFields returns only public fields, and getInt(null) requires each of them to be a
        // static int.
        for (Field field : holder.getFields()) {
            String name = field.getName();
            // When a read set is given, a constant not referenced as Holder.name in any source is
            // skipped.
            if (read != null && !read.contains(holder.getSimpleName() + "." + name)) {
                continue;
            }
            int id = field.getInt(null);
            try {
                // Resource names with dots become field names with underscores, so an entry
                // "Theme.App" is compared with the field Theme_App.
                String entry = res.getResourceEntryName(id).replace('.', '_');
                if (!entry.equals(name) || !res.getResourceTypeName(id).equals(type)) {
                    wrong.add(holder.getSimpleName() + "." + name + " -> " + res.getResourceName(id));
                }
            } catch (Resources.NotFoundException e) {
                wrong.add(holder.getSimpleName() + "." + name + " -> none");
            }
        }
    }

    private static Set<String> constantsReadBySources() throws IOException {
        // Group 1 is the holder and group 2 the member, so "ViewIds.save" is recorded under
        // exactly that text.
        Pattern use = Pattern.compile("\\b(ViewIds|StringResources|MenuRes|PrefRes)\\.(\\w+)");
        Set<String> read = new HashSet<>();
        // The path is relative, so the test must run with the module directory as its working
        // directory.
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // The stream's iterator is cast to Iterable so that a for-each loop can read each file
            // and pass its IOException on.
            for (Path file : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
                Matcher m = use.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                while (m.find()) {
                    read.add(m.group(1) + "." + m.group(2));
                }
            }
        }
        return read;
    }

    private static Set<Integer> headerIds(Resources res, int xml) throws Exception {
        Set<Integer> ids = new HashSet<>();
        XmlResourceParser parser = res.getXml(xml);
        // The loop pulls parser events until the end of the document; a header without an
        // android:id adds 0, the default given here.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "header".equals(parser.getName())) {
                ids.add(parser.getAttributeResourceValue(ANDROID_NS, "id", 0));
            }
        }
        return ids;
    }
}
