/*
 * Sits in the listener chain ahead of the dispatcher and decides, at each device header, whether
 * that device's chunks go on. Each alpha, repeater and logger header is checked against the stored
 * deployments of the same serial number; a deployment in a different project at that time starts a
 * skip. The skip level lives in one field and is replaced or cleared by the next header that is
 * checked. It therefore covers exactly the records that follow a dropped header. Every data
 * callback tests that level with skipping, against the widest device its record belongs to. The
 * project id is read after the project record has been forwarded, and the logger serial number is
 * kept from a logger header for its measurements.
 */
package app.pelriro;

import androidx.annotation.NonNull;

import app.chunk.pipeline.ChunkListener;
import app.chunk.pipeline.ForwardingChunkListener;
import app.db.repo.Database;
import app.db.repo.dao.EntityDao;
import app.logger.importer.BaseDeploymentImporter;
import app.logger.importer.MeasurementImporter;
import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaPositionRecord;
import app.protocol.records.AlphaSummaryRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.CrcRecord;
import app.protocol.records.DayValues;
import app.protocol.records.Histogram;
import app.protocol.records.IntArrayRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.PairRecord;
import app.protocol.records.PlaceholderRecord;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.RepeaterPositionRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundSettings;
import app.protocol.records.TimedValueRecord;
import app.sensor.deployment.Project2;
import app.sensor.deployment.device.Deployment;
import datetime.PackedDateTimeAdapter.DateTimeArithmetic;

import java.util.List;

/**
 * Drops the devices of the chunk stream that are deployed in another project at the same time:
 * an alpha with everything under it, a repeater with its loggers, a logger, or the measurements
 * of a logger. Everything else is forwarded unchanged, and each skip is logged.
 */
public class ProjectFilterDispatcher<DA, DT, TI> extends ForwardingChunkListener<DT, TI> {

    /** What the chunks that follow belong to, from the widest skip to none. */
    private enum Skip { ALPHA, REPEATER, LOGGER, MEASUREMENT, NONE }

    /**
     * Receives one warning for each device or measurement group that is dropped.
     */
    private final PelriRoLogger<DT, TI> logger;
    /**
     * Queried for overlapping deployments and for the project by name, and the source of the date
     * arithmetic.
     */
    private final Database<DA, DT, TI> source;
    /**
     * Handed to chooseDeployTime with every header; the code shown uses it for nothing else.
     */
    @NonNull
    private final DT defaultDate;
    /** The project the chunks go to; null while it does not exist yet. */
    private Integer projectId;
    /**
     * Starts at NONE, so every record is forwarded until some header is found deployed elsewhere.
     */
    private Skip skip = Skip.NONE;
    /**
     * Set from each logger header that gets past the repeater check, whether that logger is then
     * skipped or not. acceptSound reads it for the measurements that follow.
     */
    private int loggerSerialNo;

    public ProjectFilterDispatcher(PelriRoLogger<DT, TI> logger, ChunkListener<DT, TI> delegate,
            Database<DA, DT, TI> source, @NonNull DT defaultDate) {
        super(delegate);
        this.logger = logger;
        this.source = source;
        this.defaultDate = defaultDate;
    }

    /**
     * Returns the id of another project in which the device is deployed between from and until,
     * or null if there is none.
     */
    private Integer deployedElsewhere(EntityDao<?, ?, DT> deployments, int serialNo, DT from, DT until) {
        // The deployments are checked in the order the DAO returns them, and the first one in a
        // different project wins. While projectId is null no id equals it, so any overlapping
        // deployment counts as elsewhere.
        for (Deployment<?, DT> deployment : deployments.findDeploymentsForSerialNoOverlappingDateRange(serialNo, from, until)) {
            Integer otherProjectId = deployment.getArea().getProject().getId();
            if (!otherProjectId.equals(projectId)) {
                return otherProjectId;
            }
        }
        return null;
    }

    private DateTimeArithmetic<DT> arithmetic() {
        return source.getDateTimeAdapter().getArithmetic();
    }

    private boolean skipping(Skip level) {
        // The enum runs from widest to narrowest, so this is true when the current skip is the
        // given level or a wider one. Example: after a skipped repeater, skip is REPEATER, so
        // skipping(REPEATER) is true and its loggers are dropped, but skipping(ALPHA) is false, so
        // the next repeater header is checked again.
        return skip.compareTo(level) <= 0;
    }

    @Override
    public void acceptDeployment(ProjectRecord<DT, TI> projectRecord) {
        // Forwarded first, so that a project the import creates is found.
        super.acceptDeployment(projectRecord);
        // Looked up by the same name the record carries. A name with no stored project leaves
        // projectId null.
        Project2<DT> project = source.getRangeDao().findProjectByName(projectRecord.project);
        projectId = project == null ? null : project.getId();
        // A new project ends any skip from the previous one.
        skip = Skip.NONE;
    }

    @Override
    public void acceptLogger(AreaRecord<DT, TI> areaRecord) {
        // A new area ends any skip; the area record itself is never dropped.
        skip = Skip.NONE;
        super.acceptLogger(areaRecord);
    }

    @Override
    public void acceptLoggerGroup(AlphaHeaderRecord<DT, TI> header, AlphaPositionRecord<DT, TI> position) {
        // From and until are the same instant, so only deployments that cover the alpha's deploy
        // time count.
        DT deployTime = BaseDeploymentImporter.chooseDeployTime(position, header::getDeployTime, defaultDate, arithmetic());
        Integer otherProjectId = deployedElsewhere(source.getLinkDao(), header.alphaNo, deployTime, deployTime);
        if (otherProjectId != null) {
            logger.warnAlphaSkipped(header.alphaNo, otherProjectId);
            skip = Skip.ALPHA;
            return;
        }
        // An alpha header is never dropped by an earlier skip. Each one is judged on its own and
        // either sets ALPHA or clears the level.
        skip = Skip.NONE;
        super.acceptLoggerGroup(header, position);
    }

