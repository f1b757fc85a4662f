/*
 * Reads and deletes a project's key-value settings, matching the owner id against project_id and
 * the keys against property.
 */
package eu.alvavan.common.android.model.db.dao.impl;

import com.j256.ormlite.dao.Dao;

import eu.alvavan.common.android.model.db.ProjectSetting;

import java.util.List;

/**
 * DAO of {@link ProjectSetting} rows with the finders its callers use.
 */
public class ProjectSettingDaoImpl extends RuntimeDaoSupport<ProjectSetting> {

    public ProjectSettingDaoImpl(Dao<ProjectSetting, Integer> dao) {
        super(dao);
    }

    public List<ProjectSetting> findSettings(int ownerId) {
        // All settings of the owner in no set order; an empty list when it has none.
        return list(null, true, w -> w.eq("project_id", ownerId));
    }

    public ProjectSetting findSetting(int ownerId, String key) {
        return first(null, true, w -> w.eq("project_id", ownerId), w -> w.eq("property", key));
    }

    public int deleteSettings(int ownerId, List<String> keys) {
        // An empty key list returns 0 at once, so no delete with an empty IN list is ever built.
        if (keys.isEmpty()) {
            return 0;
        }
        // Removes only the listed properties of that project and returns the number of rows
        // removed.
        return deleteWhere(w -> w.eq("project_id", ownerId), w -> w.in("property", keys));
    }
}
