/*
 * Key-value entry that keeps its value as a string together with the runtime class needed to parse
 * it back, plus a change state. Records creates and mutates these directly through package-private
 * access.
 */
package app.model.store;

import app.model.convert.Values;

import java.io.Serializable;

public class Record implements Serializable {

    /**
     * Package-private so Records can set state and read the fields directly.
     */
    Class<?> valueType;
    String key;
    String value;
    State state;

    <X> Record(final String key, final X value) {
        this.key = key;
        this.value = Values.format2(value);
        this.valueType = value.getClass();
    }

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public State getState() {
        return this.state;
    }

    public <X> X getTypedValue() {
        // Parses the stored string on every call, so each call can return a new object.
        return Values.parse2(this.value, this.valueType);
    }

    public Class<?> getValueType() {
        return this.valueType;
    }

    /**
     * Keeps the value string and state exactly as given, without formatting.
     */
    Record(final String key, final String value, final Class<?> valueType, final State state) {
        this.key = key;
        this.value = value;
        this.valueType = valueType;
        this.state = state;
    }

    public enum State {CLEAN, NEW, DIRTY, DELETED}

}
