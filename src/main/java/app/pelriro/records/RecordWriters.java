/*
 * Turns stored project, area, device, measurement, picture and sound entities into the protocol
 * records of an export. There is one static builder per record kind, and no state is kept between
 * calls. Each builder copies entity values into record fields. A null number becomes zero through
 * the value helpers, and a null device type becomes 0. The caller decides which records to build
 * and in what order. Builders that cannot produce a usable record throw RecordException carrying a
 * status, which lets the caller report why a measurement was left out.
 */
package app.pelriro.records;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.device.AlphaModel;
import app.device.LegacyScanModel;
import app.device.ScanModel;
import app.device.StorageSlot;
import app.device.version.SortableVersion;
import app.operating.DeviceKind;
import app.pelriro.StatusListener;
import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaPositionRecord;
import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.CrcRecord;
import app.protocol.records.DayValues;
import app.protocol.records.DeployRecord;
import app.protocol.records.Histogram;
import app.protocol.records.IntArrayRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.PlaceholderRecord;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.RepeaterPositionRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundSettings;
import app.protocol.records.TimedValueRecord;
import app.sensor.deployment.Area2;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import app.sensor.deployment.device.Picture;
import app.sensor.deployment.device.logger.LoggerDeployment2;
import app.sensor.deployment.device.logger.LoggerDevice;
import app.sensor.deployment.device.logger.LoggerStatus;
import app.sensor.deployment.device.node.NodeDeployment;
import app.sensor.deployment.device.node.NodeDevice;
import datetime.PackedDateTimeAdapter;
import measurement.repeater.RepeaterDeployment2;
import measurement.repeater.RssiHolder;
import measurement.repeater.VersionedMeasurement;
import measurement.signal.Measurement2;
import measurement.signal.MeasurementFields;
import measurement.signal.SignalBlock;
import measurement.signal.SignalMeasurement;

import java.util.List;

/**
 * Builds the records of a project export from the stored entities. Each record holds its values
 * in the fields that the importers in app.logger.importer read them from, so an exported project
 * imports back the same.
 */
public final class RecordWriters {

    /** A record that cannot be built; the status says why. */
    public static class RecordException extends Exception {
        /**
         * The reason the record could not be built; its name is also the exception message.
         */
        private final StatusListener.Status status;

        public RecordException(StatusListener.Status status) {
            super(status.name());
            this.status = status;
        }

        public StatusListener.Status getStatus() {
            return status;
        }
    }

    private RecordWriters() {
    }

    private static double value(@Nullable Double d) {
        // Writes a missing optional number as 0; the same rule applies to Integer below. Without
        // it, unboxing a null would throw.
        return d == null ? 0d : d;
    }

    private static int value(@Nullable Integer i) {
        return i == null ? 0 : i;
    }

    /** The position and times of a deployment, as the position records hold them. */
    private static <R extends DeployRecord<DT, TI>, DT, TI> R deployRecord(R record, Deployment<?, DT> deployment) {
        // The type parameter lets each caller get back its own position record subtype. Note the
        // targets: GPS quality goes into serialNo and the reachability count into status.
        record.latitude = deployment.getLat();
        record.longitude = deployment.getLon();
        record.serialNo = value(deployment.getGpsQuality());
        record.deployTime = deployment.getDeployTime();
        record.collectTime = deployment.getCollectTime();
        record.status = deployment.getReachabilityCount();
        return record;
    }

    /** The header of the export: the project's operating type, the exporting device kind and the time. */
    public static <DT, TI> AlphaStatusRecord<DT, TI> projectRecord(PackedDateTimeAdapter<?, DT, TI> adapter,
            Project2<?> project, @Nullable String exportName) {
        AlphaStatusRecord<DT, TI> record = new AlphaStatusRecord<>();
        // The operating type comes from the project, while the exporting device kind is always
        // PDA.
        record.deviceType = project.getOperatingType().getCode();
        record.model = DeviceKind.PDA.getCode();
        // The time of the export itself, read from the adapter when the header is built.
        record.time = adapter.now();
        // May be null when the export has no name.
        record.label = exportName;
        return record;
    }

