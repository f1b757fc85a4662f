package app.pelriro;

import androidx.annotation.NonNull;

import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.node.NodeDeployment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides logging operations for {@link ChunkImporter}.
 */
public class PelriRoLogger<DT, TI> {

    /**
     * Every message starts with "Chunk Import:" so import events can be grouped.
     */
    private static final Logger LOG = LoggerFactory.getLogger(PelriRoLogger.class);

    /**
     * Render a log message denoting a {@link DeviceType} having been deployed at 0/0 lat/lon when no
     * latitude/longitude were found in the appropriate chunks of the import set.
     *
     * @param deviceType The type of the device deployed
     * @param serialNo   The serial number
     * @param areaName   The name of the area
     */
    public void warnMissingCoordinates(@NonNull DeviceType deviceType, int serialNo, @NonNull String areaName) {
        // This warning fires after the fact: the device is already placed at 0/0 and assigned to
        // the area.
        LOG.warn("Chunk Import: Due to missing coordinates, [{}] [{}] has been deployed at 0/0 latitude/longitude (i. e. at the intersection of equator and Greenwich meridian) and assigned to area [{}]",
                deviceType.name(), serialNo, areaName);
    }

    public void logPositionChanged(@NonNull NodeDeployment<DT, TI> deployment) {
        LOG.debug("Chunk Import: Position of logger with deployment ID [{}] changed to [{}/{}]",
                deployment.getId(), deployment.getLat(), deployment.getLon());
    }

    /**
     * Skipping an alpha also skips everything under it. The message names the project whose deploy
     * or measurement time it clashes with.
     */
    public void warnAlphaSkipped(int serialNo, int projectId) {
        LOG.warn("Chunk Import: Alpha [{}] and all assigned repeaters and loggers have been skipped because it is deployed at the same deploy time or measurement time in project with ID [{}]", serialNo, projectId);
    }

    /**
     * Unlike alphas and repeaters, a logger may be skipped only in part, for some of its
     * measurements.
     */
    public void warnLoggerSkipped(int serialNo, int projectId) {
        LOG.warn("Chunk Import: Logger [{}] has been skipped, or some or all of its measurements have been skipped because it is deployed at the same deploy time or measurement time in project with ID [{}]", serialNo, projectId);
    }

    public void warnRepeaterSkipped(int serialNo, int projectId) {
        LOG.warn("Chunk Import: Repeater [{}] and all assigned loggers have been skipped because it is deployed at the same deploy time or measurement time in project with ID [{}]", serialNo, projectId);
    }

    /**
     * Logged with the logger's ID, not its serial number.
     */
    public void warnSoundSkipped(int id, @NonNull DT time) {
        LOG.warn("Chunk Import: Skipped sound signal for logger [{}] because its start time [{}] is in the future", id, time);
    }
}
