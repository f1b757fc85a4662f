/*
 * Returns the placemark description as field text, or null when it is absent or longer than 100
 * characters.
 */
package app.kml.importer;

public class DescriptionExtractor extends FieldExtractor {

	@Override
	public String extractValue(PlacemarkContext context) {
	    String desc = context.getDescription();
	    if(desc == null || desc.length() > 100) return null;
	    return desc;
    }
}