    public static <DT, TI> ProjectRecord<DT, TI> summaryRecord(Project2<?> project) {
        ProjectRecord<DT, TI> record = new ProjectRecord<>();
        record.projectId = project.getId();
        // On import ProjectFilterDispatcher looks the project up by this name, so the name decides
        // which project the records are checked against.
        record.project = project.getName();
        return record;
    }

    public static <DT, TI> AreaRecord<DT, TI> areaRecord(Area2 area) {
        AreaRecord<DT, TI> record = new AreaRecord<>();
        // The area's stored id travels in unitNo.
        record.unitNo = area.getId();
        record.setArea(area.getName());
        return record;
    }

    public static <DT, TI> AlphaHeaderRecord<DT, TI> alphaRecord(PackedDateTimeAdapter<?, DT, TI> adapter,
            LoggerDeployment2<DT> alpha) {
        LoggerDevice<DT> device = alpha.getDevice();
        AlphaHeaderRecord<DT, TI> record = new AlphaHeaderRecord<>();
        record.alphaNo = device.getSerialNo();
        AlphaModel type = device.getType();
        // The alpha type's id, or 0 when no type is stored; a missing version also becomes 0.
        record.status = type == null ? 0 : type.getId();
        record.serialNo = value(device.getVersion());
        // The device time is written as the header's deploy time, which chooseDeployTime may use
        // on import.
        record.deployTime = device.getDeviceTime();
        record.latitude = alpha.getLat();
        record.longitude = alpha.getLon();
        // Here the GPS quality goes into rssi, unlike the position records, which hold it in
        // serialNo.
        record.rssi = value(alpha.getGpsQuality());
        return record;
    }

    public static <DT, TI> AlphaPositionRecord<DT, TI> alphaSummaryRecord(LoggerDeployment2<DT> alpha) {
        // Position, GPS quality, deploy and collect times and reachability, as written by
        // deployRecord.
        return deployRecord(new AlphaPositionRecord<DT, TI>(), alpha);
    }

    /** The alpha's reading of the export date, as a daily record of one day. */
    public static <DT, TI> AlphaDailyRecord<DT, TI> alphaStatusRecord(LoggerStatus<DT> status) {
        AlphaDailyRecord<DT, TI> record = new AlphaDailyRecord<>();
        record.time = status.getMeasStartTime();
        // One day of values: battery voltage, minimum and maximum temperature, with nulls written
        // as 0.
        record.dayValues = new AlphaDailyRecord.AlphaDayValues[] {
                new AlphaDailyRecord.AlphaDayValues(value(status.getBattVoltage()), value(status.getTempMin()),
                        value(status.getTempMax()))
        };
        return record;
    }

    /** The loggers of an alpha with their antenna connectors. */
    public static <DT, TI> ResolutionInfo<DT, TI> alphaLoggersRecord(LoggerDeployment2<DT> alpha,
            List<NodeDeployment<DT, TI>> loggers) {
        ResolutionInfo<DT, TI> record = new ResolutionInfo<>();
        // One entry per logger in list order; an empty list gives an empty array.
        record.entries = new ResolutionInfo.ResolutionEntry[loggers.size()];
        for (int i = 0; i < loggers.size(); i++) {
            NodeDeployment<DT, TI> logger = loggers.get(i);
            ResolutionInfo.ResolutionEntry entry = new ResolutionInfo.ResolutionEntry();
            ScanModel type = logger.getDevice().getType();
            // Logger types are written as ScanModel ordinals, not ids. A null type or connector
            // gives 0, and the serial number goes into offset.
            entry.logType = type == null ? 0 : type.getOrdinal();
            entry.offset = logger.getDevice().getSerialNo();
            StorageSlot antenna = logger.getAntennaConnectorType();
            entry.antenna = antenna == null ? 0 : antenna.getId();
            record.entries[i] = entry;
        }
        return record;
    }

