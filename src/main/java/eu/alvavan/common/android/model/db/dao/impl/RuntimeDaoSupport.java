/*
 * Gives the DAOs a small query language. Each finder passes Clause lambdas that add one condition
 * to an ORMLite Where, and select, list, first, count and deleteWhere apply them in order and AND
 * them together. Every database call goes through sql, which turns SQLException into
 * RuntimeException, so the finders match the unchecked style of RuntimeExceptionDao. Helpers for
 * other tables create their DAOs on the same connection source and return id sub-queries for use
 * in IN clauses.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import datetime.DateFormats;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Base of the DAOs whose finders, like {@link RuntimeExceptionDao}'s own methods, throw an
 * unchecked exception where ORMLite throws {@link SQLException}.
 */
abstract class RuntimeDaoSupport<T> extends RuntimeExceptionDao<T, Integer> {

    /**
     * A database step that may throw SQLException, so it can be written as a lambda and passed to
     * sql.
     */
    interface SqlCall<R> {
        R call() throws SQLException;
    }

    RuntimeDaoSupport(Dao<T, Integer> dao) {
        super(dao);
    }

    /**
     * The SQLException is kept as the cause of the RuntimeException, so the original database
     * error stays visible in the stack trace.
     */
    static <R> R sql(SqlCall<R> call) {
        try {
            return call.call();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /** The DAO of another table on the same connection. */
    <E> Dao<E, Integer> dao(Class<E> clazz) {
        // DaoManager caches DAOs by connection source and class, so repeated calls reuse one
        // instance instead of building a new one.
        return sql(() -> DaoManager.createDao(getConnectionSource(), clazz));
    }

    /** One condition of a query; several are joined with AND. */
    interface Clause<T> {
        /**
         * A clause must leave exactly one condition on the Where, because select and deleteWhere
         * combine the last clauses.length conditions; several tests inside one clause must be
         * joined there with and() or or().
         */
        void add(Where<T, Integer> where) throws SQLException;
    }

    @SafeVarargs
    final QueryBuilder<T, Integer> select(String orderColumn, boolean ascending, Clause<T>... clauses) {
        return sql(() -> {
            QueryBuilder<T, Integer> qb = queryBuilder();
            // A null order column leaves the row order to the database.
            if (orderColumn != null) {
                qb.orderBy(orderColumn, ascending);
            }
            if (clauses.length > 0) {
                Where<T, Integer> where = qb.where();
                for (Clause<T> clause : clauses) {
                    clause.add(where);
                }
                // With one clause there is nothing to combine. With three, and(3) folds the last
                // three conditions into a single AND.
                if (clauses.length > 1) {
                    where.and(clauses.length);
                }
            }
            return qb;
        });
    }

    @SafeVarargs
    final List<T> list(String orderColumn, boolean ascending, Clause<T>... clauses) {
        return sql(() -> select(orderColumn, ascending, clauses).query());
    }

    @SafeVarargs
    final T first(String orderColumn, boolean ascending, Clause<T>... clauses) {
        // queryForFirst returns null when no row matches, which is the null the single-row finders
        // pass on.
        return sql(() -> select(orderColumn, ascending, clauses).queryForFirst());
    }

    @SafeVarargs
    final long count(Clause<T>... clauses) {
        // Ordering is skipped because it does not change a count.
        return sql(() -> select(null, true, clauses).countOf());
    }

    @SafeVarargs
    final int deleteWhere(Clause<T>... clauses) {
        // Builds the same ANDed condition as select, but on a delete builder, and returns the
        // number of rows removed.
        return sql(() -> {
            DeleteBuilder<T, Integer> db = deleteBuilder();
            Where<T, Integer> where = db.where();
            for (Clause<T> clause : clauses) {
                clause.add(where);
            }
            if (clauses.length > 1) {
                where.and(clauses.length);
            }
            return db.delete();
        });
    }

    /** The ids of the rows of another table that match a column value. */
    <E> QueryBuilder<E, Integer> idsWhere(Class<E> clazz, String column, Object value) {
        return sql(() -> {
            // Selecting only the id column lets the builder serve as the sub-query of an in() on a
            // foreign key column.
            QueryBuilder<E, Integer> qb = dao(clazz).queryBuilder().selectColumns("id");
            qb.where().eq(column, value);
            return qb;
        });
    }

    /** The ids of the rows of another table whose column is one of the given sub-query's ids. */
    <E> QueryBuilder<E, Integer> idsWhereIn(Class<E> clazz, String column, QueryBuilder<?, ?> ids) {
        return sql(() -> {
            QueryBuilder<E, Integer> qb = dao(clazz).queryBuilder().selectColumns("id");
            qb.where().in(column, ids);
            return qb;
        });
    }

    /** Midnight that starts the day of the given date. */
    static Date dayStart(Date date) {
        return DateFormats.truncate(date);
    }

    /** Midnight that ends the day of the given date. */
    static Date nextDayStart(Date date) {
        // For 7 March 15:30 this yields 8 March 00:00, the exclusive end of onDay's window.
        return DateFormats.addDays(DateFormats.truncate(date), 1);
    }
}
