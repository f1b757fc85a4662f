/*
 * Builds project list items and area summaries with deployment counts, and creates or updates
 * projects, including from an imported JSON file. Reads come from SelectionManager's store and
 * stats objects; writes go through the project repository, the project DAO and
 * SelectionManager.storeDeploymentValue for per-project settings such as email, time zone and
 * mixed operating mode. getAllProjects returns its items sorted by name.
 */
package app.project;

import android.util.Patterns;

import app.data.repository.ProjectRepository;
import app.selection.SelectionManager;
import app.operating.OperatingType;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;

import eu.alvavan.common.android.model.db.Project;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProjectManager {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectManager.class);

    private ProjectRepository database;

    public ProjectManager() {
        // Casts the shared measurement store to ProjectRepository to reach findProjectByZSNetId
        // and createProject.
        database = (ProjectRepository) SelectionManager.getInstance().getMeasStore();
    }

    /**
     * Alphas and loggers are counted for the given area, while repeaters are the size of the whole
     * repeater deployment list, not filtered by area. Returns null for a null area.
     */
    private ProjectSummary toProjectSummary(final Area2 area) {
        if (area != null) {
            ProjectSummary summary = new ProjectSummary(area.getId(), area.getName());
            Integer alphas = SelectionManager.getInstance().getSampleStats().countCurrentDeploymentsForArea(area.getId());
            Integer repeaters = SelectionManager.getInstance().getRepeaterDeployments().size();
            Integer loggers = SelectionManager.getInstance().getTimelineStats().countCurrentDeploymentsForArea(area.getId());
            summary.setAlphas(alphas);
            summary.setRepeaters(repeaters);
            summary.setLoggers(loggers);
            return summary;
        }
        return null;
    }

    private ProjectItem toProjectDetails(final Project2 project) {
        if (project != null) {
            ProjectItem projectDetails = new ProjectItem(project.getId(), project.getName());
            Integer alphas = SelectionManager.getInstance().getSampleStats().countCurrentDeploymentsForProject(project.getId());
            Integer repeaters = SelectionManager.getInstance().getTrendStats().countCurrentDeploymentsForProject(project.getId());
            Integer loggers = SelectionManager.getInstance().getTimelineStats().countCurrentDeploymentsForProject(project.getId());
            // A project counts as on the server when its ZsNetId is non-zero, and as local when
            // its operating type is NBIOT.
            projectDetails.setOnServer(((Project) project).getZsNetId() != 0);
            projectDetails.setLocal(project.getOperatingType() == OperatingType.NBIOT);
            projectDetails.setAlphas(alphas);
            projectDetails.setRepeaters(repeaters);
            projectDetails.setLoggers(loggers);
            return projectDetails;
        }
        return null;
    }

    private void saveProject(final int zsNetId, final String projectName, final OperatingType operatingType,
                             final boolean mixedOTs, final String email, final String timeZoneId) {
        // Reuses the project already linked to this ZsNetId, so importing the same id twice
        // updates one project instead of adding a second; for an existing project the
        // operatingType argument is not applied.
        Project project = database.findProjectByZSNetId(zsNetId);
        if (project == null) {
            project = database.createProject(projectName, operatingType);
        }

        project.setZsNetName(projectName);
        project.setZsNetId(zsNetId);

        SelectionManager.getDatabaseManager().getDb().getProjectDao().update(project);

        saveEmail(project, email);
        saveTimeZone(project, timeZoneId);

        SelectionManager.getInstance().storeDeploymentValue(project.getId(), "project.mixed.operating.mode", mixedOTs);
    }

    private void saveTimeZone(final Project project, final String timeZoneId) {
        // A null or blank time zone id leaves any stored value untouched.
        if (project != null && timeZoneId != null && !timeZoneId.trim().isEmpty()) {
            SelectionManager.getInstance().storeDeploymentValue(project.getId(), "project.time.zone.id", timeZoneId);
        }
    }

    public ProjectSummary getCurrentProjectSummary() {
        // The summary follows the selected area, not the selected project; null when no area is
        // selected or it cannot be found.
        Integer areaId = SelectionManager.getInstance().getAreaId();
        if (areaId != null) {
            Area2 area = SelectionManager.getInstance().getDayStats().findArea(areaId);
            if (area != null) {
                return toProjectSummary(area);
            }
        }
        return null;
    }

    public ProjectItem getCurrentProjectDetails() {
        Integer projectId = SelectionManager.getInstance().getProjectId();
        if (projectId != null) {
            Project2 project = SelectionManager.getInstance().getMeasStore().getProject(projectId);
            return toProjectDetails(project);
        }
        return null;
    }

    List<ProjectItem> getAllProjects() {
        List<ProjectItem> projects = new ArrayList<>();
        for (Project2<Date> project : SelectionManager.getInstance().getMeasStore().getAllProjects()) {
            ProjectItem projectDetails = toProjectDetails(project);
            projects.add(projectDetails);
        }
        // Sorting uses String.compareTo, so it is case-sensitive: "Zeta" sorts before "alpha".
        Collections.sort(projects, (o1, o2) -> {
            return o1.getName().compareTo(o2.getName());
        });
        return projects;
    }

    public void saveEmail(final Project project, final String email) {
        // Invalid input is ignored silently here, unlike the fragment, which shows a toast.
        // Alongside the email a second setting is stored, derived from the lowercased part before
        // "@".
        if (project != null && email != null && !email.trim().isEmpty() &&
                Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            SelectionManager.getInstance().storeDeploymentValue(project.getId(), "project.email", email);
            String password = "ALPHA_" + email.substring(0, email.indexOf("@")).trim().toLowerCase();
            SelectionManager.getInstance().storeDeploymentValue(project.getId(), "project.email.password", password);
        }
    }

    // import projects from a JSON file
    void importProjects(final File projectsFile) {
        // A missing file is ignored; a read error, a missing key or an unknown type is logged and
        // ends the import, leaving entries saved before it in place.
        if (projectsFile != null && projectsFile.exists()) {
            try {
                JSONArray array = new JSONArray(FileUtils.readFileToString(projectsFile));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObj = array.getJSONObject(i);
                    String name = jsonObj.getString("name");
                    int id = jsonObj.getInt("id");
                    String otName = jsonObj.getString("operatingType");
                    String mailAccount = jsonObj.getString("mailAccount");
                    String timeZoneId = jsonObj.getString("timeZoneId");
                    // valueOf needs the exact constant name, such as "ALPHA"; anything else throws
                    // IllegalArgumentException.
                    OperatingType ot = OperatingType.valueOf(otName);
                    boolean mixedOTs = false;

                    // The combined type is stored as ALPHA with the mixed operating mode flag, so
                    // "ALPHA_AND_NBIOT" becomes ALPHA plus project.mixed.operating.mode = true.
                    if (OperatingType.ALPHA_AND_NBIOT == ot) {
                        ot = OperatingType.ALPHA;
                        mixedOTs = true;
                    }

                    saveProject(id, name, ot, mixedOTs, mailAccount, timeZoneId);
                }
            } catch (IOException | JSONException | IllegalArgumentException e) {
                LOG.error(e.getMessage());
            }
        }
    }
}
