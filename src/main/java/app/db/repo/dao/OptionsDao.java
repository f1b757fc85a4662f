/*
 * Declares no operations; the base Database's optionsDao throws unless a subclass overrides it.
 */
package app.db.repo.dao;

public interface OptionsDao<DT> {
}
