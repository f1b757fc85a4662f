/*
 * Builds projects through SelectionManager's stores and exports one day of a project with
 * ChunkExporter to a .zbz archive. It then replaces the database with an empty one, unpacks the
 * archive with StreamAttachmentSource and imports each .zbn with ChunkImporter. The asserts check
 * that deployments, the links between them, readings, pictures and signals come back.
 * emptyDatabase reuses the per-test open and close steps, so selection is replaced mid-test and
 * entities from before hold ids that no longer refer to rows. Lookups after import therefore go by
 * project name, area name and serial.
 */
package app.pelriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.data.export.ChunkExporter;
import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.device.StorageSlot;
import app.device.importer.DeviceSetImporter;
import app.geo.model.GeoCoord;
import app.mail.fetch.StreamAttachmentSource;
import app.operating.OperatingType;
import app.pipe.config.PrefsUtil;
import app.sound2.AudioEncoding;
import app.sound2.SoundPurpose;
import app.selection.SelectionManager;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.logger.LoggerStatus;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import datetime.DateAdapter;
import eu.alvavan.common.android.model.db.helper.DatabaseHelper;
import eu.alvavan.zonescan.install.Screens;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.RssiHolder;
import measurement.repeater.VersionedMeasurement;
import measurement.signal.Measurement2;
import measurement.signal.SignalBlock;
import measurement.signal.SignalMeasurement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Project files through the app's own classes: a project exported by ChunkExporter to a .zbz,
 * unpacked as ImportTask's attachment source does and imported by ChunkImporter into an empty
 * database, also beside a project that holds one of its devices; a device set file.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProjectFileJobsTest {

    private static final long DAY = 24 * 3600000L;

    private Application app;
    private SelectionManager selection;

    @Before
    public void openDatabase() {
        app = RuntimeEnvironment.getApplication();
        SelectionManager.init2(app);
        selection = SelectionManager.getInstance();
    }

    @After
    public void closeDatabase() {
        Screens.dropApplication();
    }

    /** Drops the database file and opens an empty one, as on another phone. */
    private void emptyDatabase() throws Exception {
        // Closes first so the database file is no longer in use. It then deletes the file under
        // the configured name and opens an empty one, which reassigns selection.
        closeDatabase();
        app.deleteDatabase(PrefsUtil.getDatabaseName(app));
        openDatabase();
    }

    /** The export ProjectUploadTask runs, for one day; fails on an error reported to the listener. */
    private File exportProject(int projectId, Date day) {
        ChunkExporter exporter = new ChunkExporter(app);
        exporter.setProjectId(projectId);
        // No area is set, so the export is not limited to one area; the test expects both North
        // and South back.
        exporter.setAreaId(null);
        List<Exception> errors = new ArrayList<>();
        exporter.setExportListener(new ChunkExporter.ExportListener() {
            @Override
            public void onError(Exception e) {
                errors.add(e);
            }

            @Override
            public void onProgress(int exported) {
            }
        });
        File zbz = exporter.exportFile(day, day);
        // Comparing the list's text with "[]" shows the messages of any reported errors when it
        // fails.
        assertEquals("[]", errors.toString());
        return zbz;
    }

    /** The import ImportTask runs for a downloaded .zbz: unpacked by the attachment source, each .zbn imported. */
    private String importArchive(File zbz) throws Exception {
        String projectName = null;
        try (InputStream in = new FileInputStream(zbz)) {
            // Each .zbn from the archive gets its own importer. The returned name is that of the
            // last one, or null if the archive held none.
            for (File zbn : new StreamAttachmentSource(app, in, zbz.getName()).load()) {
                ChunkImporter<Date, Date, Date> importer = new ChunkImporter<>(selection.getDataProvider(), null);
                try (InputStream chunks = new FileInputStream(zbn)) {
                    importer.importChunks(chunks, null);
                }
                projectName = importer.getProjectName();
            }
        }
        return projectName;
    }

    private static Date seconds(long millis) {
        // Drops the milliseconds, for example 1234567 becomes 1234000, so the exact deploy time
        // asserted after import does not depend on sub-second parts.
        return new Date(millis / 1000 * 1000);
    }

    @Test
    public void projectExportedAsZbzImportsBackIntoAnEmptyDatabase() throws Exception {
        // day is the start of the day two days ago. Deployment is ten days before that plus
        // 29730000 ms, that is 8 h 15 min 30 s.
        Date day = DateAdapter.INSTANCE.startOfDay(new Date(System.currentTimeMillis() - 2 * DAY));
        Date deployed = seconds(day.getTime() - 10 * DAY + 29730000L);

        Project2<Date> project = selection.getMeasStore().createProject("Harbour West", OperatingType.ALPHA);
        Area2 north = selection.getDayStats().createArea(project.getId(), "North");
        // South gets only an unlinked logger, to check that a second area and a deployment without
        // an alpha survive the round trip.
        Area2 south = selection.getDayStats().createArea(project.getId(), "South");

        LoggerDevice<Date> alphaDevice = selection.getPointStats().getOrCreateAlpha(1001);
        alphaDevice.setType(AlphaModel.ALPHA_V2);
        alphaDevice.setVersion(12);
        selection.getPointStats().updateAlpha(alphaDevice);
        LoggerDeployment2<Date> alpha = selection.getSampleStats().deployAlpha(alphaDevice.getId(), north.getId(), new GeoCoord(52.1, 5.1), deployed);
        alpha.setGpsQuality(7);
        alpha.setReachabilityCount(3);
        selection.getSampleStats().saveDeployment(alpha);
        // The alpha reading starts at 10:00 on the exported day, so it is found again by that day.
        LoggerStatus<Date> alphaReading = selection.getRateStats().createMeasurement(project);
        alphaReading.setMeasStartTime(new Date(day.getTime() + 10 * 3600000L));
        alphaReading.setReadTime(alphaReading.getMeasStartTime());
        alphaReading.setBattVoltage(3.6);
        alphaReading.setTempMin(-2.5);
        alphaReading.setTempMax(18.5);
        alphaReading.setDeployment(alpha);
        selection.getRateStats().saveMeasurement(alphaReading);

        VersionedMeasurement<Date, Date> repeaterDevice = selection.getSeriesStats().getOrCreateRepeater(2001);
        repeaterDevice.setType(LegacyScanModel.ZS820);
        repeaterDevice.setVersion(3);
        selection.getSeriesStats().updateRepeater(repeaterDevice);
        RepeaterDeployment2<Date, Date> repeater = selection.getTrendStats().deployRepeater(repeaterDevice.getId(), north.getId(), new GeoCoord(52.2, 5.2), deployed);
        repeater.setAlphaDeployment(alpha);
        repeater.setPosition("Pole 3");
        selection.getTrendStats().saveDeployment(repeater);
        RssiHolder<Date> repeaterReading = selection.getRangeStats().createMeasurement(project);
        repeaterReading.setMeasStartTime(new Date(day.getTime() + 3 * 3600000L));
        repeaterReading.setReadTime(repeaterReading.getMeasStartTime());
        // (2730 + 800) * 3 / 4095 is about 2.586. The assert later compares with the same stored
        // value, so only the round trip matters.
        repeaterReading.setBattVoltage((2730 + 80 * 10) * 3 / 4095.0);
        repeaterReading.setTempMin(4.0);
        repeaterReading.setTempMax(9.5);
        repeaterReading.setDeployment(repeater);
        selection.getRangeStats().saveMeasurement(repeaterReading);

        NodeDevice<Date, Date> loggerDevice = selection.getSpanStats().getOrCreateLogger(3001);
        loggerDevice.setType(ScanModel.HISCAN);
        loggerDevice.setVersion(5);
        selection.getSpanStats().updateLogger(loggerDevice);
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().deployLogger(loggerDevice.getId(), north.getId(), new GeoCoord(52.3, 5.3), deployed);
        logger.setRepeaterDeployment(repeater);
        logger.setAlphaDeployment(alpha);
        logger.setPosition("Valve 12");
        logger.setRssi(-70);
        logger.setGpsQuality(4);
        logger.setAntennaConnectorType(StorageSlot.EXTERNAL_2);
        selection.getTimelineStats().saveDeployment(logger);
        Picture photo = selection.getTimelineStats().newPicture();
        photo.setMimeType("image/jpeg");
        photo.setImageData(new byte[] {1, 2, 3, 4});
        photo.setDeployment(logger);
        selection.getTimelineStats().savePicture(photo);
        Measurement2<Date, Date> reading = selection.getIntervalStats().createMeasurement(project);
        reading.setMeasStartTime(new Date(day.getTime() + 2 * 3600000L));
        reading.setReadTime(reading.getMeasStartTime());
        reading.setMeasStopTime(reading.getMeasStartTime());
        reading.setLeakValue(87);
        reading.setAmpLevel(12.5);
        // (2730 + 500) * 3 / 4095 is about 2.366 and is compared after import to within 1e-9.
        reading.setBattVoltage((2730 + 50 * 10) * 3 / 4095.0);
        reading.setTempMin(8.0);
        reading.setTempMax(21.5);
        reading.setSamplingTime(15);
        reading.setDeployment(logger);
        // 16-bit values 0, 100, 510, 50 (little endian), scaled into bytes on export
        selection.getIntervalStats().writeBlob(reading, new byte[] {0, 0, 100, 0, (byte) 0xFE, 1, 50, 0});
        // One hour before the reading start. It serves as the signal's start and prepare time and
        // the block's start, and the prepare time is asserted after import.
        Date prepared = new Date(reading.getMeasStartTime().getTime() - 3600000L);
        SignalMeasurement<Date> signal = selection.getIntervalStats().getHead();
        signal.setMeasurement(reading);
        signal.setMeasStartTime(prepared);
        signal.setPrepareTime(prepared);
        signal.setReadTime(reading.getMeasStartTime());
        // 4000 Hz with 16-bit samples. The single 8-byte block holds four little-endian samples,
        // 1, 2, 3 and 4.
        signal.setSamplingRate(4000);
        signal.setSoundSignalType(AudioEncoding.PCM_16BIT);
        signal.setSoundSignalPurpose(SoundPurpose.MICROPHONE);
        SignalBlock<Date> block = selection.getIntervalStats().addEntry(signal);
        block.setMeasStartTime(prepared);
        block.setData(new byte[] {1, 0, 2, 0, 3, 0, 4, 0});
        // Saves the block list for the signal. Without it the imported signal would have no blocks
        // to compare.
        selection.getIntervalStats().setItems(signal, Collections.singletonList(block));

        NodeDevice<Date, Date> southDevice = selection.getSpanStats().getOrCreateLogger(3002);
        selection.getTimelineStats().deployLogger(southDevice.getId(), south.getId(), new GeoCoord(52.4, 5.4), deployed);

        File zbz = exportProject(project.getId(), day);
        // The archive is named from the project with the space turned into an underscore: "Harbour
        // West" becomes "Harbour_West.zbz".
        assertEquals("Harbour_West.zbz", zbz.getName());

        emptyDatabase();
        // Another project exists before the import, so the imported one cannot rely on being the
        // database's only project or on its old ids.
        selection.getMeasStore().createProject("Airport", OperatingType.ALPHA);
        assertEquals("Harbour West", importArchive(zbz));

        Project2<Date> imported = selection.getMeasStore().findProjectByName("Harbour West");
        assertEquals(OperatingType.ALPHA, imported.getOperatingType());
        Area2 importedNorth = selection.getDayStats().findAreaForProjectAndName(imported.getId(), "North");
        assertNotNull(selection.getDayStats().findAreaForProjectAndName(imported.getId(), "South"));

        // Looked up by project and serial, because the ids from before the import no longer refer
        // to rows.
        LoggerDeployment2<Date> alpha2 = selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(imported.getId(), 1001);
        assertEquals(importedNorth.getId(), alpha2.getArea().getId());
        assertEquals(deployed, alpha2.getDeployTime());
        assertEquals(52.1, alpha2.getLat(), 1e-6);
        assertEquals(Integer.valueOf(7), alpha2.getGpsQuality());
        assertEquals(3, alpha2.getReachabilityCount());
        assertEquals(AlphaModel.ALPHA_V2, alpha2.getDevice().getType());
        assertEquals(Integer.valueOf(12), alpha2.getDevice().getVersion());
        // Found by deployment and day, which works only if the reading's start still lies on that
        // day after import.
        LoggerStatus<Date> alphaReading2 = selection.getRateStats().getMeasurementForDeploymentAndDate(alpha2.getId(), day);
        assertEquals(alphaReading.getMeasStartTime(), alphaReading2.getMeasStartTime());
        assertEquals(3.6, alphaReading2.getBattVoltage(), 1e-9);
        assertEquals(-2.5, alphaReading2.getTempMin(), 1e-9);

        RepeaterDeployment2<Date, Date> repeater2 = selection.getTrendStats().findCurrentDeploymentForProjectAndSerialNo(imported.getId(), 2001);
        assertEquals(alpha2.getId(), repeater2.getAlphaDeployment().getId());
        assertEquals("Pole 3", repeater2.getPosition());
        assertEquals(LegacyScanModel.ZS820, repeater2.getDevice().getType());
        assertEquals(Integer.valueOf(3), repeater2.getDevice().getVersion());
        RssiHolder<Date> repeaterReading2 = selection.getRangeStats().getMeasurementForDeploymentAndDate(repeater2.getId(), day);
        assertEquals(repeaterReading.getBattVoltage(), repeaterReading2.getBattVoltage(), 1e-9);
        assertEquals(9.5, repeaterReading2.getTempMax(), 1e-9);

        NodeDeployment<Date, Date> logger2 = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(imported.getId(), 3001);
        assertEquals(repeater2.getId(), logger2.getRepeaterDeployment().getId());
        assertEquals(alpha2.getId(), logger2.getAlphaDeployment().getId());
        assertEquals("Valve 12", logger2.getPosition());
        assertEquals(-70, logger2.getRssi());
        assertEquals(StorageSlot.EXTERNAL_2, logger2.getAntennaConnectorType());
        assertEquals(Integer.valueOf(5), logger2.getDevice().getVersion());
        assertArrayEquals(new byte[] {1, 2, 3, 4}, logger2.getPicture().getImageData());
        Measurement2<Date, Date> reading2 = selection.getIntervalStats().getMeasurementForDeploymentAndDate(logger2.getId(), day);
        assertEquals(reading.getMeasStartTime(), reading2.getMeasStartTime());
        assertEquals(87, reading2.getLeakValue());
        assertEquals(12.5, reading2.getAmpLevel(), 1e-9);
        assertEquals(reading.getBattVoltage(), reading2.getBattVoltage(), 1e-9);
        assertEquals(21.5, reading2.getTempMax(), 1e-9);
        assertEquals(15, reading2.getSamplingTime());
        // The test expects the exact 16-bit values back, including 510, which does not fit a
        // single byte.
        assertArrayEquals(new int[] {0, 100, 510, 50}, reading2.getHistogramAsIntArray());
        SignalMeasurement<Date> signal2 = reading2.getSoundSignal();
        assertEquals(prepared, signal2.getPrepareTime());
        assertEquals(SoundPurpose.MICROPHONE, signal2.getSoundSignalPurpose());
        assertEquals(4000.0, signal2.getSamplingRate(), 1e-9);
        assertArrayEquals(block.getData(), signal2.getSignalBlocksNonNull()[0].getData());

        NodeDeployment<Date, Date> south2 = selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(imported.getId(), 3002);
        assertEquals("South", south2.getArea().getName());
        // The South logger had no alpha before export and must not be linked to one on import.
        assertNull(south2.getAlphaDeployment());
    }

    /**
     * An alpha that is deployed in another project at the same time is skipped with everything
     * under it, and the rest of the project is imported instead of the import aborting.
     */
    @Test
    public void deviceDeployedInAnotherProjectIsSkippedOnImport() throws Exception {
        Date day = DateAdapter.INSTANCE.startOfDay(new Date(System.currentTimeMillis() - 2 * DAY));
        // Deployed ten days before the exported day at midnight, a day after the alpha's
        // deployment in the other project below.
        Date deployed = seconds(day.getTime() - 10 * DAY);
        Project2<Date> project = selection.getMeasStore().createProject("Harbour", OperatingType.ALPHA);
        Area2 north = selection.getDayStats().createArea(project.getId(), "North");
        int alphaId = selection.getPointStats().getOrCreateAlpha(1001).getId();
        LoggerDeployment2<Date> alpha = selection.getSampleStats().deployAlpha(alphaId, north.getId(), new GeoCoord(52.1, 5.1), deployed);
        int loggerId = selection.getSpanStats().getOrCreateLogger(3001).getId();
        NodeDeployment<Date, Date> logger = selection.getTimelineStats().deployLogger(loggerId, north.getId(), new GeoCoord(52.3, 5.3), deployed);
        logger.setAlphaDeployment(alpha);
        selection.getTimelineStats().saveDeployment(logger);
        File zbz = exportProject(project.getId(), day);

        emptyDatabase();
        Project2<Date> airport = selection.getMeasStore().createProject("Airport", OperatingType.ALPHA);
        Area2 gate = selection.getDayStats().createArea(airport.getId(), "Gate");
        int otherAlphaId = selection.getPointStats().getOrCreateAlpha(1001).getId();
        // The same serial, deployed in Airport a day before the archive's deployment, so both
        // deployments would be current at once.
        selection.getSampleStats().deployAlpha(otherAlphaId, gate.getId(), new GeoCoord(50.0, 4.0), new Date(deployed.getTime() - DAY));

        // The import still returns the project name instead of failing on the clash.
        assertEquals("Harbour", importArchive(zbz));
        Project2<Date> imported = selection.getMeasStore().findProjectByName("Harbour");
        assertNotNull(selection.getDayStats().findAreaForProjectAndName(imported.getId(), "North"));
        // Both the alpha and the logger linked to it are absent, while the area itself was
        // imported.
        assertNull(selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(imported.getId(), 1001));
        assertNull(selection.getTimelineStats().findCurrentDeploymentForProjectAndSerialNo(imported.getId(), 3001));
        // The deployment already in Airport keeps its area, so the import left it untouched.
        assertEquals(gate.getId(), selection.getSampleStats().findCurrentDeploymentForProjectAndSerialNo(airport.getId(), 1001).getArea().getId());
    }

    @Test
    public void deviceSetFileAddsItsLoggersToTheSet() throws Exception {
        // Only serial 3001 exists before the import. 3002 is looked up afterwards, so the importer
        // must create it.
        int loggerId = selection.getSpanStats().getOrCreateLogger(3001).getId();
        File dst = new File(app.getCacheDir(), "night.dst");
        Files.write(dst.toPath(), "{\"devicesets\":[{\"name\":\"Night\",\"loggers\":[3001,3002]}]}".getBytes(StandardCharsets.UTF_8));

        new DeviceSetImporter().importDeviceSets(dst);

        DatabaseHelper db = SelectionManager.getDatabaseManager().getDb();
        assertNotNull(db.getDeviceSetDao().findDeviceSetForName("Night"));
        // The set entry is found by set name and logger id for the logger that existed before the
        // import.
        assertNotNull(db.getLoggerSetEntryDao().findEntryForDeviceSetNameAndLoggerId("Night", loggerId));
        int newLoggerId = selection.getSpanStats().findLogger(3002).getId();
        assertNotNull(db.getLoggerSetEntryDao().findEntryForDeviceSetNameAndLoggerId("Night", newLoggerId));
    }
}
