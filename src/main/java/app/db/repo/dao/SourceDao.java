/*
 * Area store: find an area by id, by name within a project or by project and id, list a project's
 * areas, and create, update or delete areas.
 */
package app.db.repo.dao;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.sensor.deployment.Area2;

import java.util.List;

public interface SourceDao {

    @Nullable
    Area2 findArea(final int areaId);

    @Nullable
    Area2 findAreaForProjectAndName(final int projectId, @NonNull final String name);

    @Nullable
    Area2 findAreaForProjectAndId(final int projectId, final int areaId);

    @NonNull
    List<? extends Area2> findAreasForProject(final int projectId);

    /**
     * Non-null: creation needs a project id and a name.
     */
    @NonNull
    Area2 createArea(final int projectId, @NonNull final String name);

    void updateArea(@NonNull Area2 area);

    void deleteArea(final int areaId);
}