    public static <DT, TI> RawBytes<DT, TI> pictureRecord(Picture picture) {
        RawBytes<DT, TI> record = new RawBytes<>();
        // The record holds whatever array getImageData returns.
        record.bytes = picture.getImageData();
        return record;
    }

    /** The logger header: device, deployment and, with a measurement, its battery and temperature. */
    public static <DT, TI> LoggerInfo<DT, TI> loggerRecord(PackedDateTimeAdapter<?, DT, TI> adapter,
            NodeDeployment<DT, TI> logger, @Nullable Measurement2<DT, TI> measurement) {
        NodeDevice<DT, TI> device = logger.getDevice();
        LoggerInfo<DT, TI> record = new LoggerInfo<>();
        record.loggerNumber = device.getSerialNo();
        ScanModel type = device.getType();
        // Type ordinal, version and device time take the same places the importer reads them from;
        // a null type or version gives 0.
        record.timeValue = type == null ? 0 : type.getOrdinal();
        record.flags = value(device.getVersion());
        // channelRef carries the device time. ProjectFilterDispatcher reads it through
        // getChannelRef as the logger's deploy time.
        record.channelRef = device.getDeviceTime();
        // Without a measurement, voltage and temperature stay as a new record has them. With one,
        // the temperature written is the maximum.
        if (measurement != null) {
            record.voltage = value(measurement.getBattVoltage());
            record.temperature = value(measurement.getTempMax());
        }
        record.latitude = logger.getLat();
        record.longitude = logger.getLon();
        // GPS quality goes into elevation, the read operate times into the start and end tags, the
        // position into name, the minor version into counter and the deployment's RSSI into
        // checksum.
        record.elevation = value(logger.getGpsQuality());
        record.startTag = logger.getReadOperateStartTime();
        record.endTag = logger.getReadOperateStopTime();
        record.name = logger.getPosition();
        record.counter = value(device.getMinorVersion());
        record.checksum = logger.getRssi();
        return record;
    }

    public static <DT, TI> PlaceholderRecord<DT, TI> loggerInfoRecord(NodeDeployment<DT, TI> logger) {
        return deployRecord(new PlaceholderRecord<DT, TI>(), logger);
    }

    /** The time of a logger measurement, with its histogram count and sampling time. */
    public static <DT, TI> TimedValueRecord<DT, TI> measurementRecord(PackedDateTimeAdapter<?, DT, TI> adapter,
            Measurement2<DT, TI> measurement) {
        TimedValueRecord<DT, TI> record = new TimedValueRecord<>();
        // The measurement start becomes source, which ProjectFilterDispatcher treats as the newest
        // day of the measurement range.
        record.source = measurement.getMeasStartTime();
        // The histogram measurement count goes into code, with null written as 0; the sampling
        // time goes into flags.
        record.code = value(measurement.getHistMeasCount());
        record.flags = measurement.getSamplingTime();
        return record;
    }

    public static <DT, TI> IntArrayRecord<DT, TI> measurementDetailRecord(Measurement2<DT, TI> measurement) {
        IntArrayRecord<DT, TI> record = new IntArrayRecord<>();
        // A one-element array holding the single leak value.
        record.values = new int[] {measurement.getLeakValue()};
        return record;
    }

    public static <DT, TI> DayValues<DT, TI> measurementTailRecord(Measurement2<DT, TI> measurement) {
        DayValues<DT, TI> record = new DayValues<>();
        // One sample of amplitude level, battery voltage, minimum and maximum temperature and
        // bandwidth, with nulls written as 0.
        record.samples = new DayValues.Sample[] {
                new DayValues.Sample(value(measurement.getAmpLevel()), value(measurement.getBattVoltage()),
                        value(measurement.getTempMin()), value(measurement.getTempMax()),
                        value(measurement.getBandwidth()))
        };
        return record;
    }

