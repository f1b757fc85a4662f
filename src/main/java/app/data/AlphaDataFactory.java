/*
 * Provides a database for any name or id, returning a new AlphaDataStore on every call whatever
 * the argument.
 */
package app.data;

import app.db.repo.Database;
import app.db.repo.DatabaseProvider;

public class AlphaDataFactory implements DatabaseProvider {
    @Override
    public Database<?, ?, ?> byName(String name) {
        return new AlphaDataStore();
    }

    @Override
    public Database<?, ?, ?> byId(int id) {
        return new AlphaDataStore();
    }
}
