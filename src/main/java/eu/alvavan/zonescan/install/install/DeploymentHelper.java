/*
 * Reads and writes deployment records for three device kinds (alpha, repeater and logger) through
 * stats objects and database DAOs reached from SelectionManager. Most methods choose the store by
 * DeviceType: sample and point stats for ALPHA, trend and series stats for REPEATER, timeline and
 * span stats for LOGGER. Changes to a repeater's antenna connector or alpha link are copied down
 * to the logger deployments found for that repeater, so children follow their parent. The
 * build...Installation methods turn a device lookup plus a redeploy or transfer into an
 * InstallSummary listing the affected logger deployments. The helper keeps no fields, so all state
 * lives behind SelectionManager.
 */
package eu.alvavan.zonescan.install.install;

import android.graphics.Bitmap;

import app.map.GeoConverter;
import app.selection.SelectionManager;
import app.util.AppUtils;
import app.sensor.deployment.Area2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.node.NodeDevice;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.VersionedMeasurement;
import app.db.repo.dao.EntityDao;
import app.device.AlphaModel;
import app.device.StorageSlot;
import app.device.LegacyScanModel;

import eu.alvavan.common.android.model.db.AlphaDeployment;
import eu.alvavan.common.android.model.db.AlphaPicture;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.LoggerPicture;
import eu.alvavan.common.android.model.db.RepeaterDeployment;
import eu.alvavan.common.android.model.db.RepeaterPicture;
import eu.alvavan.zonescan.install.InstallSummary;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.mapsforge.core.model.LatLong;

/**
 * Declares no fields, so any instance behaves the same; every method fetches its store from
 * SelectionManager on each call.
 */
public class DeploymentHelper {

