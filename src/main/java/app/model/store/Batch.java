/*
 * Collects items and, when build is called, turns each one into a Record through the subclass's
 * toRecord.
 */
package app.model.store;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class Batch<T> {

    /**
     * Grows with each addAll and is never cleared, so every build includes all items added so far.
     */
    private List<T> items = new ArrayList<>();

    /**
     * Records are keyed by record key, so when two items map to the same key the later one
     * overwrites the earlier one.
     */
    public Records build() {
        final Records records = new Records();
        for (final T item : items) {
            records.add(this.toRecord(item));
        }
        return records;
    }

    /**
     * Lets subclasses in other packages use Record's package-private four-argument constructor,
     * keeping the string value and state as given.
     */
    protected Record createRecord(final String key, final String value, final Class<?> valueType, final Record.State state) {
        return new Record(key, value, valueType, state);
    }

    /**
     * Returns this for chaining; repeated calls add to the same list.
     */
    public Batch<T> addAll(final Collection<T> collection) {
        this.items.addAll(collection);
        return this;
    }

    protected abstract Record toRecord(final T item);

}
