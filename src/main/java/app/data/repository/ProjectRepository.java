/*
 * Implements RangeDao<Date> by fetching the needed DAO from SelectionManager's database manager on
 * every call, so the repository holds no state and its methods can be called in any order. It
 * covers creating, loading, updating and deleting projects, and finding them by name or by
 * findProjectByZSNetId. It also reads and writes per-project key/value settings as a Records
 * batch, and reports the earliest and latest measurement dates for a project or an area.
 */
package app.data.repository;

import androidx.annotation.NonNull;

import app.data.settings.ProjectSettingsImpl;
import app.db.repo.dao.RangeDao;
import app.model.store.Batch;
import app.model.store.Record;
import app.model.store.Records;
import app.operating.OperatingType;
import app.selection.SelectionManager;
import app.sensor.deployment.Project2;

import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.ProjectSetting;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectRepository implements RangeDao<Date> {

    @Override
    public <X> X getProjectSetting(int projectId, @NonNull String key) {
        ProjectSetting result = SelectionManager.getDatabaseManager().getDb().getProjectSettingDao().findSetting(projectId, key);
        return result == null ? null : result.getValue();
    }

    @Override
    public void putRecords(int projectId, @NonNull app.model.store.Records records) {
        // The project entity is loaded once and attached as the owner of every setting created
        // below.
        Project entry = SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
        List<app.model.store.Record> list = records.toList();
        List<String> deletes = new ArrayList<>();
        for (app.model.store.Record entry1 : list) {
            if (entry1.getState() == app.model.store.Record.State.CLEAN) {
            } else {
                deletes.add(entry1.getKey());
            }
        }
        // The deletes must run before the inserts; in the other order, the rows just created for
        // NEW or DIRTY keys would be removed again.
        SelectionManager.getDatabaseManager().getDb().getProjectSettingDao().deleteSettings(projectId, deletes);
        for (app.model.store.Record entry1 : list) {
            if (entry1.getState() != app.model.store.Record.State.NEW && entry1.getState() != app.model.store.Record.State.DIRTY) {
            } else {
                ProjectSetting setting = new ProjectSetting();
                setting.setProject(entry);
                setting.setProperty(entry1.getKey());
                setting.setSerializedValue(entry1.getValue());
                setting.setValueClass(entry1.getValueType());
                SelectionManager.getDatabaseManager().getDb().getProjectSettingDao().create(setting);
            }
        }
    }

    @Override
    public Date[] getRange(int projectId) {
        Date min = SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMinMeasurementDateForProject(projectId);
        Date max = SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMaxMeasurementDateForProject(projectId);
        Date[] dates = new Date[]{min, max};
        return (dates[0] == null && dates[1] == null) ? null : dates;
    }

    @Override
    public void deleteProject(int projectId) {
        SelectionManager.getDatabaseManager().getDb().getProjectDao().deleteById(projectId);
    }

    @Override
    @NonNull
    public List<Project> getAllProjects() {
        return SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForAll();
    }

    @Override
    public void updateProject(@NonNull Project2 projectData) {
        // The argument must actually be a Project instance, because the cast is checked at
        // runtime.
        SelectionManager.getDatabaseManager().getDb().getProjectDao().update((Project) projectData);
    }

    @Override
    public Date[] getDates(int areaId) {
        Date min = SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMinMeasurementDateForArea(areaId);
        Date max = SelectionManager.getDatabaseManager().getDb().getMeasurementDao().findMaxMeasurementDateForArea(areaId);
        Date[] dates = new Date[]{min, max};
        return (dates[0] == null && dates[1] == null) ? null : dates;
    }

    @Override
    @NonNull
    public Records getProjectSettings(int projectId) {
        // Reads the rows that putRecords writes and wraps them in a ProjectSettingsImpl batch,
        // which builds the Records result.
        List<ProjectSetting> entries = SelectionManager.getDatabaseManager().getDb().getProjectSettingDao().findSettings(projectId);
        Batch<ProjectSetting> batch = new ProjectSettingsImpl();
        batch.addAll(entries);
        return batch.build();
    }

    @Override
    @NonNull
    public Project createProject(@NonNull String projectName, @NonNull OperatingType operatingMode) {
        // The same instance that was passed to create is returned, so any fields the DAO fills in
        // on insert are visible to the caller.
        Project localProject = new Project(projectName, operatingMode);
        SelectionManager.getDatabaseManager().getDb().getProjectDao().create(localProject);
        return localProject;
    }

    @Override
    public Project getProject(int projectId) {
        return SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
    }

    @Override
    public Project findProjectByName(@NonNull String name) {
        return SelectionManager.getDatabaseManager().getDb().getProjectDao().findProjectForName(name);
    }

    public Project findProjectByZSNetId(@NonNull int zsNetId) {
        return SelectionManager.getDatabaseManager().getDb().getProjectDao().findProjectForZSNetId(zsNetId);
    }

}
