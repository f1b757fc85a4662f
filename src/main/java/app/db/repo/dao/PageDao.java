/*
 * Declares no operations; the base Database's pageDao throws unless a subclass overrides it.
 */
package app.db.repo.dao;

public interface PageDao<DT> {
}
