/*
 * Applies a resolution record to the current logger device and to the node deployments linked to
 * the current logger deployment. Device fields are copied only when the context holds a device and
 * the record reports itself as resolved. Each entry is then matched by its offset to a node
 * deployment's device serial number. Its antenna value becomes the connector type of that node
 * deployment, and of the node deployment's repeater deployment if one exists. Each of these is
 * saved through its own DAO.
 */
package app.logger.importer;

import app.pelriro.ImportContext;
import app.db.repo.dao.SeriesDao;
import app.device.StorageSlot;
import app.operating.AreaRecord;
import app.protocol.records.ResolutionInfo;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.node.NodeDeployment;
import measurement.repeater.RepeaterDeployment2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Imports device settings
 */

public class DeviceSettingsImporter<DT, TI> {

    //region Creation

    private ImportContext<?, DT, TI> context;


    public DeviceSettingsImporter(ImportContext<?, DT, TI> context) {
        this.context = context;
    }

    //endregion "Creation"

    public void applyDeviceSettings(ResolutionInfo<DT, ?> resolutionInfo){
        LoggerDevice<DT> scanReport = context.getScanReport();
        // If no device is in the context, or the record is not resolved, these device fields are
        // left unchanged, and the entries below are still processed.
        if(scanReport != null && resolutionInfo.isResolved()) {
            scanReport.setTimezoneOffsetMinutes(resolutionInfo.version);
            scanReport.setHistogramStartMinuteOfDay(resolutionInfo.countA);
            scanReport.setHistogramNumberOfSamples(resolutionInfo.countB);
            scanReport.setHistogramSampleInterval(resolutionInfo.countC);
            scanReport.setCommDeviceFixedTo(resolutionInfo.resolvedText);
            scanReport.setCommDeviceResolvedTo(resolutionInfo.resolvedDetail);
        }

        // Also set antenna connector types
        ResolutionInfo.ResolutionEntry[] entries = resolutionInfo.entries;
        // This is the logger deployment set by the deployment import; only its id is used. Without
        // it, all entries are ignored.
        AreaRecord project = context.getTertiaryInfo();
        if(entries != null && project != null) {
            SeriesDao<?, ?, DT, TI> seriesD = context.getSource().getSeriesDao();
            List<? extends NodeDeployment<DT, TI>> seriesList = seriesD.findDeploymentsForAlpha(project.getId());

            // Keyed by device serial number. Deployments without a device are left out, and if two
            // deployments share a serial number, the later one in the list wins.
            Map<Integer, NodeDeployment<DT, TI>> deploymentsMap = new HashMap<>();
            if(seriesList != null) {
                for (NodeDeployment<DT, TI> deployment : seriesList) {
                    if(deployment.getDevice() != null) {
                        deploymentsMap.put(deployment.getDevice().getSerialNo(), deployment);
                    }
                }
            }

            for (ResolutionInfo.ResolutionEntry entry : entries) {
                // The entry's offset is used as the serial number. Entries with no matching
                // deployment are skipped without a warning.
                NodeDeployment<DT, TI> deployment = deploymentsMap.get(entry.offset);

                if (deployment != null) {
                    deployment.setAntennaConnectorType(StorageSlot.fromId(entry.antenna));
                    seriesD.saveDeployment(deployment);

                    // The repeater deployment gets the same connector type and is saved through
                    // the track DAO, not the series DAO.
                    RepeaterDeployment2 repeaterDeployment = deployment.getRepeaterDeployment();
                    if(repeaterDeployment != null) {
                        repeaterDeployment.setAntennaConnectorType(StorageSlot.fromId(entry.antenna));
                        context.getSource().getTrackDao().saveDeployment(repeaterDeployment);
                    }
                }
            }
        }
    }
}
