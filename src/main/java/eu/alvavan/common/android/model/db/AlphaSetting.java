/*
 * Stores one named setting of an Alpha device as text plus the name of its Java class, so getValue
 * can turn it back into a typed object. A setting is built either from an already-serialised
 * string and class, or from a typed value that Values.format2 serialises and whose runtime class
 * is recorded. Rows are removed when their Alpha is deleted.
 */
package eu.alvavan.common.android.model.db;

import app.model.convert.Values;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class AlphaSetting {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false, unique = false, columnDefinition = "integer references alpha(id) on delete cascade", foreign = true)
    private Alpha alpha;

    /**
     * Not unique, so the same property can appear more than once for a device; the index only
     * speeds lookups by name.
     */
    @DatabaseField(canBeNull = false, unique = false, indexName = "idx_project_setting_property")
    private String property;

    @DatabaseField(canBeNull = false)
    private String value;

    @DatabaseField(canBeNull = false)
    private String className;


    public AlphaSetting() {

    }
    public AlphaSetting(Alpha alpha, String property, String value, Class<?> valClass) {

        setProperty(property);
        setSerializedValue(value);
        setValueClass(valClass);
        setAlpha(alpha);
    }

    public Alpha getAlpha() {
        return this.alpha;
    }

    public int getId() {
        return id;
    }

    public String getProperty() {
        return this.property;
    }

    public String getSerializedValue() {
        return this.value;
    }

    public <X> X getValue() {

        // The result type X is unchecked: whatever Values.parse2 returns for the stored class is
        // handed to the caller's expected type.
        return Values.parse2(getSerializedValue(), this.getValueClass());
    }

    public Class<?> getValueClass() {

        // The class is resolved from its name on every call; a name that no longer resolves is
        // wrapped in a RuntimeException.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setAlpha(Alpha alpha) {
        this.alpha = alpha;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setSerializedValue(String serizalized_value) {
        this.value = serizalized_value;
    }

    public <X> void setValue(X object) {

        this.setSerializedValue(Values.format2(object));
        // getClass() throws NullPointerException for a null value, so null cannot be stored
        // through this path.
        this.setValueClass(object.getClass());
    }

    public void setValueClass(Class<?> valueClass) {

        // getName() gives the binary name, e.g. java.lang.Integer, which is the form Class.forName
        // accepts back in getValueClass.
        this.className = valueClass.getName();
    }

    @Override
    public String toString() {
        return this.getProperty() + ": " + this.getSerializedValue();
    }

    public <X> AlphaSetting(Alpha alpha, String property, X value) {

        setProperty(property);
        setValue(value);
        setAlpha(alpha);
    }
}
