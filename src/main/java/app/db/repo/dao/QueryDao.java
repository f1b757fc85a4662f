package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.filter.Filter2;
import app.sensor.deployment.device.node.geometry.SignalPair;

import java.util.List;

/**
 * Pair and filter lookups per project. List results are annotated non-null and the single lookup
 * nullable.
 */
public interface QueryDao<DA, DT> {

    @Nullable
    SignalPair<DT> findPair(final int id);

    @NonNull
    List<? extends SignalPair<DT>> findPairs(int projectId, DA from);

    @NonNull
    List<? extends SignalPair<DT>> findPairsBetween(int projectId, DA from, DA until);

    @NonNull
    List<? extends SignalPair<DT>> findPairsByValue(int projectId, DT value);

    @NonNull
    List<? extends SignalPair<DT>> findPairsWith(int projectId, final DT id);

    @NonNull
    List<? extends SignalPair<DT>> findPairsByKey(int projectId, DA key);

    /**
     * fromDate is required here, unlike the unannotated DA bounds of the pair queries.
     */
    @NonNull
    List<? extends Filter2<DT>> findFilters(int projectId, int filterIndex, @NonNull DA fromDate);

    @NonNull
    List<? extends SignalPair<DT>> findPairsInRange(int projectId, DA from, DA until);
}
