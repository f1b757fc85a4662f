package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.RangeDao;
import app.operating.DeviceKind;
import app.operating.OperatingType;
import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.ProjectRecord;
import app.sensor.deployment.Project2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task-scoped component that imports project information from a {@link ImportContext}.
 *
 * @param <DT> The type of DateTime used for this import.
 * The project can not be null, unless we create a new one with the name in the chunks.
 */
public class ProjectImporter<DT> {
  private static final Logger logger = LoggerFactory.getLogger(ProjectImporter.class);


  private ImportContext<?, DT, ?> context;

  public ProjectImporter(ImportContext<?, DT, ?> context) {
    this.context = context;
  }


  /**
   * Examines the project contained in the project chunk and sets the entity represented by it in the context.
   * <p>
   * If no entity exists yet, it will be created.
   *
   * @throws RuntimeException if the projCode annoints a device type we don't support or have implemented yet
   * @throws NullPointerException if the project chunk contains no project name
   */
  public void importProject(ProjectRecord<?, ?> projectChunk) {
    AlphaStatusRecord<DT, ?> alphaStatus = context.getOuChunk();
    String projectName = projectChunk.project;
    RangeDao<DT> projectCrud = context.getSource().getRangeDao();
    // The name is checked before anything else, so no project is looked up or created without one.
    if (projectName == null) {
      throw new NullPointerException("projName");
    }
    Project2<DT> project = context.getProject();
    // A project already in the context is kept even if the chunk names another one; the names are
    // compared ignoring case and only logged.
    if (project != null) {
      if (!projectName.equalsIgnoreCase(project.getName())) {
        logger.info("Project chunk has name [{}] but import is occurring in project [{}]", projectName, project.getName());
      }
    } else {
      project = projectCrud.findProjectByName(projectName);
      if (project == null) {
        OperatingType operatingType = OperatingType.fromCode(alphaStatus.deviceType);
        if (operatingType != null) {
          // Only these three known operating types create a project. Any other known type leaves
          // it null and ends in the exception below.
          if (alphaStatus.deviceType == OperatingType.DRIVEBY.getCode()
            || alphaStatus.deviceType == OperatingType.ALPHA.getCode()
            	|| alphaStatus.deviceType == OperatingType.LIFT_AND_SHIFT.getCode()) {
            logger.info("Creating project [{}] with operating type [{}]", projectName, operatingType);
            project = projectCrud.createProject(projectName, operatingType);
            project.setOperatingType(operatingType);
          }
        } else if (alphaStatus.model == DeviceKind.AMI.getCode()) {
          project = projectCrud.createProject(projectName, OperatingType.AMI);
          project.setLastAmiRecordingImport(context.getDataFactory().now());
          project.setOperatingType(OperatingType.AMI);
        }

        if (project == null) {
          throw new RuntimeException("Unsupported or unavailable operatingType [" + alphaStatus.deviceType + "] trying to create new Project [" + projectName + "]");
        }
      }
      // Runs only when the context had no project; a project already in the context is neither
      // saved nor replaced.
      projectCrud.updateProject(project);
      context.setProject(project);
    }
  }
}
