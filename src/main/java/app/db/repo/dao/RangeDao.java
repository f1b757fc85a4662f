/*
 * Project store: date arrays per id, project settings held as Records, and create, read, update
 * and delete of Project2 items. Settings can be read as a whole Records set or one typed key at a
 * time.
 */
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
     * Returns a Date array that may be null.
     */
    @Nullable
    Date[] getRange(int id);

    @Nullable
    Date[] getDates(int id);

    /**
     * Non-null, so a project with no settings still yields a Records object.
     */
    @NonNull
    Records getProjectSettings(final int projectId);

    void putRecords(int projectId, @NonNull Records records);

    /**
     * Generic and nullable: the caller picks the result type, and a missing key yields null.
     */
    @Nullable
    <X> X getProjectSetting(int projectId, @NonNull String key);

    void updateProject(@NonNull Project2<DT> project);

    @Nullable
    Project2<DT> getProject(int projectId);

    @NonNull
    List<? extends Project2<DT>> getAllProjects();

    @Nullable
    Project2<DT> findProjectByName(@NonNull String name);

    @Nullable
    Project2<DT> findProjectByZSNetId(int zsNetId);

    void deleteProject(int projectId);

    /**
     * Both name and operating type are required, and the result is non-null.
     */
    @NonNull
    Project2<DT> createProject(@NonNull String name, @NonNull OperatingType type);
}
