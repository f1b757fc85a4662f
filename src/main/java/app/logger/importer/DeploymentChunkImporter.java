/*
 * Imports a header record and an optional position record into a stored logger device and a
 * deployment in the current project. It then leaves both in the import context for the importers
 * that run after it. An area is ensured first. The device is found or created, updated and saved.
 * The deployment is found, or created at the origin with a resolved deploy time. Header and
 * position fields are then applied, the area is updated from the coordinates, and overlapping
 * deployments get their collect times adjusted. Finally the deployment is saved and placed in the
 * context.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.Database;
import app.db.repo.dao.ProjectDao;
import app.db.repo.dao.EntityDao;
import app.db.repo.dao.MapDao;
import app.device.AlphaModel;
import app.geo.model.GeoCoord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaPositionRecord;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.logger.LoggerDeployment2;

import java.util.Map;

/**
 * Passes DeviceType.ALPHA to the base class, which uses it in warnings and in the overlap error
 * message.
 */
public class DeploymentChunkImporter<DT> extends BaseDeploymentImporter<LoggerDeployment2<DT>, DT>{
    private ImportContext<?, DT, ?> context;
    private DefaultAreaImporter<DT> defaultAreaImporter;

    public DeploymentChunkImporter(ImportContext<?, DT, ?> context) {
        super(DeviceType.ALPHA, context);
        this.context = context;

        this.defaultAreaImporter = new DefaultAreaImporter<>(context);
    }

    private void applyDeploymentFields(
            AlphaHeaderRecord<DT, ?> header,
            AlphaPositionRecord<DT, ?> position,
            LoggerDeployment2<DT> deployment)
    {
        // Only update position if has not been changed manually
        if((header.latitude != 0.0 || header.longitude != 0.0) && !deployment.wasMovedManually()) {
            // These are copied only when the header has a non-zero latitude or longitude and the
            // deployment was not moved manually. A header with both values at 0.0 keeps the stored
            // coordinates.
            deployment.setLat(header.latitude);
            deployment.setLon(header.longitude);
        }
        deployment.setGpsQuality(header.rssi);

        if(position != null) {
            // When a position record exists, its deploy and collect times replace whatever times
            // the deployment had, including the time chosen at creation.
            deployment.setDeployTime(position.deployTime);
            deployment.setCollectTime(position.collectTime);
            deployment.setReachabilityCount(position.status);
        }
    }

    private void applyDeviceFields(AlphaHeaderRecord<DT, ?> header, LoggerDevice<DT> scanReport) {
        AlphaModel newType = AlphaModel.fromId(header.status);
        AlphaModel oldType = scanReport.getType();

        // A stored type is replaced unless it is an expansion of the type derived from the header,
        // so an expanded model is kept.
        if((oldType == null) || !oldType.isExpansionOf(newType)) {
            scanReport.setType(newType);
        }

        scanReport.setVersion(header.serialNo);
        scanReport.setDeviceTime(header.deployTime);
    }
    @Override
    protected EntityDao<? extends LoggerDeployment2<DT>, ?, DT> getDeploymentRepository() {
        return context.getSource().getLinkDao();
    }

    public void importDeployment(
            AlphaHeaderRecord<DT, ?> header,
            AlphaPositionRecord<DT, ?> position)
    {
        // Make sure that an area is set
        defaultAreaImporter.assignDefaultArea();

        Database<?, DT, ?> source = context.getSource();
        ProjectDao<DT> crudDao = source.getProjectDao();
        EntityDao scanDao = source.getLinkDao();
        MapDao<?, DT> mapDao = source.getMapDao();

        LoggerDevice<DT> scanReport = crudDao.findAlpha(header.alphaNo);
        if(scanReport == null) {
            scanReport = crudDao.newAlpha(header.alphaNo);
        }

        applyDeviceFields(header, scanReport);

        crudDao.saveAlpha(scanReport);
        context.setScanReport(scanReport);

        Integer projectId = context.getProject().getId();
        boolean newRepo = false;
        LoggerDeployment2<DT> deployment;
        // Without a position record, the project's current deployment for the device is reused.
        // With one, only a deployment whose deploy time matches exactly is reused, so a different
        // deploy time leads to a new deployment.
        if(position == null) {
            deployment = (LoggerDeployment2<DT>) scanDao.findCurrentDeploymentForProjectAndSerialNo(projectId, header.alphaNo);
        }
        else {
            deployment = (LoggerDeployment2<DT>) scanDao.findDeploymentForProjectAndSerialNoAtExactDeployTime(projectId, header.alphaNo, position.deployTime);
        }

        Map<DT, Integer> frequencyMap;
        if (deployment == null) {
            // The deploy time is the position's deploy time if it has one. Otherwise it is the
            // header time, if that time is in 2010 or later and at least two days before the
            // context's default date. Otherwise it is that default date. With a default date on
            // the 10th, a header time on the 9th gives the 10th, and one on the 5th gives the 5th.
            deployment = (LoggerDeployment2) scanDao.createDeployment(
                    context.getAreaOrThrow(),
                    scanReport,
                    GeoCoord.ORIGIN,
                    this.resolveDeployTime(position, header::getDeployTime));

            // Frequency map is useless as persisted deployment is new!
            frequencyMap = null;
            newRepo = true;
        }
        else {
            // Fetch frequency map for updating of existing items on re-imported deployments
            frequencyMap = mapDao.getCounts(deployment.getId());
        }
        // A null map tells the measurement importers that nothing stored can match, so they always
        // create new measurements.
        context.setFrequencyMap(frequencyMap);

        // This runs after creation, so the header coordinates and position times overwrite the
        // origin and the resolved deploy time.
        applyDeploymentFields(header, position, deployment);
        // Runs after the coordinates are applied, so the area lookup sees the header position.
        deployment.updateAreaByCoordinates(context.getProject());

        if(newRepo) {
            // The missing-coordinates warning is raised only for deployments created in this
            // import.
            updateAreaName(deployment);
        }

        // Adjust collect times of overlapping deployments
        relinkDeployments(deployment);

        // relinkDeployments throws a NullPointerException if the deploy time is null. It can also
        // set and save this deployment's collect time when a later deployment overlaps it, and
        // this save then persists the remaining changes.
        scanDao.saveDeployment(deployment);

        // The summary, daily and settings importers read the tertiary info, and the image importer
        // reads the cell reference.
        context.setTertiaryInfo(deployment);
        context.setCellRef(deployment);

        // These are cleared each time a new logger deployment becomes current.
        context.setPrimaryInfo(null);
        context.setExtraInfo(null);
    }


}
