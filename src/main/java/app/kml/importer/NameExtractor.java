/*
 * Returns the placemark name as text for FieldExtractor to match.
 */
package app.kml.importer;

public class NameExtractor extends FieldExtractor {

	@Override
    public String extractValue(PlacemarkContext context) { return context.getName(); }
}
