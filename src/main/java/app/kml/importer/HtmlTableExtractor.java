/*
 * Returns the value paired with a fixed key in a placemark's HTML description, using
 * HtmlTableParser to walk the pairs. It yields null when no pair has that key.
 */
package app.kml.importer;

public class HtmlTableExtractor extends FieldExtractor {
    private String key;

    @Override
    protected String extractValue(PlacemarkContext context) {
        // Keeps the first pair whose name equals key exactly, case included, and returning true
        // stops the scan there.
        class KeyMatcher implements HtmlTableParser.PairMatcher {
            String value;

            @Override
            public boolean accept(String name, String text) {
                if (name.equals(key)) {
                    this.value = text;
                    return true;
                }
                return false;
            }
        }
        ;
        KeyMatcher keyMatcher = new KeyMatcher();
        HtmlTableParser.scanDescription(context, keyMatcher);
        return keyMatcher.value;
    }

    private HtmlTableExtractor() {}

    public HtmlTableExtractor(String key) {
        this.key = key;
    }
}