    /**
     * One histogram entry: its largest value and the values as bins of one byte, scaled down to
     * 255 when larger.
     */
    public static <DT, TI> Histogram<DT, TI> histogramRecord(@NonNull int[] histogram) {
        // max starts at 0, so an empty or all-negative histogram gives max 0 and the bins are
        // copied unchanged.
        int max = 0;
        for (int v : histogram) {
            max = Math.max(max, v);
        }
        int[] bins = new int[histogram.length];
        for (int i = 0; i < histogram.length; i++) {
            // Above 255 every bin is scaled by 255 / max and rounded. With max 1000, a value of
            // 500 gives 127.5, which rounds to 128, and the largest bin becomes exactly 255.
            bins[i] = max <= 255 ? histogram[i] : Math.round(histogram[i] * 255f / max);
        }
        Histogram<DT, TI> record = new Histogram<>();
        // histMaxValue holds the number of bins; the largest value goes into the entry.
        record.histMaxValue = histogram.length;
        // Always one entry, holding the unscaled max and the one-byte bins.
        record.histValues = new Histogram.HistogramEntry[] {new Histogram.HistogramEntry(max, bins)};
        return record;
    }

    /** The cell and firmware values of an NB-IoT logger measurement. */
    public static <DT, TI> CellInfoChunk<DT, TI> nbiotRecord(PackedDateTimeAdapter<?, DT, TI> adapter,
            NodeDeployment<DT, TI> logger, Measurement2<DT, TI> measurement) throws RecordException {
        MeasurementFields<DT> fields = measurement.getNbiotLoggerMeasurement();
        if (fields == null) {
            // A measurement without NB-IoT fields cannot become this record.
            throw new RecordException(StatusListener.Status.NOT_PRESENT);
        }
        SortableVersion firmware = fields.getUnitType();
        if (firmware == null) {
            // Without a firmware version the support check below cannot run.
            throw new RecordException(StatusListener.Status.INSUFFICIENT_DATA);
        }
        CellInfoChunk<DT, TI> record = new CellInfoChunk<>();
        // Major-middle and minor are cast to short, which keeps their low 16 bits. isSupported
        // reads the record, so both fields must be set before the check.
        record.firmwareMajor = (short) firmware.getMajorMiddle();
        record.firmwareMinor = (short) firmware.getMinor();
        if (!record.isSupported()) {
            throw new RecordException(StatusListener.Status.FIRMWARE_TOO_OLD);
        }
        // The type ordinal goes into cellType, the serial number into headerSize and the
        // measurement start into cellInfoData.
        record.cellType = logger.getDevice().getType().getOrdinal();
        record.headerSize = logger.getDevice().getSerialNo();
        record.cellInfoData = measurement.getMeasStartTime();
        record.voltage = value(measurement.getBattVoltage());
        // The minimum temperature goes into powerLevel and the maximum into tempCelsius.
        record.powerLevel = value(measurement.getTempMin());
        record.tempCelsius = value(measurement.getTempMax());
        // The remaining fields are copied one-to-one from the NB-IoT fields. Only timeout and
        // retry count pass through value, so only those two have nulls written as 0.
        record.sampleTime = fields.getCycleCount();
        record.cellIdLow = fields.getMaxSteps();
        record.versionBits = fields.getWindowSize();
        record.signalValue = fields.getBandCode();
        record.noiseLevel = fields.getPulseCode();
        record.flagByte = fields.getStatusCode();
        record.sampleValue = fields.getPrecisionRatio();
        record.negatedLevel = value(fields.getTimeoutValue());
        record.pciCount = fields.getModeValue();
        record.extraCount = value(fields.getRetryCount());
        record.syncFlagsLow = fields.getCounter();
        record.targetData = fields.getStartValue();
        return record;
    }

