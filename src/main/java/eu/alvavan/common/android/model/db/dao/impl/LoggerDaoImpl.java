/*
 * Thin finders over the logger device table, built from RuntimeDaoSupport's list and first.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO of {@link Logger} rows with the finders its callers use.
 */
public class LoggerDaoImpl extends RuntimeDaoSupport<Logger> {

    public LoggerDaoImpl(Dao<Logger, Integer> dao) {
        super(dao);
    }

    public Logger findLoggerForSerialNo(int serialNo) {
        // No order column is given, so if several loggers share a serial the query does not fix
        // which one comes back.
        return first(null, true, w -> w.eq("serialNo", serialNo));
    }

    /** The serial numbers of the devices of the given deployments. */
    public List<Integer> findLoggerSerialNosForDeploymentIds(List<Integer> deploymentIds) {
        List<Integer> serialNos = new ArrayList<>();
        // The sub-query takes the logger_id of each listed deployment, so a logger used by several
        // of them gives its serial once, in database order.
        for (Logger device : list(null, true, w -> w.in("id", dao(LoggerDeployment.class).queryBuilder().selectColumns("logger_id").where().in("id", deploymentIds).queryBuilder()))) {
            serialNos.add(device.getSerialNo());
        }
        return serialNos;
    }
}
