/*
 * Imports one logger and its deployment from the chunks held in an ImportContext. importDeployment
 * looks up or creates the logger device by the serial number from getLhDuration, refreshes and
 * saves it, then finds or creates the matching deployment. It copies position and chunk metadata
 * onto the deployment, links any repeater or logger deployment already in the context, and saves
 * it. The context must already hold a project, and an area when a deployment is created; the
 * device and deployment are written back into the context afterwards.
 */
package app.logger.importer;

import androidx.annotation.NonNull;

import app.pelriro.ImportContext;
import app.db.repo.Database;
import app.db.repo.dao.ValueDao;
import app.db.repo.dao.EntityDao;
import app.db.repo.dao.SeriesDao;
import app.device.LedColor;
import app.device.ScanModel;
import app.geo.model.GeoCoord;
import app.protocol.records.DeployRecord;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import measurement.repeater.RepeaterDeployment2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Jobtask-scoped component that imports loggerDeployment information from a {@link ImportContext}.
 *
 * @param <DT> The type of DateTime used for this import.
 * @param <TI> The type of TimeInfo used for this import.
 */
public class LoggerDeploymentImporter<DT, TI> extends BaseDeploymentImporter<NodeDeployment<DT, TI>, DT> {
  private static final Logger logger = LoggerFactory.getLogger(LoggerDeploymentImporter.class);

  private ImportContext<?, DT, TI> context;

  /**
   * Area helper whose assignDefaultArea runs at the start of each import, before a deployment can
   * be created in the context's area.
   */
  private DefaultAreaImporter<DT> deploymentCache;

  public LoggerDeploymentImporter(ImportContext<?, DT, TI> context) {
    super(DeviceType.LOGGER, context);
    this.context = context;
    deploymentCache = new DefaultAreaImporter<>(context);
  }

  @Override
  protected EntityDao<? extends NodeDeployment<DT, TI>, ?, DT> getDeploymentRepository() {
    return context.getSource().getSeriesDao();
  }

  @NonNull
  private NodeDeployment<DT, TI> getOrCreateDeployment(SeriesDao<?, ?, DT, TI> nodeDeployments, @NonNull NodeDevice<DT,TI>  device) {
    boolean isNewDeployment = false;
    Integer projectId = context.getProject().getId();
    int serialNo = context.getLhDuration();
    DeployRecord<DT, TI> depl = context.getLuChunk();
    double lat = 0, lon = 0;
    NodeDeployment<DT, TI> deployment;
    // With no deploy record, the coordinates come from the header and the current deployment for
    // the serial number is reused. With one, only a deployment whose deploy time equals the
    // record's deployTime matches, so a new deploy time yields a new deployment.
    if (depl == null) {
      logger.debug("depl chunk is NULL for logger ser# " + serialNo);
      lat  = context.getLhLatitude();
      lon = context.getLhLongitude();
      deployment = nodeDeployments.findCurrentDeploymentForProjectAndSerialNo(projectId, serialNo);
    } else {
      logger.debug("depl chunk is not NULL for logger ser# " + serialNo);
      lat  = depl.latitude;
      lon  = depl.longitude;
      deployment = nodeDeployments.findDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, serialNo, depl.deployTime);
    }

