/*
 * Returns the placemark's folder as text for FieldExtractor to match.
 */
package app.kml.importer;

public class FolderExtractor extends FieldExtractor {

	@Override
	protected String extractValue(PlacemarkContext context) { return context.getFolder(); }
}
