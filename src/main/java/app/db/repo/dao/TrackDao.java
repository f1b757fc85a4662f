package app.db.repo.dao;

import androidx.annotation.Nullable;

import measurement.repeater.RepeaterDeployment2;

import java.util.List;

public interface TrackDao<DD extends RepeaterDeployment2<DT, TI>, DA, DT, TI> extends EntityDao<DD, DA, DT> {

    /**
     * May return null rather than an empty list.
     */
    @Nullable
    List<? extends RepeaterDeployment2<DT, ?>> getSeries(int id);


}
