/*
 * Writes one KML SimpleData element, with the name as an attribute and the value as text, as an
 * entry inside ExtendedDataWriter's SchemaData.
 */
package app.kml.importer;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

class SimpleDataWriter {
    private String name, value;

    SimpleDataWriter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    void writeTo(XmlSerializer ser) throws IOException {
        ser.startTag("http://www.opengis.net/kml/2.2", "SimpleData");
        ser.attribute("", "name", name);
        ser.text(value);
        ser.endTag("http://www.opengis.net/kml/2.2", "SimpleData");
    }
}
