/*
 * Returns the value under a fixed key in the placemark's flat data map, or null when the map or
 * key is absent.
 */
package app.kml.importer;

import java.util.Map;

public class SimpleDataExtractor extends FieldExtractor {
    private String key;

    @Override
    protected String extractValue(PlacemarkContext context) {
        Map<String, String> entries = context.getSimpleData();
        if (entries != null) return entries.get(key);
        return null;
    }

    private SimpleDataExtractor() {}

    public SimpleDataExtractor(String key) {
        this.key = key;
    }
}