    @Override
    public void acceptLoggerDeployment(RepeaterHeaderRecord<DT, TI> header, RepeaterPositionRecord<DT, TI> position) {
        // Only a skipped alpha drops a repeater. A repeater, logger or measurement skip does not,
        // because this header judges again.
        if (skipping(Skip.ALPHA)) {
            return;
        }
        DT deployTime = BaseDeploymentImporter.chooseDeployTime(position, header::getDeployTime, defaultDate, arithmetic());
        Integer otherProjectId = deployedElsewhere(source.getTrackDao(), header.repeaterNo, deployTime, deployTime);
        if (otherProjectId != null) {
            logger.warnRepeaterSkipped(header.repeaterNo, otherProjectId);
            skip = Skip.REPEATER;
            return;
        }
        skip = Skip.NONE;
        super.acceptLoggerDeployment(header, position);
    }

    @Override
    public void acceptDeploymentInfo(LoggerInfo<DT, TI> loggerInfo, PairRecord<DT, TI> pairRecord,
            PlaceholderRecord<DT, TI> position) {
        // Loggers under a skipped alpha or repeater are dropped without a warning of their own.
        if (skipping(Skip.REPEATER)) {
            return;
        }
        // Stored before the check, so the warning below and any later acceptSound use this
        // logger's number.
        loggerSerialNo = loggerInfo.loggerNumber;
        DT deployTime = BaseDeploymentImporter.chooseDeployTime(position, loggerInfo::getChannelRef, defaultDate, arithmetic());
        Integer otherProjectId = deployedElsewhere(source.getSeriesDao(), loggerSerialNo, deployTime, deployTime);
        if (otherProjectId != null) {
            logger.warnLoggerSkipped(loggerSerialNo, otherProjectId);
            skip = Skip.LOGGER;
            return;
        }
        skip = Skip.NONE;
        super.acceptDeploymentInfo(loggerInfo, pairRecord, position);
    }

    /** The measurements of a logger are dropped if it is deployed elsewhere on any of their days. */
    @Override
    public void acceptSound(TimedValueRecord<DT, TI> timedValues, IntArrayRecord<DT, TI> leakValues,
            DayValues<DT, TI> dayValues, Histogram<DT, TI> histogram, CellInfoChunk<DT, TI> cellInfo) {
        if (skipping(Skip.LOGGER)) {
            return;
        }
        // Without a start time no range can be built, so the check is skipped and the measurements
        // are forwarded.
        DT newest = timedValues.source;
        if (newest != null) {
            int count = MeasurementImporter.countMeasurements(leakValues, dayValues, histogram, cellInfo);
            // The range reaches back one day less than the measurement count: with newest on the
            // 10th and 7 measurements, oldest is the 4th. A count of 0 or 1 checks the newest day
            // alone.
            DT oldest = arithmetic().subtractDays(newest, Math.max(count - 1, 0));
            Integer otherProjectId = deployedElsewhere(source.getSeriesDao(), loggerSerialNo, oldest, newest);
            if (otherProjectId != null) {
                logger.warnLoggerSkipped(loggerSerialNo, otherProjectId);
                // MEASUREMENT drops only these measurements and the sound levels after them. The
                // logger's image still passes, because acceptNoiseLevel tests LOGGER.
                skip = Skip.MEASUREMENT;
                return;
            }
        }
        // A measurement group that passes clears a MEASUREMENT skip left by an earlier group of
        // the same logger.
        skip = Skip.NONE;
        super.acceptSound(timedValues, leakValues, dayValues, histogram, cellInfo);
    }

    @Override
    public void acceptNoiseLevels(SoundSettings<DT, TI> settings, List<CrcRecord<DT, TI>> blocks) {
        // Tests the narrowest level, so sound levels are dropped under any skip.
        if (!skipping(Skip.MEASUREMENT)) {
            super.acceptNoiseLevels(settings, blocks);
        }
    }

    @Override
    public void acceptNoiseLevel(RawBytes<DT, TI> image) {
        // Images fall with a skipped logger or a wider skip, but not with a skipped measurement
        // group alone.
        if (!skipping(Skip.LOGGER)) {
            super.acceptNoiseLevel(image);
        }
    }

    @Override
    public void acceptHistogramGroup(AlphaDailyRecord<DT, TI> daily) {
        // Alpha daily records fall only with their alpha; a skipped repeater or logger below it
        // does not affect them.
        if (!skipping(Skip.ALPHA)) {
            super.acceptHistogramGroup(daily);
        }
    }

    @Override
    public void acceptSummary(AlphaSummaryRecord<DT, TI> summary) {
        // Same rule as the daily records: dropped only while the alpha is skipped.
        if (!skipping(Skip.ALPHA)) {
            super.acceptSummary(summary);
        }
    }

    @Override
    public void acceptSoundInfo(RepeaterDailyRecord<DT, TI> daily) {
        // Repeater readings fall with a skipped alpha or repeater, but not with a skipped logger.
        if (!skipping(Skip.REPEATER)) {
            super.acceptSoundInfo(daily);
        }
    }

    /** The alpha's closing record: dropped only with the alpha. */
    @Override
    public void acceptHistogramEnd(ResolutionInfo<DT, TI> settings) {
        if (!skipping(Skip.ALPHA)) {
            super.acceptHistogramEnd(settings);
        }
    }
}
