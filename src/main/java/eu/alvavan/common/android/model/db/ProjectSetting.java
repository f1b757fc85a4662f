/*
 * Stores one named setting of a project as a text value plus the name of the value's class.
 * setValue formats the object with Values.format2 and records its runtime class; getValue loads
 * that class by name and parses the text back with Values.parse2.
 */
package eu.alvavan.common.android.model.db;

import app.model.convert.Values;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class ProjectSetting {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * Settings are deleted together with their project.
     */
    @DatabaseField(columnDefinition = "integer references project(id) on delete cascade", foreign = true, canBeNull = false)
    private Project project;
    /**
     * The index on property is not unique, so several rows may share a property name.
     */
    @DatabaseField(indexName = "idx_project_setting_property", canBeNull = false)
    private String property;
    @DatabaseField(canBeNull = false)
    private String value;
    @DatabaseField(canBeNull = false)
    private String className;

    public ProjectSetting() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getSerializedValue() {
        return value;
    }

    public void setSerializedValue(String value) {
        this.value = value;
    }

    public <X extends Object> X getValue() {
        // X is chosen by the caller and not checked against the stored class.
        return Values.parse2(getSerializedValue(), getValueClass());
    }

    public <X extends Object> void setValue(X value) {
        setSerializedValue(Values.format2(value));
        // The runtime class is recorded, so a value passed as Object still parses back as its real
        // type; a null value throws NullPointerException here.
        setValueClass(value.getClass());
    }

    public Class<?> getValueClass() {
        try {
            // If the stored class is no longer found, the checked exception is rethrown unchecked,
            // so getValue fails too.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public void setValueClass(Class<?> valueClass) {
        this.className = valueClass.getName();
    }

    public <X extends Object> ProjectSetting(Project project, String property, X value){
        setProperty(property);
        setValue(value);
        setProject(project);
    }

    /**
     * Takes an already serialized value and its class, skipping the format step.
     */
    public ProjectSetting(Project project, String property, String value, Class<?> valueClass){
        setProperty(property);
        setSerializedValue(value);
        setValueClass(valueClass);
        setProject(project);
    }

    @Override
    public String toString() {
        return getProperty() + ": " + getSerializedValue();
    }

}
