/*
 * Map from key to Record that tracks each entry's change state. put sets NEW or DIRTY, markDeleted
 * sets DELETED and leaves the entry in place, and add stores a record with whatever state it
 * already has. Iteration and toList cover every record, deleted ones included.
 */
package app.model.store;

import app.model.convert.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Records implements Serializable, Iterable<Record> {

    /**
     * HashMap, so iteration order is unspecified.
     */
    Map<String, Record> records = new HashMap<>();

    /**
     * Returns null both for a missing key and for a record whose value is null.
     */
    public <X> X getTypedValue(final String key) {
        final Record record = this.records.get(key);
        if (record != null) {
            final String value = record.value;
            if (value != null) {
                return Values.parse2(value, record.valueType);
            }
        }
        return null;
    }

    public Record getRecord(final String key) {
        return this.records.get(key);
    }

    public List<Record> toList() {
        final List<Record> list = new ArrayList<>();
        for (final Record record : this) {
            list.add(record);
        }
        return list;
    }

    /**
     * The record stays in the map and is still iterated; a missing key is ignored.
     */
    public void markDeleted(final String key) {
        final Record record = this.records.get(key);
        if (record != null) {
            record.state = Record.State.DELETED;
        }
    }

    public <X> void put(final String key, final X value) {
        final Record record = new Record(key, value);
        // Any existing key gives DIRTY, even if that record was NEW or DELETED; for example
        // put("a", 1) then put("a", 2) leaves "a" DIRTY.
        record.state = this.records.containsKey(key) ? Record.State.DIRTY : Record.State.NEW;
        this.records.put(key, record);
    }

    /**
     * Overwrites any record with the same key and keeps the incoming record's state; Batch.build
     * uses this.
     */
    void add(final Record record) {
        this.records.put(record.key, record);
    }

    @Override
    public Iterator<Record> iterator() {
        // Iterates the live map values, so changing the map during iteration is not supported.
        return this.records.values().iterator();
    }
}
