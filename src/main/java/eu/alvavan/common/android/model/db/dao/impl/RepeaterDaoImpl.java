/*
 * Finds repeaters by serial number and maps a set of deployment ids to the serial numbers of their
 * repeaters.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Repeater;
import eu.alvavan.common.android.model.db.RepeaterDeployment;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO of {@link Repeater} rows with the finders its callers use.
 */
public class RepeaterDaoImpl extends RuntimeDaoSupport<Repeater> {

    public RepeaterDaoImpl(Dao<Repeater, Integer> dao) {
        super(dao);
    }

    public Repeater findRepeaterForSerialNo(int serialNo) {
        return first(null, true, w -> w.eq("serialNo", serialNo));
    }

    /** The serial numbers of the devices of the given deployments. */
    public List<Integer> findRepeaterSerialNosForDeploymentIds(List<Integer> deploymentIds) {
        List<Integer> serialNos = new ArrayList<>();
        // The repeater ids come from a sub-query that selects repeater_id from the deployments
        // with the given ids. The IN test runs over the repeater table, so a repeater used by
        // several of those deployments appears only once. Nothing is sorted, so the order of the
        // result is unspecified.
        for (Repeater device : list(null, true, w -> w.in("id", dao(RepeaterDeployment.class).queryBuilder().selectColumns("repeater_id").where().in("id", deploymentIds).queryBuilder()))) {
            serialNos.add(device.getSerialNo());
        }
        return serialNos;
    }
}
