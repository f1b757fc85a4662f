/*
 * Thin finders over the alpha device table, built from RuntimeDaoSupport's list and first with
 * lambda filter clauses.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.common.android.model.db.AlphaDeployment;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO of {@link Alpha} rows with the finders its callers use.
 */
public class AlphaDaoImpl extends RuntimeDaoSupport<Alpha> {

    public AlphaDaoImpl(Dao<Alpha, Integer> dao) {
        super(dao);
    }

    public Alpha findAlphaForSerialNo(int serialNo) {
        // No order column is given, so if several alphas share a serial the query does not fix
        // which one is returned.
        return first(null, true, w -> w.eq("serialNo", serialNo));
    }

    /** The serial numbers of the devices of the given deployments. */
    public List<Integer> findAlphaSerialNosForDeploymentIds(List<Integer> deploymentIds) {
        List<Integer> serialNos = new ArrayList<>();
        // A sub-query selects the alpha_id of each given deployment and the outer query loads
        // those alphas, so a device shared by several deployments gives its serial once, in
        // database order rather than input order.
        for (Alpha device : list(null, true, w -> w.in("id", dao(AlphaDeployment.class).queryBuilder().selectColumns("alpha_id").where().in("id", deploymentIds).queryBuilder()))) {
            serialNos.add(device.getSerialNo());
        }
        return serialNos;
    }
}
