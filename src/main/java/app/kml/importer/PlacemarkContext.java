/*
 * Bundles one placemark's folder, name and description with its flat and sectioned data maps, as
 * input for the extractors. Equality and hashCode cover all five fields and handle nulls. The maps
 * are stored by reference, so changing them afterwards changes equality and hash too.
 */
package app.kml.importer;

import androidx.annotation.Nullable;

import java.util.Map;

public class PlacemarkContext {
    private String folder, name, description;
    /**
     * Flat key-to-value map read by SimpleDataExtractor; it may be null.
     */
    private Map<String, String> simpleData;
    /**
     * Section name mapped to its key-to-value pairs, read by NestedDataExtractor.
     */
    private Map<String, Map<String, String>> extendedData;

    public PlacemarkContext(String folder, String name, String description, Map<String, String> simpleData, Map<String, Map<String, String>> extendedData) {
        this.folder = folder;
        this.name = name;
        this.description = description;
        this.simpleData = simpleData;
        this.extendedData = extendedData;
    }

    public String getDescription() {
        return description;
    }

    public Map<String, Map<String, String>> getExtendedData() {
        return extendedData;
    }

    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    @Nullable
    public Map<String, String> getSimpleData() { return simpleData; }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, so a subclass instance never equals a PlacemarkContext.
        if (PlacemarkContext.class != obj.getClass()) return false;
        PlacemarkContext other = (PlacemarkContext) obj;
        if (description == null) {
            if (other.description != null) return false;
        } else if (!description.equals(other.description))
            return false;
        if (simpleData == null) {
            if (other.simpleData != null) return false;
        } else if (!simpleData.equals(other.simpleData))
            return false;
        if (extendedData == null) {
            if (other.extendedData != null) return false;
        } else if (!extendedData.equals(other.extendedData))
            return false;
        if (folder == null) {
            if (other.folder != null) return false;
        } else if (!folder.equals(other.folder))
            return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        // Each field folds in as 31*result plus its hash, with 0 for a null field. If all five are
        // null this gives 1, 31, 961, 29791, 923521 and finally 28629151.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((simpleData == null) ? 0 : simpleData.hashCode());
        result = prime * result + ((extendedData == null) ? 0 : extendedData.hashCode());
        result = prime * result + ((folder == null) ? 0 : folder.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // simpleData is left out of the text.
        return "PlacemarkContext [folder=" + folder + ", name=" + name + ", description=" + description + ", extendedData=" + extendedData + "]";
    }

}
