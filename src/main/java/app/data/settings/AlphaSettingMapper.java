/*
 * Converts each stored alpha setting into a CLEAN record holding its property key, serialized
 * value and value class, for Batch to assemble.
 */
package app.data.settings;

import app.model.store.Batch;
import app.model.store.Record;
import eu.alvavan.common.android.model.db.AlphaSetting;

public class AlphaSettingMapper extends Batch<AlphaSetting> {
    @Override
    protected Record toRecord(AlphaSetting entity) {
        return createRecord(entity.getProperty(), entity.getSerializedValue(), entity
                .getValueClass(), Record.State.CLEAN);
    }
}
