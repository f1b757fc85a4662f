package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.Area2;

import java.util.List;

public interface SourceDao {

    /**
     * getArea is annotated non-null, while findArea may return null. Use findArea when the name
     * may not exist.
     */
    @NonNull
    Area2 getArea(final int projectId, @NonNull final String name);

    @Nullable
    Area2 findArea(final int projectId, @NonNull final String name);

    void deleteForProject(final int projectId);

    @NonNull
    List<? extends Area2> getAreas(final int projectId);

    @Nullable
    Area2 findAreaById(final int id);

    /**
     * May return null, so check the result before use.
     */
    @Nullable
    Area2 getAreaByIndex(final int projectId, final int index);

    void saveArea(@NonNull Area2 area);

}
