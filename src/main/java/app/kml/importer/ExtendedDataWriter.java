/*
 * Writes a KML ExtendedData element holding one SchemaData element that points at a named schema.
 * The SimpleData entries inside it follow the order of addEntry calls.
 */
package app.kml.importer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

class ExtendedDataWriter {
    private List<SimpleDataWriter> entries;
    private String schemaName;

    ExtendedDataWriter(String schemaName) {
        entries = new ArrayList<>();
        this.schemaName = schemaName;

    }

    void addEntry(SimpleDataWriter writer) {
        entries.add(writer);
    }

    void writeTo(XmlSerializer ser) throws IOException {
        ser.startTag("http://www.opengis.net/kml/2.2", "ExtendedData");
        ser.startTag("http://www.opengis.net/kml/2.2", "SchemaData");
        // The schema is referenced as a fragment, so the name "pipes" becomes "#pipes".
        ser.attribute("", "schemaUrl", "#" + schemaName);
        for (SimpleDataWriter entry : entries) {
            entry.writeTo(ser);
        }
        ser.endTag("http://www.opengis.net/kml/2.2", "SchemaData");
        ser.endTag("http://www.opengis.net/kml/2.2", "ExtendedData");
    }

}
