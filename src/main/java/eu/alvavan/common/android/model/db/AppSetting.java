/*
 * Holds one application-wide setting as a property name, a text value and the value's class name,
 * with no device link. Typed values go out through Values.format2 and come back through
 * Values.parse2, using the class resolved from the stored name. Building and reading a setting
 * work the same way as for AlphaSetting.
 */
package eu.alvavan.common.android.model.db;

import app.model.convert.Values;

import com.j256.ormlite.field.DatabaseField;

public class AppSetting {

    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Indexed but not unique; callers decide which row wins if a property is stored twice.
     */
    @DatabaseField(canBeNull = false, indexName = "idx_app_setting_property")
    private String property;
    @DatabaseField(canBeNull = false)
    private String value;
    @DatabaseField(canBeNull = false)
    private String className;


    public AppSetting() {}

    public AppSetting(String property, String value, Class<?> valClass) {

        setProperty(property);
        setSerializedValue(value);
        setValueClass(valClass);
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

        // The generic return type is not checked against the stored class.
        return Values.parse2(getSerializedValue(), this.getValueClass());
    }

    public Class<?> getValueClass() {

        try {
            // A stored class name that fails to resolve ends up as a RuntimeException for both
            // getValueClass and getValue.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public void setSerializedValue(String value) {
        this.value = value;
    }

    public <X> void setValue(X value) {

        this.setSerializedValue(Values.format2(value));
        // A null value fails here with NullPointerException, since its class cannot be recorded.
        this.setValueClass(value.getClass());
    }

    public void setValueClass(Class<?> valueClass) {

        this.className = valueClass.getName();
    }

    @Override
    public String toString() {
        return this.getProperty() + ": " + this.getSerializedValue();
    }

    public <X> AppSetting(String property, X value) {

        setProperty(property);
        setValue(value);
    }
}
