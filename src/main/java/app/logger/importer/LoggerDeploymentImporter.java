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
  /**
   * Logger for the debug trace of how each deployment is matched and whether its coordinates get
   * applied.
   */
  private static final Logger logger = LoggerFactory.getLogger(LoggerDeploymentImporter.class);

  private ImportContext<?, DT, TI> context3;

  private DefaultAreaImporter<DT> deploymentCache;

  /**
   * The context is kept by reference; all chunk values and DAOs are read from it at call time, not
   * copied here.
   */
  public LoggerDeploymentImporter(ImportContext<?, DT, TI> context3) {
    super(DeviceType.LOGGER, context3);
    this.context3 = context3;
    deploymentCache = new DefaultAreaImporter<>(context3);
  }

  @Override
  protected EntityDao<? extends NodeDeployment<DT, TI>, ?, DT> getDeploymentRepository() {
    return context3.getSource().getSeriesDao();
  }

  @NonNull
  private NodeDeployment<DT, TI> getOrCreateDeployment(SeriesDao<?, ?, DT, TI> nodeDeployments, @NonNull NodeDevice<DT,TI>  device) {
    boolean isNewDeployment = false;
    Integer projectId = context3.getProject().getId();
    int serialNo = context3.getLhDuration();
    DeployRecord<DT, TI> depl = context3.getLuChunk();
    // (0, 0) is treated as "no position" below, so these defaults never overwrite stored
    // coordinates.
    double lat = 0, lon = 0;
    NodeDeployment<DT, TI> deployment;
    if (depl == null) {
      logger.debug("depl chunk is NULL for logger ser# " + serialNo);
      lat  = context3.getLhLatitude();
      lon = context3.getLhLongitude();
      deployment = nodeDeployments.findCurrentDeploymentForProjectAndSerialNo(projectId, serialNo);
    } else {
      logger.debug("depl chunk is not NULL for logger ser# " + serialNo);
      lat  = depl.latitude;
      lon  = depl.longitude;
      deployment = nodeDeployments.findDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, serialNo, depl.deployTime);
    }

    if (deployment == null) {
      logger.debug("depl not found in DB for logger ser# " + serialNo);
      // New deployments start at GeoCoord.ORIGIN; the real coordinates are applied just below
      // unless the chunk reports (0, 0).
      deployment = context3.getSource().getSeriesDao().createDeployment(context3.getAreaOrThrow(), device, GeoCoord.ORIGIN,
              resolveDeployTime(depl, context3::getLhTime));
      context3.countDeployment();
      isNewDeployment = true;
    }
    if (lat == 0 && lon == 0) {
      logger.debug("not setting coords in depl for logger ser# " + serialNo + ": coords from chunk are 0");
    }else if (deployment.wasMovedManually()) {
      logger.debug("not setting coords in depl for logger ser# " + serialNo + ": it was manually moved");
    }else{
      logger.debug("setting coords in depl for logger ser# " + serialNo);
      deployment.setLat(lat);
      deployment.setLon(lon);
    }
    // Runs for found and new deployments alike, so a changed position can move the deployment into
    // another area.
    deployment.updateAreaByCoordinates(context3.getProject());
    if (isNewDeployment) {
      updateAreaName(deployment);
    }
    return deployment;
  }

  private void applyChunkMetadata(NodeDeployment<DT, TI>  deployment) {
    DeployRecord<DT, TI> depl = context3.getLuChunk();
    if (depl != null) {
      deployment.setDeployTime(depl.deployTime);
      deployment.setCollectTime(depl.collectTime);
      // With a deploy record, its serialNo and status fill the GPS quality and reachability;
      // without one, only the GPS quality comes from the header.
      deployment.setGpsQuality(depl.serialNo);
      deployment.setReachabilityCount(depl.status);
    } else {
      deployment.setGpsQuality(context3.getLhElevation());
    }
    deployment.setReadOperateStartTime(context3.getLhStartTag());
    deployment.setReadOperateStopTime(context3.getLhTag());
    deployment.setPositionIfEmpty(context3.getLhName());
    Integer span = context3.getLhSpan();
    // A missing value keeps the RSSI already stored on the deployment.
    if (span != null) {
      deployment.setRssi(span);
    }
  }

  private void fillDeviceInfo(NodeDevice<DT, TI>  device) {
    device.setType(ScanModel.fromIndex(context3.getLhCode()));
    device.setVersion(context3.getLhFlags());
    device.setMinorVersion(context3.getLhTemperature());
    device.setDeviceTime(context3.getLhTime());
    device.setDeviceColor(LedColor.UNDEFINED);
  }

  /**
   * Stores a loggerDeployment from the imported chunks, and optionally the deployment chunk.
   */
  public void importDeployment() {
    int serialNo = context3.getLhDuration();
    // Must run before getOrCreateDeployment, which needs an area from getAreaOrThrow to create a
    // deployment.
    deploymentCache.assignDefaultArea();
    Database<?, DT, TI> db = context3.getSource();
    ValueDao<DT, TI> deviceDao = db.getValueDao();
    SeriesDao<?, ?, DT, TI> nodeDeployments = db.getSeriesDao();
    NodeDevice<DT, TI> device = (NodeDevice<DT, TI>)deviceDao.findLogger(serialNo);
    if (device == null) {
      device = (NodeDevice<DT, TI>)deviceDao.newLogger(serialNo);
    }
    fillDeviceInfo(device);
    // The device is saved before its deployment is looked up or created, so a new deployment
    // always refers to a stored device.
    deviceDao.saveLogger(device);
    // MeasurementImporter reads this device back and uses its serial number in its warnings.
    context3.setSecondaryInfo(device);
    context3.countLogger();
    NodeDeployment<DT, TI>  deployment = getOrCreateDeployment(nodeDeployments, device);
    applyChunkMetadata(deployment);
    // Set by RepeaterDeploymentImporter; a link is only added here, never removed when the value
    // is absent.
    RepeaterDeployment2<DT, TI>  repeaterDeployment = context3.getExtraInfo();
    if (repeaterDeployment != null) {
      deployment.setRepeaterDeployment(repeaterDeployment);
    }
    LoggerDeployment2<DT>  loggerDeployment = context3.getTertiaryInfo();
    if (loggerDeployment != null) {
      deployment.setAlphaDeployment(loggerDeployment);
    }

    relinkDeployments(deployment);

    nodeDeployments.saveDeployment(deployment);
    context3.getResolver().logPositionChanged(deployment);
    // MeasurementImporter.importMeasurements reads this deployment and throws if it is missing, so
    // this import must run first.
    context3.setAuxInfo(deployment);
    context3.setCellRef(deployment);
  }
}
