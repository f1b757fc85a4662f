package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.store.Records;
import app.operating.OperatingType;
import app.sensor.deployment.Project2;

import java.util.Date;
import java.util.List;

public interface RangeDao<DT> {

    /**
     * getRange and getDates may return null; check before indexing the array.
     */
    @Nullable
    Date[] getRange(int id);

    @Nullable
    Date[] getDates(int id);

    @NonNull
    Records getRecords(final int id);

    void saveProject(@NonNull Project2<DT> project);

    @Nullable
    Project2<DT> findProject(int id);

    @NonNull
    List<? extends Project2<DT>> getProjects();

    /**
     * No nullability annotation, unlike findProject.
     */
    Project2<DT> findProjectByName(@NonNull String id);

    void deleteProject(int id);

    @NonNull
    Project2<DT> createProject(@NonNull String id, @NonNull OperatingType type);

    void putRecords(int id, @NonNull Records records);

    /**
     * May return null for the key.
     */
    @Nullable
    <X> X getValue(int id, @NonNull String key);

}