    /**
     * Finds the current logger deployment for the repeaterId and loggerId pair through timeline
     * stats. If that deployment has a repeater with a connector type, the repeater's value
     * replaces the argument. For example, if the argument is X and the repeater holds Y, Y is
     * stored. If the deployment is missing, or both values are null, nothing is written.
     */
    public void updateLoggerAntennaConnector(Integer repeaterId, Integer loggerId,
                                             StorageSlot antennaType) {
        SelectionManager selection = SelectionManager.getInstance();
        // The lookup result is cast to NodeDeployment for its getters and then to LoggerDeployment
        // for the DAO update, so the timeline store must hand back LoggerDeployment instances.
        NodeDeployment logger = (NodeDeployment) selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(repeaterId, loggerId);
        if (logger != null) {
            // A logger behind a repeater uses the repeater's antenna connector
            if (logger.getRepeaterDeployment() != null &&
                    logger.getRepeaterDeployment().getAntennaConnectorType() != null) {
                antennaType = logger.getRepeaterDeployment().getAntennaConnectorType();
            }
            // A null connector is skipped rather than written, so a stored value is never cleared
            // by this method.
            if (antennaType != null) {
                logger.setAntennaConnectorType(antennaType);
                SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment) logger);
            }
        }
    }

    /**
     * Uses the same lookup as the antenna update. The rssi is stored as given, with no range
     * check, and a missing deployment is silently ignored.
     */
    public void updateLoggerRssi(Integer repeaterId, Integer loggerId, int rssi) {
        SelectionManager selection = SelectionManager.getInstance();
        Deployment logger = (NodeDeployment) selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(repeaterId, loggerId);
        if (logger != null) {
            logger.setRssi(rssi);
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment) logger);
        }
    }

    /**
     * Writes the connector on the repeater first and then copies it to every logger deployment
     * found for that repeater's id. This keeps the loggers' values equal to their parent, matching
     * the override rule in updateLoggerAntennaConnector.
     */
    public void updateRepeaterAntennaConnector(Integer alphaId, Integer repeaterId,
                                               StorageSlot antennaType) {
        SelectionManager selection = SelectionManager.getInstance();
        RepeaterDeployment repeater = (RepeaterDeployment) selection.getTrendStats().findCurrentDeploymentForProjectAndSerialNo(alphaId, repeaterId);
        if (repeater != null) {
            // Unlike the logger variant, a null antennaType is stored here and then copied to the
            // loggers as well.
            repeater.setAntennaConnectorType(antennaType);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(repeater);

            List<? extends NodeDeployment> loggers = selection.getTimelineStats().findDeploymentsForRepeater(repeater.getId());
            if (loggers != null) {
                for (NodeDeployment node : loggers) {
                    // Reads the value back from the repeater, which was set just above, so each
                    // logger gets the same value as the argument.
                    node.setAntennaConnectorType(repeater.getAntennaConnectorType());
                    SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update((LoggerDeployment) node);
                }
            }
        }
    }

    /**
     * Repeater counterpart of updateLoggerRssi; the Deployment-typed variable is cast back to
     * RepeaterDeployment because the DAO update takes the entity type.
     */
    public void updateRepeaterRssi(Integer alphaId, Integer repeaterId, int rssi) {
        SelectionManager selection = SelectionManager.getInstance();
        Deployment repeater = (RepeaterDeployment) selection.getTrendStats().findCurrentDeploymentForProjectAndSerialNo(alphaId, repeaterId);
        if (repeater != null) {
            repeater.setRssi(rssi);
            SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update((RepeaterDeployment)repeater);
        }
    }


    /**
     * For each kind, loads the deployment by primary id from the matching store, reuses its
     * picture or asks the store for a new one, stores the bitmap as PNG bytes, links it back and
     * saves it. An unknown id saves nothing, and a DeviceType outside these three cases falls
     * through with no effect.
     */
    public void savePicture(int id, DeviceType type, Bitmap bitmap) {
        switch (type) {
            case ALPHA:
            {
                EntityDao dao = SelectionManager.getInstance().getSampleStats();
                Deployment deployment = dao.getDeployment(id);
                if (deployment != null) {
                    AlphaPicture picture = (AlphaPicture) deployment.getPicture();
                    // Reusing the attached picture means the existing record is overwritten in
                    // place instead of a second one being made for the same deployment.
                    if (picture == null) {
                        picture = (AlphaPicture) dao.newPicture();
                    }
                    picture.setImageData(AppUtils.bitmapToPng(bitmap));
                    // The MIME type matches the encoding produced by bitmapToPng on the line
                    // above.
                    picture.setMimeType("image/png");
                    picture.setDeployment(deployment);
                    dao.savePicture(picture);
                }
                break;
            }
            case REPEATER:
            {
                EntityDao dao = SelectionManager.getInstance().getTrendStats();
                Deployment deployment = dao.getDeployment(id);
                if (deployment != null) {
                    RepeaterPicture picture = (RepeaterPicture) deployment.getPicture();
                    if (picture == null) {
                        picture = (RepeaterPicture) dao.newPicture();
                    }
                    picture.setImageData(AppUtils.bitmapToPng(bitmap));
                    picture.setMimeType("image/png");
                    picture.setDeployment(deployment);
                    dao.savePicture(picture);
                }
                break;
            }
            case LOGGER:
            {
                EntityDao dao = SelectionManager.getInstance().getTimelineStats();
                Deployment deployment = dao.getDeployment(id);
                if (deployment != null) {
                    LoggerPicture picture = (LoggerPicture) deployment.getPicture();
                    if (picture == null) {
                        picture = (LoggerPicture) dao.newPicture();
                    }
                    picture.setImageData(AppUtils.bitmapToPng(bitmap));
                    picture.setMimeType("image/png");
                    picture.setDeployment(deployment);
                    dao.savePicture(picture);
                }
                break;
            }
        }
    }

    /**
     * Gets or creates the alpha device record for alphaId, sets its model, persists it, and
     * returns the same object so the caller sees the stored type.
     */
    public LoggerDevice updateAlphaType(Integer alphaId, AlphaModel type) {
        SelectionManager selection = SelectionManager.getInstance();
        LoggerDevice alphaDevice = (LoggerDevice) selection.getPointStats().getOrCreateAlpha(alphaId);
        alphaDevice.setType(type);
        selection.getPointStats().updateAlpha(alphaDevice);
        return alphaDevice;
    }

    /**
     * Delegates to getOrCreateLogger with alphaId as the key, not to a plain findLogger lookup.
     */
    public NodeDevice findLoggerDevice(Integer alphaId) {
        return (NodeDevice) SelectionManager.getInstance().getSpanStats().getOrCreateLogger(alphaId);
    }

    /**
     * Same get-or-create, set and persist pattern as updateAlphaType, applied to the repeater
     * record in series stats.
     */
    public VersionedMeasurement updateRepeaterType(Integer repeaterId, LegacyScanModel type) {
        SelectionManager selection = SelectionManager.getInstance();
        VersionedMeasurement repeater = (VersionedMeasurement) selection.getSeriesStats().getOrCreateRepeater(repeaterId);
        repeater.setType(type);
        selection.getSeriesStats().updateRepeater(repeater);
        return repeater;
    }

    /**
     * Builds the list with the logger first, then its alpha deployment, then its repeater
     * deployment. Each linked parent is refreshed from its DAO before it is added, so the list
     * carries values as stored. For example, a logger with an alpha but no repeater gives [logger,
     * alpha]. A null logger gives an empty list.
     */
    private List<Deployment> collectLoggerChain(NodeDeployment logger) {
        List<Deployment> result = new ArrayList<>();
        if (logger != null) {
            result.add(logger);
            LoggerDeployment2 alphaDeployment = logger.getAlphaDeployment();
            if (alphaDeployment != null) {
                SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().refresh((AlphaDeployment) alphaDeployment);
                result.add(alphaDeployment);
            }
            RepeaterDeployment2 repeaterDeployment = logger.getRepeaterDeployment();
            if (repeaterDeployment != null) {
                SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().refresh((RepeaterDeployment) repeaterDeployment);
                result.add(repeaterDeployment);
            }
        }
        return result;
    }

    /**
     * Puts the repeater first, then every logger deployment found for its id, then its alpha
     * deployment. Only the alpha is refreshed; the loggers are added as the timeline store returns
     * them.
     */
    private List<Deployment> collectRepeaterChain(RepeaterDeployment2 repeater) {
        SelectionManager selection = SelectionManager.getInstance();
        List<Deployment> result = new ArrayList<>();
        if (repeater != null) {
            result.add(repeater);
            List<? extends NodeDeployment> loggers = selection.getTimelineStats().findDeploymentsForRepeater(repeater.getId());
            if (loggers != null && !loggers.isEmpty()) {
                result.addAll(loggers);
            }
            LoggerDeployment2 alphaDeployment = repeater.getAlphaDeployment();
            if (alphaDeployment != null) {
                SelectionManager.getDatabaseManager().getDb().getAlphaDeploymentDao().refresh((AlphaDeployment) alphaDeployment);
                result.add(alphaDeployment);
            }
        }
        return result;
    }

    /**
     * Puts the alpha first, then its logger deployments, then the repeater deployments that trend
     * stats getSeries returns for the alpha's id. Nothing is refreshed here.
     */
    private List<Deployment> collectAlphaTree(LoggerDeployment2 alpha) {
        SelectionManager selection = SelectionManager.getInstance();
        List<Deployment> result = new ArrayList<>();
        if (alpha != null) {
            result.add(alpha);
            List<? extends NodeDeployment> loggers = selection.getTimelineStats().findDeploymentsForAlpha(alpha.getId());
            if (loggers != null && !loggers.isEmpty()) {
                result.addAll(loggers);
            }
            List<? extends RepeaterDeployment2> repeaters = selection.getTrendStats().getSeries(alpha.getId());
            if (repeaters != null && !repeaters.isEmpty()) {
                result.addAll(repeaters);
            }
        }
        return result;
    }

    /**
     * Returns null when no deployment has that id or the type is not handled; otherwise it returns
     * a list that starts with the deployment itself. The casts assume each store returns the
     * database entity class for its kind.
     */
    public List<Deployment> getDeploymentChildren(DeviceType type, Integer deploymentId) {
        Deployment deployment = this.getDeployment(type, deploymentId);
        if (deployment != null) {
            switch (type) {
                case ALPHA:
                    return collectAlphaTree((AlphaDeployment) deployment);
                case REPEATER:
                    return collectRepeaterChain((RepeaterDeployment) deployment);
                case LOGGER:
                    return collectLoggerChain((LoggerDeployment) deployment);
            }
        }
        return null;
    }

    /**
     * Counts only the logger deployments found for the alpha's id; repeaters are not counted,
     * unlike collectAlphaTree. A null deployment or a null list gives 0.
     */
    public int countChildren(LoggerDeployment2 deployment) {
        SelectionManager selection = SelectionManager.getInstance();
        int count = 0;
        if (deployment != null) {
            List<? extends NodeDeployment> children = selection.getTimelineStats().findDeploymentsForAlpha(deployment.getId());
            if (children != null) {
                count = children.size();
            }
        }
        return count;
    }

    /**
     * Looks up by primary id in the store for the type, and returns null for an unhandled type.
     */
    public Deployment getDeployment(DeviceType type, Integer deploymentId) {
        SelectionManager selection = SelectionManager.getInstance();
        switch (type) {
            case ALPHA:
                return selection.getSampleStats().getDeployment(deploymentId);
            case REPEATER:
                return selection.getTrendStats().getDeployment(deploymentId);
            case LOGGER:
                return selection.getTimelineStats().getDeployment(deploymentId);
        }
        return null;
    }

    /**
     * Passes latestLoggerId and latestAlphaId in that order to
     * findCurrentDeploymentForAreaAndSerialNo, whichever store the type selects.
     */
    Deployment findDeployment(DeviceType type, Integer latestLoggerId, Integer latestAlphaId) {
        SelectionManager selection = SelectionManager.getInstance();
        switch (type) {
            case ALPHA:
                return selection.getSampleStats().findCurrentDeploymentForAreaAndSerialNo(latestLoggerId, latestAlphaId);
            case REPEATER:
                return selection.getTrendStats().findCurrentDeploymentForAreaAndSerialNo(latestLoggerId, latestAlphaId);
            case LOGGER:
                return selection.getTimelineStats().findCurrentDeploymentForAreaAndSerialNo(latestLoggerId, latestAlphaId);
        }
        return null;
    }

    /**
     * Alpha and logger devices are fetched with findAlpha and findLogger, while repeaters are
     * fetched by serial number.
     */
    public Device getDeploymentDevice(DeviceType type, Integer deviceId) {
        SelectionManager selection = SelectionManager.getInstance();
        switch (type) {
            case ALPHA:
                return selection.getPointStats().findAlpha(deviceId);
            case REPEATER:
                return selection.getSeriesStats().findRepeaterBySerialNo(deviceId);
            case LOGGER:
                return selection.getSpanStats().findLogger(deviceId);
        }
        return null;
    }

    /**
     * First gets or creates the alpha record keyed by loggerId, sets its model and persists it. It
     * then looks up the alpha keyed by alphaId. If found, the summary receives that device's
     * serial as loggerId and the settings record's serial as alphaId. The found device is
     * redeployed now against the settings record's id, and the new deployment's id goes into
     * repeaterId. If the lookup fails, the summary stays empty, but the type update has already
     * been written.
     */
    InstallSummary buildAlphaInstallation(Integer alphaId, Integer loggerId, AlphaModel type) {
        InstallSummary summary = new InstallSummary();

        SelectionManager selection = SelectionManager.getInstance();
        // Set model type for alpha device
        LoggerDevice alphaSettings = (LoggerDevice) selection.getPointStats().getOrCreateAlpha(loggerId);
        alphaSettings.setType(type);
        SelectionManager.getInstance().getPointStats().updateAlpha(alphaSettings);

        LoggerDevice logger = (LoggerDevice) selection.getPointStats().findAlpha(alphaId);
        if (logger != null) {
            summary.setLoggerId(logger.getSerialNo());
            summary.setAlphaId(alphaSettings.getSerialNo());

            // Arguments are the found device's id, the settings record's id and the current time;
            // a null result leaves repeaterId unset and no deployments added.
            LoggerDeployment2 alphaDeployment = (LoggerDeployment2) selection.getSampleStats().redeployAlpha(logger.getId(), alphaSettings.getId(), new Date());
            if (alphaDeployment != null) {
                summary.setRepeaterId(alphaDeployment.getId());
                // Add the logger deployments attached to the alpha deployment
                List<? extends NodeDeployment> children = selection.getTimelineStats().findDeploymentsForAlpha(alphaDeployment.getId());
                if (children != null) {
                    for (NodeDeployment lnd: children) {
                        summary.addDeployment((LoggerDeployment) lnd);
                    }
                }
            }
        }
        return summary;
    }

    /**
     * Mirrors buildAlphaInstallation for repeaters. The settings record is got or created by
     * alphaId and given the model type, the device is found by serial repeaterId, and
     * redeployRepeater runs from the first to the second. The logger deployments attached to the
     * new repeater deployment fill the summary.
     */
    InstallSummary buildRepeaterInstallation(Integer repeaterId, Integer alphaId, LegacyScanModel type) {
        InstallSummary summary = new InstallSummary();

        SelectionManager selection = SelectionManager.getInstance();
        // Set model type for repeater device
        VersionedMeasurement repeaterSettings = (VersionedMeasurement) selection.getSeriesStats().getOrCreateRepeater(alphaId);
        repeaterSettings.setType(type);
        SelectionManager.getInstance().getSeriesStats().updateRepeater(repeaterSettings);

        VersionedMeasurement repeater = (VersionedMeasurement) selection.getSeriesStats().findRepeaterBySerialNo(repeaterId);
        if (repeater!=null) {
            summary.setLoggerId(repeater.getSerialNo());
            summary.setAlphaId(repeaterSettings.getSerialNo());

            RepeaterDeployment2 repeaterDeployment = (RepeaterDeployment2) selection.getTrendStats().redeployRepeater(repeater.getId(), repeaterSettings.getId(), new Date());
            if (repeaterDeployment != null) {
                summary.setRepeaterId(repeaterDeployment.getId());
                // Add the logger deployments attached to the repeater deployment
                List<? extends NodeDeployment> children = selection.getTimelineStats().findDeploymentsForRepeater(repeaterDeployment.getId());
                if (children != null) {
                    for (NodeDeployment rnd: children) {
                        summary.addDeployment((LoggerDeployment) rnd);
                    }
                }
            }
        }
        return summary;
    }

    /**
     * Unlike the alpha and repeater builders, no model type is set. The settings record comes from
     * getOrCreateLogger by repeaterId, the device is found by loggerId, and transferDeployment
     * runs between their ids at the current time. Only that single resulting deployment is added
     * to the summary.
     */
    InstallSummary buildLoggerInstallation(Integer loggerId, Integer repeaterId) {
        InstallSummary summary = new InstallSummary();

        SelectionManager selection = SelectionManager.getInstance();
        NodeDevice repeaterSettings = (NodeDevice) selection.getSpanStats().getOrCreateLogger(repeaterId);

        NodeDevice logger = (NodeDevice) selection.getSpanStats().findLogger(loggerId);

        if (logger!=null) {
            summary.setLoggerId(logger.getSerialNo());
            summary.setAlphaId(repeaterSettings.getSerialNo());

            NodeDeployment loggerDeployment = (NodeDeployment) selection.getTimelineStats().transferDeployment(logger.getId(), repeaterSettings.getId(), new Date());
            if (loggerDeployment != null) {
                summary.setRepeaterId(loggerDeployment.getId());
                summary.addDeployment((LoggerDeployment) loggerDeployment);
            }
        }
        return summary;
    }

    /**
     * Finds the device for the type and id, then creates a deployment at the given position in the
     * area. It returns null when the device is missing or the type is unhandled. When a device is
     * found, area must be non-null because its id is read.
     */
    Deployment createDeployment(LatLong latLong, DeviceType deviceType, Integer deviceId, Area2 area) {
        switch (deviceType) {
            case ALPHA: {
                LoggerDevice device = (LoggerDevice) SelectionManager.getInstance().getPointStats().findAlpha(deviceId);
                if (device != null) {
                    return this.createAlphaDeployment(latLong, device, area);
                }
                break;
            }
            case REPEATER: {
                VersionedMeasurement device = (VersionedMeasurement) SelectionManager.getInstance().getSeriesStats().findRepeaterBySerialNo(deviceId);
                if (device != null) {
                    return this.createRepeaterDeployment(latLong, device, area);
                }
                break;
            }
            case LOGGER: {
                NodeDevice device = (NodeDevice) SelectionManager.getInstance().getSpanStats().findLogger(deviceId);
                if (device != null) {
                    return this.createLoggerDeployment(latLong, device, area);
                }
                break;
            }
        }
        return null;
    }

    /**
     * Converts the map position to the store's point type and stamps the deployment with the
     * current time.
     */
    private LoggerDeployment2 createAlphaDeployment(LatLong latLong, LoggerDevice alpha,
                                                    Area2 area) {
        SelectionManager selection = SelectionManager.getInstance();
        return (LoggerDeployment2) selection.getSampleStats().deployAlpha(
                alpha.getId(),
                area.getId(),
                GeoConverter.toGeoPoint(latLong),
                new Date());
    }

    /**
     * Logger counterpart of createAlphaDeployment, using timeline stats deployLogger with the same
     * argument order.
     */
    private NodeDeployment createLoggerDeployment(LatLong latLong, NodeDevice logger,
                                                  Area2 area) {
        SelectionManager selection = SelectionManager.getInstance();
        return (NodeDeployment) selection.getTimelineStats().deployLogger(
                logger.getId(),
                area.getId(),
                GeoConverter.toGeoPoint(latLong),
                new Date());
    }

    /**
     * Repeater counterpart, using trend stats deployRepeater with the same argument order.
     */
    private RepeaterDeployment2 createRepeaterDeployment(LatLong latLong, VersionedMeasurement repeater,
                                                        Area2 area2) {
        SelectionManager selection = SelectionManager.getInstance();
        return (RepeaterDeployment2) selection.getTrendStats().deployRepeater(
                repeater.getId(),
                area2.getId(),
                GeoConverter.toGeoPoint(latLong),
                new Date());
    }

    /**
     * Links the repeater to the alpha and saves it, then moves every logger deployment under that
     * repeater to the same alpha. This keeps each logger's alpha equal to its repeater's. Passing
     * null as alpha clears the links on both levels.
     */
    void assignRepeaterToAlpha(LoggerDeployment2 alpha, RepeaterDeployment2 repeater) {
        RepeaterDeployment nd = (RepeaterDeployment)repeater;
        nd.setAlphaDeployment(alpha);
        SelectionManager.getDatabaseManager().getDb().getRepeaterDeploymentDao().update(nd);

        // Move the repeater's logger deployments to the same alpha deployment
        List<? extends NodeDeployment> logger = SelectionManager.getInstance().getTimelineStats().findDeploymentsForRepeater(nd.getId());
        if (logger != null) {
            for (NodeDeployment ld : logger) {
                LoggerDeployment loggerNd = (LoggerDeployment) ld;
                loggerNd.setAlphaDeployment(alpha);
                SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(loggerNd);
            }
        }
    }

    void assignLoggerToAlpha(LoggerDeployment2 alpha, NodeDeployment logger) {
        LoggerDeployment loggerNd = (LoggerDeployment) logger;
        loggerNd.setAlphaDeployment(alpha);
        // Clearing the repeater link makes the logger hang directly off the alpha, so no repeater
        // link remains whose alpha could differ.
        loggerNd.setRepeaterDeployment(null);
        SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(loggerNd);
    }

    /**
     * Sets the repeater link and copies the repeater's alpha to the logger only when the repeater
     * has one; otherwise the logger keeps its previous alpha link. Both changes are saved in one
     * update at the end.
     */
    void assignLoggerToRepeater(RepeaterDeployment2 repeater, NodeDeployment logger) {
        LoggerDeployment loggerNd = (LoggerDeployment) logger;
        loggerNd.setRepeaterDeployment(repeater);

        LoggerDeployment2 alpha = ((RepeaterDeployment)repeater).getAlphaDeployment();
        if (alpha != null) {
            loggerNd.setAlphaDeployment(alpha);
        }

        SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(loggerNd);
    }

}
