/*
 * Builds DeviceItem lists for the status screens from the deployments that SelectionManager holds.
 * Each create method turns one kind of deployment into its subclass. It copies the coordinates,
 * reachability and RSSI, then sets a display name from localized labels and the item's
 * reachability and RSSI text, so the name must be set after those values. getAllDeviceItems picks
 * the create method by the deployment's runtime class, and getDeviceItems covers only project
 * deployments. getRepeaterItemsWithChildren collects the alpha and the loggers linked to one
 * repeater. In NB-IoT mode, logger items take extra data from the map given to setInfoBySerial,
 * which must be set before building for that data to appear.
 */
package eu.alvavan.zonescan.install.device.status;

import android.content.Context;

import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Device;
import app.sensor.deployment.device.DeviceType;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerStatus;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.repeater.RepeaterDeployment2;
import app.selection.SelectionManager;

import eu.alvavan.common.android.model.db.Alpha;
import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.device.DeviceListFragment;
import eu.alvavan.zonescan.install.mail.TestMailTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class DeviceItemBuilder {

    private Context context;

    /**
     * Keyed by device serial number; while this is null, NB-IoT logger items get no info and show
     * "-".
     */
    private Map<Integer, NbIotInfo> infoBySerial;

    public DeviceItemBuilder(Context context) {
        this.context = context;
    }

    /**
     * The connection type comes from the Alpha device record. The test email time is looked up in
     * point stats by the alpha device's id under TestMailTask.TIME_KEY. The latest measurement is
     * looked up in rate stats by the deployment id.
     */
    private DeviceItem createAlphaItem(LoggerDeployment2 deployment) {

        Alpha alpha = (Alpha) deployment.getDevice();
        MeasurementStatusItem alphaItem = new MeasurementStatusItem(
                DeviceType.ALPHA, alpha.getType(), deployment.getId(), deployment.getDevice().getSerialNo());

        alphaItem.setCoord(deployment.getCoord());

        Date testEmailDate = (Date) SelectionManager.getInstance().getPointStats().getValue(alpha.getId(), TestMailTask.TIME_KEY);
        alphaItem.setTestEmailDate(testEmailDate);

        alphaItem.setReachabilityCount(deployment.getReachabilityCount());
        alphaItem.setRssi(deployment.getRssi());

        // With no measurement the date stays null, and the status text then falls back to the test
        // email date.
        LoggerStatus alphaStatus = (LoggerStatus) SelectionManager.getInstance().getRateStats().getLatestMeasurement(deployment.getId());
        if (alphaStatus != null) {
            Date alphaMeasDate = (Date) alphaStatus.getMeasStartTime();
            alphaItem.setAlphaMeasurementDate(alphaMeasDate);
        }

        // The name holds only reachability and is built after setReachabilityCount; a count of 1
        // gives the label followed by " 80%".
        alphaItem.setName(context.getString(R.string.Reachability) + " " + alphaItem.getReachabilityText());

        return alphaItem;
    }

    private DeviceItem createLoggerItem(NodeDeployment deployment) {
        // The NB-IoT flag is read when each item is built, so every logger in one call takes the
        // same branch unless the mode changes during the call.
        return SelectionManager.getInstance().isNbiot() ? createSimpleLoggerItem(deployment) : createLoggerItemWithDeployments(deployment);
    }

    private DeviceItem createRepeaterItem(RepeaterDeployment2 deployment) {

        RepeaterItem repeaterItem = new RepeaterItem(DeviceType.REPEATER, deployment.getId(), deployment.getDevice().getSerialNo());
        repeaterItem.setCoord(deployment.getCoord());

        repeaterItem.setAntennaConnector(deployment.getAntennaConnectorType());

        repeaterItem.setReachabilityCount(deployment.getReachabilityCount());
        repeaterItem.setRssi(deployment.getRssi());

        LoggerDeployment2 alphaDeployment = deployment.getAlphaDeployment();
        if (alphaDeployment != null) {
            // A null serial is possible when the alpha deployment has no device; the repeater then
            // counts as unassigned.
            repeaterItem.setAlphaSerial(getAlphaSerialNo(alphaDeployment));
        }

        repeaterItem.setName(context.getString(R.string.Reachability) + " " + repeaterItem.getReachabilityText() + ", " +
                context.getString(R.string.Rssi) + " " + repeaterItem.getRssiText());

        return repeaterItem;
    }

    /**
     * Radio-mode logger: it records the antenna connector and the serials of the linked alpha and
     * repeater, which LoggerItem uses for isAssigned and for its assignment text.
     */
    private DeviceItem createLoggerItemWithDeployments(NodeDeployment deployment) {

        LoggerItem loggerItem = new LoggerItem(DeviceType.LOGGER, deployment.getId(), deployment.getDevice().getSerialNo());
        loggerItem.setCoord(deployment.getCoord());

        loggerItem.setAntennaConnector(deployment.getAntennaConnectorType());

        loggerItem.setReachabilityCount(deployment.getReachabilityCount());
        loggerItem.setRssi(deployment.getRssi());

        LoggerDeployment2 alphaDeployment = deployment.getAlphaDeployment();
        if (alphaDeployment != null) {
            loggerItem.setAlphaSerial(getAlphaSerialNo(alphaDeployment));
        }

        RepeaterDeployment2 repeaterDeployment = deployment.getRepeaterDeployment();
        if (repeaterDeployment != null) {
            loggerItem.setRepeaterSerial(getRepeaterSerialNo(repeaterDeployment));
        }

        loggerItem.setName(context.getString(R.string.Reachability) + " " + loggerItem.getReachabilityText() + ", " +
                context.getString(R.string.Rssi) + " " + loggerItem.getRssiText());

        return loggerItem;
    }

    /**
     * NB-IoT logger: it has no antenna or link serials, and its info is looked up by the device
     * serial. A serial missing from the map gives null info.
     */
    private DeviceItem createSimpleLoggerItem(NodeDeployment deployment) {

        LoggerItem loggerItem = new LoggerItem(DeviceType.LOGGER, deployment.getId(), deployment.getDevice().getSerialNo());
        loggerItem.setCoord(deployment.getCoord());

        loggerItem.setReachabilityCount(deployment.getReachabilityCount());
        loggerItem.setRssi(deployment.getRssi());

        if (infoBySerial != null) {
            loggerItem.setInfo(infoBySerial.get(deployment.getDevice().getSerialNo()));
        }

        loggerItem.setName(context.getString(R.string.Reachability) + " " + loggerItem.getReachabilityText() + ", " +
                context.getString(R.string.Rssi) + " " + loggerItem.getRssiText());

        return loggerItem;
    }

    /**
     * Null-safe at both levels, returning null if either the deployment or its device is missing.
     */
    private Integer getAlphaSerialNo(LoggerDeployment2 alphaDeployment) {

        Integer alphaSerial = null;
        if (alphaDeployment != null) {
            Device alphaDevice = alphaDeployment.getDevice();
            if (alphaDevice != null) {
                alphaSerial = alphaDevice.getSerialNo();
            }
        }
        return alphaSerial;
    }

    private Integer getRepeaterSerialNo(RepeaterDeployment2 repeaterDeployment) {

        Integer repeaterSerial = null;
        if (repeaterDeployment != null) {
            Device repeaterDevice = repeaterDeployment.getDevice();
            if (repeaterDevice != null) {
                repeaterSerial = repeaterDevice.getSerialNo();
            }
        }
        return repeaterSerial;
    }

    /**
     * Only project deployments are turned into alpha items, so repeaters and loggers are left out.
     */
    public List<DeviceItem> getDeviceItems() {

        SelectionManager selectionManager = SelectionManager.getInstance();
        List<DeviceItem> deviceItems = new ArrayList<>();

        List<? extends LoggerDeployment2> alphas = selectionManager.getDeploymentsInProject();

        for (LoggerDeployment2 alpha : alphas) {

            DeviceItem alphaItem = createAlphaItem(alpha);
            if (alphaItem != null) {
                deviceItems.add(alphaItem);
            }
        }

        return deviceItems;
    }

    /**
     * Items follow the order project deployments, then repeater deployments, then measurements.
     * The instanceof checks run in the order shown and the first match wins; a deployment of none
     * of the three classes adds no item.
     */
    public List<DeviceItem> getAllDeviceItems() {

        SelectionManager selectionManager = SelectionManager.getInstance();
        List<DeviceItem> deviceItems = new ArrayList<>();

        List<Deployment> deployments = new ArrayList<>();
        deployments.addAll(selectionManager.getDeploymentsInProject());
        deployments.addAll(selectionManager.getRepeaterDeployments());
        deployments.addAll(selectionManager.getMeasurements());

        for (Deployment deployment : deployments) {
            DeviceItem deviceItem = null;

            if (deployment instanceof LoggerDeployment2) {
                deviceItem = createAlphaItem((LoggerDeployment2) deployment);

            } else if (deployment instanceof RepeaterDeployment2) {
                deviceItem = createRepeaterItem((RepeaterDeployment2) deployment);

            } else if (deployment instanceof NodeDeployment) {
                deviceItem = createLoggerItem((NodeDeployment) deployment);
            }

            if (deviceItem != null) {
                deviceItems.add(deviceItem);
            }
        }

        return deviceItems;
    }

    /**
     * A null filter returns the same list instance, not a copy. Otherwise a new list keeps the
     * matching items in their original order.
     */
    public List<DeviceItem> filterItems(List<DeviceItem> items, DeviceListFragment.DeviceFilter filter) {

        if (filter == null) {
            return items;
        }

        List<DeviceItem> matchedItems = new ArrayList<>();
        for (DeviceItem item : items) {
            if (filter.matches(item)) {
                matchedItems.add(item);
            }
        }
        return matchedItems;
    }

    /**
     * An id unknown to trend stats gives an empty list. The repeater item itself is not added; it
     * is built only so its RSSI text can be used as the alpha item's name.
     */
    public List<DeviceItem> getRepeaterItemsWithChildren(Integer repeaterId) {

        List<DeviceItem> items = new ArrayList<>();

        RepeaterDeployment2 repeaterDeployment = (RepeaterDeployment2) SelectionManager.getInstance().getTrendStats().getDeployment(repeaterId);
        if (repeaterDeployment != null) {

            DeviceItem repeaterItem = createRepeaterItem(repeaterDeployment);

            LoggerDeployment2 alphaDeployment = repeaterDeployment.getAlphaDeployment();
            if (alphaDeployment != null) {
                DeviceItem alphaItem = createAlphaItem(alphaDeployment);
                alphaItem.setName(context.getString(R.string.Rssi) + " " + repeaterItem.getRssiText());
                items.add(alphaItem);
            }

            List<? extends NodeDeployment> loggerDeployments = SelectionManager.getInstance().getTimelineStats().findDeploymentsForRepeater(repeaterDeployment.getId());
            if (loggerDeployments != null) {
                for (NodeDeployment loggerDeployment : loggerDeployments) {
                    DeviceItem loggerItem = createLoggerItem(loggerDeployment);
                    // Here each logger's name is replaced with its own RSSI text only, without the
                    // reachability part.
                    loggerItem.setName(context.getString(R.string.Rssi) + " " + loggerItem.getRssiText());
                    items.add(loggerItem);
                }
            }
        }

        return items;
    }

    /**
     * Returns this so the call can be chained before the build methods.
     */
    public DeviceItemBuilder setInfoBySerial(Map<Integer, NbIotInfo> infoBySerial) {
        this.infoBySerial = infoBySerial;
        return this;
    }

}
