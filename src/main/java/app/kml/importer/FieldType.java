/*
 * Value types for KML schema fields. SimpleFieldWriter writes the lowercase name as the type.
 */
package app.kml.importer;

public enum FieldType {
    STRING, INT, UINT, SHORT, USHORT, FLOAT, DOUBLE, BOOL;
}
