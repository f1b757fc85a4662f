/*
 * Declares no operations; Database exposes it through getColumnDao.
 */
package app.db.repo.dao;

public interface ColumnDao<DA> {

}
