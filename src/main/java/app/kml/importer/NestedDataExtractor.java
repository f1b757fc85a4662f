/*
 * Looks up a value in a placemark's extended data, first by section and then by key. A missing
 * map, section or key gives null, and extract then reports no value.
 */
package app.kml.importer;

import java.util.Map;

public class NestedDataExtractor extends FieldExtractor {
    private String section, key;

    @Override
    protected String extractValue(PlacemarkContext context) {
        Map<String, Map<String, String>> extendedData = context.getExtendedData();
        if (extendedData == null) return null;
        Map<String, String> entry = extendedData.get(section);
        if (entry == null) return null;
        return entry.get(key);
    }

    private NestedDataExtractor() {}

    public NestedDataExtractor(String section, String key) {
        this.section = section;
        this.key = key;
    }
}
