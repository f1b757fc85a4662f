/*
 * Looks up device sets by their name.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.DeviceSet;

/**
 * DAO of {@link DeviceSet} rows with the finders its callers use.
 */
public class DeviceSetDaoImpl extends RuntimeDaoSupport<DeviceSet> {

    public DeviceSetDaoImpl(Dao<DeviceSet, Integer> dao) {
        super(dao);
    }

    public DeviceSet findDeviceSetForName(String name) {
        // If several sets share a name, the query does not fix which one is returned.
        return first(null, true, w -> w.eq("name", name));
    }
}