    if (deployment == null) {
      logger.debug("depl not found in DB for logger ser# " + serialNo);
      // A new deployment starts at GeoCoord.ORIGIN, with its deploy time resolved from the record,
      // or from the header time when the record is null; the coordinates are applied below.
      deployment = context.getSource().getSeriesDao().createDeployment(context.getAreaOrThrow(), device, GeoCoord.ORIGIN,
              resolveDeployTime(depl, context::getLhTime));
      context.countDeployment();
      isNewDeployment = true;
    }
    // Only a position with both coordinates 0 counts as missing: lat 0, lon 12.5 is still written
    // unless the deployment was moved manually.
    if (lat == 0 && lon == 0) {
      logger.debug("not setting coords in depl for logger ser# " + serialNo + ": coords from chunk are 0");
    }else if (deployment.wasMovedManually()) {
      logger.debug("not setting coords in depl for logger ser# " + serialNo + ": it was manually moved");
    }else{
      logger.debug("setting coords in depl for logger ser# " + serialNo);
      deployment.setLat(lat);
      deployment.setLon(lon);
    }
    // The area is recalculated from the coordinates on every import, but the area name is only
    // updated for a deployment created just now.
    deployment.updateAreaByCoordinates(context.getProject());
    if (isNewDeployment) {
      updateAreaName(deployment);
    }
    return deployment;
  }

  /**
   * With a deploy record, its deploy and collect times overwrite the deployment's, and its
   * serialNo and status fill GPS quality and reachability count. Without one, GPS quality comes
   * from the header elevation.
   */
  private void applyChunkMetadata(NodeDeployment<DT, TI>  deployment) {
    DeployRecord<DT, TI> depl = context.getLuChunk();
    if (depl != null) {
      deployment.setDeployTime(depl.deployTime);
      deployment.setCollectTime(depl.collectTime);
      deployment.setGpsQuality(depl.serialNo);
      deployment.setReachabilityCount(depl.status);
    } else {
      deployment.setGpsQuality(context.getLhElevation());
    }
    deployment.setReadOperateStartTime(context.getLhStartTag());
    deployment.setReadOperateStopTime(context.getLhTag());
    deployment.setPositionIfEmpty(context.getLhName());
    Integer span = context.getLhSpan();
    if (span != null) {
      deployment.setRssi(span);
    }
  }

  /**
   * Device fields are overwritten from the header on every import, and the LED colour is reset to
   * UNDEFINED each time.
   */
  private void fillDeviceInfo(NodeDevice<DT, TI>  device) {
    device.setType(ScanModel.fromIndex(context.getLhCode()));
    device.setVersion(context.getLhFlags());
    device.setMinorVersion(context.getLhTemperature());
    device.setDeviceTime(context.getLhTime());
    device.setDeviceColor(LedColor.UNDEFINED);
  }

  /**
   * Stores a loggerDeployment from the imported chunks, and optionally the deployment chunk.
   */
  public void importDeployment() {
    int serialNo = context.getLhDuration();
    deploymentCache.assignDefaultArea();
    Database<?, DT, TI> db = context.getSource();
    ValueDao<DT, TI> deviceDao = db.getValueDao();
    SeriesDao<?, ?, DT, TI> nodeDeployments = db.getSeriesDao();
    NodeDevice<DT, TI> device = deviceDao.findLogger(serialNo);
    if (device == null) {
      device = deviceDao.newLogger(serialNo);
    }
    fillDeviceInfo(device);
    // The device is saved and put in the context before the deployment lookup, which passes it to
    // createDeployment when no deployment matches.
    deviceDao.saveLogger(device);
    context.setSecondaryInfo(device);
    context.countLogger();
    NodeDeployment<DT, TI>  deployment = getOrCreateDeployment(nodeDeployments, device);
    applyChunkMetadata(deployment);
    // Repeater and logger deployments from earlier imports on this context are linked only when
    // present; a null leaves the existing link untouched.
    RepeaterDeployment2<DT, TI>  repeaterDeployment = context.getExtraInfo();
    if (repeaterDeployment != null) {
      deployment.setRepeaterDeployment(repeaterDeployment);
    }
    LoggerDeployment2<DT>  loggerDeployment = context.getTertiaryInfo();
    if (loggerDeployment != null) {
      deployment.setAlphaDeployment(loggerDeployment);
    }

    relinkDeployments(deployment);

    nodeDeployments.saveDeployment(deployment);
    context.getResolver().logPositionChanged(deployment);
    // MeasurementImporter.importMeasurements reads this deployment through getAuxInfo and throws
    // when it is null, so this import has to run first.
    context.setAuxInfo(deployment);
    context.setCellRef(deployment);
  }
}
