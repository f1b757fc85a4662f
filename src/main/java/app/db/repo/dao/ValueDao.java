package app.db.repo.dao;

import androidx.annotation.NonNull;

public interface ValueDao<DT, TI> extends CrudDao<app.sensor.deployment.device.node.NodeDevice<DT, TI>, DT> {

    /**
     * Annotated non-null for any key; setValue stores int values only.
     */
    @NonNull
    app.sensor.deployment.device.Entity findValue(final String key);

    void setValue(final String key, final int value);

}
