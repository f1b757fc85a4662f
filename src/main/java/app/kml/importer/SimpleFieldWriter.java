/*
 * Writes one KML SimpleField element declaring a schema field by name and type. The type is the
 * FieldType constant in lowercase, so DOUBLE becomes "double".
 */
package app.kml.importer;

import java.io.IOException;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

class SimpleFieldWriter {

    private final String type, name;

    public SimpleFieldWriter(FieldType type, String name) {
        // Locale.ENGLISH keeps the result independent of the device locale; under a Turkish locale
        // "INT" would lowercase with a dotless i.
        this.type = type.name().toLowerCase(Locale.ENGLISH);
        this.name = name;
    }

    public void writeTo(XmlSerializer ser) throws IOException {
        ser.startTag("http://www.opengis.net/kml/2.2", "SimpleField");
        ser.attribute("", "type", type);
        ser.attribute("", "name", name);
        ser.endTag("http://www.opengis.net/kml/2.2", "SimpleField");
    }
}
