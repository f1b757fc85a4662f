package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Measurement2;

import java.util.List;
import java.util.Map;

/**
 * Per-project models. Lists and maps are non-null and single lookups nullable; indexOf returns a
 * primitive int.
 */
public interface ModelDao<M extends Measurement2<DT>, DA, DT> {

    @Nullable
    M findModel(int projectId);

    @Nullable
    M findModelBetween(int projectId, DT from, DT until);

    /**
     * The Between lookups take DT bounds and the InRange lookups take DA bounds; both bounds are
     * required.
     */
    @NonNull
    List<? extends M> getModelsBetween(int projectId, @NonNull DT from, @NonNull DT until);

    @NonNull
    List<? extends M> getModelsInRange(int projectId, @NonNull DA from, @NonNull DA until);

    @Nullable
    M getLatestModel(int projectId);

    int indexOf(@NonNull M item);

    @Nullable
    M findModelByKey(int projectId, DA key);

    @NonNull
    Map<Integer, ? extends M> getModelMap(int projectId, DA key);

    M forProject(@NonNull final Project2<?> project);


}
