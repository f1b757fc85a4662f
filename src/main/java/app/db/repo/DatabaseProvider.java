/*
 * Resolves a store by time-zone id or by integer id for Database's static factories.
 */
package app.db.repo;

public interface DatabaseProvider {

    Database<?, ?, ?> byName(final String timeZoneId);

    Database<?, ?, ?> byId(final int id);

}