    /** The header of a sound signal; its blocks follow as {@link #signalBlockRecord} records. */
    public static <DT, TI> SoundSettings<DT, TI> soundSignalRecord(SignalMeasurement<DT> signal) {
        SoundSettings<DT, TI> record = new SoundSettings<>();
        // Prepare and read clock-sync times and times, with their time differences; a null
        // difference is written as 0.
        record.channelA = signal.getPrepareClockSyncTime();
        record.channelB = signal.getPrepareTime();
        record.sampleMode = value(signal.getPrepareTimeDiff());
        record.channelC = signal.getReadClockSyncTime();
        record.channelD = signal.getReadTime();
        record.interval = value(signal.getReadTimeDiff());
        record.scale = signal.getSamplingRate();
        // Signal type and purpose are written as their codes.
        record.unitCode = signal.getSoundSignalType().getCode();
        record.soundEnabled = signal.getSoundSignalPurpose().getCode();
        // The (int) cast drops any fractional part of the minimum amplitude level.
        record.soundDuration = (int) signal.getMinAmpLvl();
        return record;
    }

    public static <DT, TI> CrcRecord<DT, TI> signalBlockRecord(SignalBlock<DT> block) {
        CrcRecord<DT, TI> record = new CrcRecord<>();
        // Each block carries its own start time and delay along with the raw data.
        record.sourceRef = block.getMeasStartTime();
        record.version = block.getMeasDelay();
        record.payload = block.getData();
        return record;
    }

    /** The repeater header: device, deployment and, with a reading, its battery, temperature and RSSI. */
    public static <DT, TI> RepeaterHeaderRecord<DT, TI> repeaterRecord(PackedDateTimeAdapter<?, DT, TI> adapter,
            RepeaterDeployment2<DT, TI> repeater, @Nullable RssiHolder<DT> reading) {
        VersionedMeasurement<DT, TI> device = repeater.getDevice();
        RepeaterHeaderRecord<DT, TI> record = new RepeaterHeaderRecord<>();
        record.repeaterNo = device.getSerialNo();
        LegacyScanModel type = device.getType();
        // The repeater type's id, or 0 when no type is stored; version and minor version likewise
        // become 0 when null.
        record.status = type == null ? 0 : type.getId();
        record.serialNo = value(device.getVersion());
        record.deployTime = device.getDeviceTime();
        record.latitude = repeater.getLat();
        record.longitude = repeater.getLon();
        record.rssi = value(repeater.getGpsQuality());
        // Read operate times go into firstTime and secondTime and the position into label.
        record.firstTime = repeater.getReadOperateStartTime();
        record.secondTime = repeater.getReadOperateStopTime();
        record.label = repeater.getPosition();
        record.optionalCount = value(device.getMinorVersion());
        // optionalLevel starts with the deployment's RSSI and is replaced only when a reading with
        // an RSSI is given. A deployment at -80 with a reading at -70 gives -70; a reading without
        // RSSI keeps -80.
        record.optionalLevel = repeater.getRssi();
        if (reading != null) {
            record.battVoltage = value(reading.getBattVoltage());
            // The temperature written is the reading's maximum.
            record.temperature = value(reading.getTempMax());
            if (reading.getRssi() != null) {
                record.optionalLevel = reading.getRssi();
            }
        }
        return record;
    }

    public static <DT, TI> RepeaterPositionRecord<DT, TI> repeaterSummaryRecord(RepeaterDeployment2<DT, TI> repeater) {
        // Position, GPS quality, deploy and collect times and reachability, as written by
        // deployRecord.
        return deployRecord(new RepeaterPositionRecord<DT, TI>(), repeater);
    }

    /** The repeater's reading of the export date, as a daily record of one day. */
    public static <DT, TI> RepeaterDailyRecord<DT, TI> rssiRecord(RssiHolder<DT> reading) {
        RepeaterDailyRecord<DT, TI> record = new RepeaterDailyRecord<>();
        record.time = reading.getMeasStartTime();
        // One day of values: battery voltage, minimum and maximum temperature, with nulls written
        // as 0.
        record.dayValues = new RepeaterDailyRecord.RepeaterDayValues[] {
                new RepeaterDailyRecord.RepeaterDayValues(value(reading.getBattVoltage()), value(reading.getTempMin()),
                        value(reading.getTempMax()))
        };
        return record;
    }
}
