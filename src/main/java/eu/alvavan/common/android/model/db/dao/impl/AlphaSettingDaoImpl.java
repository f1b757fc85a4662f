/*
 * Key-value settings of one alpha, stored one row per property and addressed by the owner's
 * alpha_id.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.AlphaSetting;

import java.util.List;

/**
 * DAO of {@link AlphaSetting} rows with the finders its callers use.
 */
public class AlphaSettingDaoImpl extends RuntimeDaoSupport<AlphaSetting> {

    public AlphaSettingDaoImpl(Dao<AlphaSetting, Integer> dao) {
        super(dao);
    }

    public List<AlphaSetting> findSettings(int ownerId) {
        return list(null, true, w -> w.eq("alpha_id", ownerId));
    }

    public AlphaSetting findSetting(int ownerId, String key) {
        // A key is matched within one owner only.
        return first(null, true, w -> w.eq("alpha_id", ownerId), w -> w.eq("property", key));
    }

    public int deleteSettings(int ownerId, List<String> keys) {
        // Skips the delete for an empty key list and returns 0, without running a query with an
        // empty IN list.
        if (keys.isEmpty()) {
            return 0;
        }
        return deleteWhere(w -> w.eq("alpha_id", ownerId), w -> w.in("property", keys));
    }
}
