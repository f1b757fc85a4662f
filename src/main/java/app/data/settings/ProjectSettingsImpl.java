/*
 * Converts each stored project setting into a CLEAN record holding its property key, serialized
 * value and value class, for Batch to assemble.
 */
package app.data.settings;

import app.model.store.Batch;
import app.model.store.Record;
import eu.alvavan.common.android.model.db.ProjectSetting;

public class ProjectSettingsImpl extends Batch<ProjectSetting> {
    @Override
    protected Record toRecord(ProjectSetting entity) {
        return createRecord(entity.getProperty(), entity.getSerializedValue(), entity
                .getValueClass(), Record.State.CLEAN);
    }
}
