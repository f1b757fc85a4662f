package jalvorix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.kml.importer.FieldExtractor;
import app.kml.importer.PlacemarkContext;
import app.pipe.PipeMaterial;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The KML import rules read from a template: a "noPipe" rule that matches a placemark keeps it from
 * becoming a pipe (KmlImporter skips matched placemarks); other rules give diameter and material.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class KmlItemParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static PlacemarkContext placemark(String folderName, String name) {
        return new PlacemarkContext(folderName, name, null, null, null);
    }

    @Test
    public void templateRulesMatchPlacemarks() throws Exception {
        File template = folder.newFile("template.json");
        Files.write(template.toPath(), ("{\"@items\":["
                + "{\"@type\":\"NameExtractor\",\"patternStr\":\"Service line {*}\",\"noPipe\":true},"
                + "{\"@type\":\"FolderExtractor\",\"patternStr\":\"{mm} mm\",\"material\":{\"name\":\"UPVC\"}},"
                + "{\"@type\":\"Unknown\"}]}").getBytes(StandardCharsets.UTF_8));

        FieldExtractor[] rules = new KmlItemParser().readItems(template);

        assertEquals(2, rules.length);
        rules[0].extract(placemark("", "Service line 12"));
        assertTrue(rules[0].isMatched());
        rules[0].extract(placemark("", "Main 3"));
        assertFalse(rules[0].isMatched());

        rules[1].extract(placemark("150 mm", "Main 3"));
        assertFalse(rules[1].isMatched());
        assertEquals(150.0, rules[1].getFirstDouble(), 0.0);
        assertEquals(PipeMaterial.UPVC, rules[1].getMaterial());
    }
}
