/*
 * Imports one repeater and its deployment from a header record and an optional position record.
 * importRepeaterDeployment stores the header in the context and looks up or creates the repeater
 * by repeaterNo, then refreshes and saves it. It then finds or creates the deployment, copies
 * header and position fields onto it, links any logger deployment in the context, and saves it.
 * The context needs a project, and an area when a deployment is created. The results go back into
 * the context as primary info, extra info and cell reference.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.Database;
import app.db.repo.dao.ChartDao;
import app.db.repo.dao.StreamDao;
import app.db.repo.dao.EntityDao;
import app.device.LegacyScanModel;
import app.geo.model.GeoCoord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.RepeaterPositionRecord;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.VersionedMeasurement;

import java.util.Map;

/**
 * Context-scoped component that imports repeater-related information from a {@link ImportContext}.
 *
 * @param <DT> The type of DateTime used for this import.
 */
public class RepeaterDeploymentImporter<DT, TI> extends BaseDeploymentImporter<RepeaterDeployment2<DT, TI>, DT> {
  private ImportContext<?, DT, TI> context;

  private DefaultAreaImporter<DT> deploymentCache;

  public RepeaterDeploymentImporter(ImportContext<?, DT, TI> context) {
    super(DeviceType.REPEATER, context);
    this.context = context;
    deploymentCache = new DefaultAreaImporter<>(context);
  }

  @Override
  protected EntityDao<? extends RepeaterDeployment2<DT, TI>, ?, DT> getDeploymentRepository() {
    return context.getSource().getTrackDao();
  }

  /**
   * Coordinates are skipped only when both are 0 or the deployment was moved manually; latitude 0
   * with longitude 8.4 is still applied.
   */
  private void applyChunkFields(RepeaterHeaderRecord<DT, TI> header, RepeaterPositionRecord<DT, TI> chunk, RepeaterDeployment2<DT, TI> deployment) {
    // only set location from chunk if both coordinates are not 0 and if it wasn't manually changed
    if (header.latitude != 0 || header.longitude != 0) {
      if (!deployment.wasMovedManually()) {
        deployment.setLat(header.latitude);
        deployment.setLon(header.longitude);
      }
    }
    deployment.setGpsQuality(header.rssi);
    deployment.setReadOperateStartTime(header.firstTime);
    deployment.setReadOperateStopTime(header.secondTime);
    deployment.setPositionIfEmpty(header.label);

    Integer span = header.optionalLevel;
    if (span != null) {
      deployment.setRssi(span);
    }
    // Without a position record, deploy time, collect time and reachability count keep their
    // stored values.
    if (chunk != null) {
      deployment.setDeployTime(chunk.deployTime);
      deployment.setCollectTime(chunk.collectTime);
      deployment.setReachabilityCount(chunk.status);
    }
  }

  /**
   * The header's status selects the legacy model type and its serialNo field becomes the version;
   * these overwrite the repeater on every import.
   */
  private void applyRepeaterFields(RepeaterHeaderRecord<DT, TI> header, VersionedMeasurement<DT, TI> repeater) {
    repeater.setType(LegacyScanModel.fromId(header.status));
    repeater.setVersion(header.serialNo);
    repeater.setDeviceTime(header.deployTime);
    repeater.setMinorVersion(header.optionalCount);

  }

  /**
   * Stores a repeaterDeployment from the given ftChunk, and optionally a ctChunk.
   */
  public void importRepeaterDeployment(RepeaterHeaderRecord<DT, TI> ftChunk, RepeaterPositionRecord<DT, TI> ctChunk) {
    context.setFtChunk(ftChunk);
    deploymentCache.assignDefaultArea();
    Database<?, DT, TI> database = context.getSource();
    StreamDao<DT, TI> deviceDao = database.getStreamDao();
    EntityDao repeaterDeployments = database.getTrackDao();
    ChartDao<?, DT> keyDao = database.getChartDao();
    VersionedMeasurement<DT, TI> repeater = deviceDao.findRepeaterBySerialNo(ftChunk.repeaterNo);
    if (repeater == null) {
      repeater = deviceDao.createRepeater(ftChunk.repeaterNo);
    }
    applyRepeaterFields(ftChunk, repeater);
    deviceDao.saveRepeater(repeater);
    context.setPrimaryInfo(repeater);
    boolean isNewDeployment = false;

    RepeaterDeployment2<DT, TI> deployment;
    Integer projectId = context.getProject().getId();
    // Without a position record, the current deployment for the repeater number is reused. With
    // one, the deploy time must match exactly, so a new deploy time creates a new deployment.
    if (ctChunk == null) {
      deployment = (RepeaterDeployment2<DT, TI>) repeaterDeployments.findCurrentDeploymentForProjectAndSerialNo(projectId, ftChunk.repeaterNo);
    } else {
      deployment = (RepeaterDeployment2<DT, TI>) repeaterDeployments.findDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, ftChunk.repeaterNo, ctChunk.deployTime);
    }
    if (deployment == null) {
      isNewDeployment = true;
      deployment = (RepeaterDeployment2<DT, TI>) repeaterDeployments.createDeployment(context.getAreaOrThrow(), repeater, GeoCoord.ORIGIN,
          resolveDeployTime(ctChunk, ftChunk::getDeployTime));
      // A new deployment gets a null key map; an existing one gets the counts the chart DAO
      // returns for its id.
      context.setKeyMap(null);
    } else {
      Map<DT, Integer> keys = keyDao.getCounts(deployment.getId());
      context.setKeyMap(keys);
    }
    applyChunkFields(ftChunk, ctChunk, deployment);
    LoggerDeployment2<DT> extraChunk = context.getTertiaryInfo();
    if (extraChunk != null) {
      deployment.setAlphaDeployment(extraChunk);
    }
    // Area is recalculated on every import, while the area name only changes for a newly created
    // deployment.
    deployment.updateAreaByCoordinates(context.getProject());
    if (isNewDeployment) {
      updateAreaName(deployment);
    }

    relinkDeployments(deployment);
    repeaterDeployments.saveDeployment(deployment);
    // LoggerDeploymentImporter and MeasurementImporter read this deployment through getExtraInfo,
    // so a repeater imported first gets linked to the logger deployment and measurements that
    // follow.
    context.setExtraInfo(deployment);
    context.setCellRef(deployment);
  }
}
