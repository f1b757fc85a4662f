/*
 * Receives the decoded chunk groups of an import one callback at a time and hands each to one
 * importer; all the importers are built on the same ImportContext. Records that later importers
 * need are not passed as arguments: the export header, the current logger's info and position, its
 * timed values, cell info and sound settings are set into the context just before the importer
 * that reads them runs. The callbacks therefore rely on stream order. A logger header must come
 * before that logger's measurements and sound blocks, and a new area or logger clears what the
 * previous one left in the context. The context also serves as the counter store returned by
 * getCounters.
 */
package app.pelriro;

import app.chunk.pipeline.ChunkListener;
import app.chunk.pipeline.ChunkType;
import app.chunk.pipeline.ImportCounters;
import app.logger.importer.AlphaChunkImporter;
import app.logger.importer.AreaChunkImporter;
import app.logger.importer.CorrelationImporter;
import app.logger.importer.DataImporter;
import app.logger.importer.DeploymentChunkImporter;
import app.logger.importer.DeploymentReplacer;
import app.logger.importer.DeviceSettingsImporter;
import app.logger.importer.ImageChunkImporter;
import app.logger.importer.LoggerDeploymentImporter;
import app.logger.importer.MeasurementChunkImporter;
import app.logger.importer.MeasurementImporter;
import app.logger.importer.MeasurementImporter2;
import app.logger.importer.ProjectImporter;
import app.logger.importer.RepeaterDeploymentImporter;
import app.logger.importer.TimeChunkImporter;
import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaPositionRecord;
import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.AlphaSummaryRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.CrcRecord;
import app.protocol.records.DayValues;
import app.protocol.records.Histogram;
import app.protocol.records.IntArrayRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.NeighborCellChunk;
import app.protocol.records.PairRecord;
import app.protocol.records.PlaceholderRecord;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.RepeaterPositionRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.SoundSettings;
import app.protocol.records.StatusList;
import app.protocol.records.SysLogMessages;
import app.protocol.records.TimeRecord;
import app.protocol.records.TimedValueRecord;
import app.protocol.records.UnitRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.List;

/**
 * The end of the listener chain: hands each group of chunks to the importer that stores it,
 * keeping the state the importers share in the {@link ImportContext}.
 */
public class ChunkDispatcher<DA, DT, TI> implements ChunkListener<DT, TI> {
    /**
     * Used only for the chunk kinds that no importer stores.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ChunkDispatcher.class);

    /**
     * The one context that every importer was built with. The setters called on it below are how
     * header records reach importers whose methods take fewer records.
     */
    private final ImportContext<DA, DT, TI> context;
    private final ProjectImporter<DT> projectImporter;
    private final AreaChunkImporter<DT> areaImporter;
    private final DeploymentChunkImporter<DT> alphaImporter;
    private final MeasurementChunkImporter<DT, TI> alphaDailyImporter;
    private final AlphaChunkImporter<DT, TI> alphaSummaryImporter;
    private final RepeaterDeploymentImporter<DT, TI> repeaterImporter;
    private final MeasurementImporter2<DT, TI> repeaterDailyImporter;
    private final LoggerDeploymentImporter<DT, TI> loggerImporter;
    private final MeasurementImporter<DA, DT, TI> measurementImporter;
    private final CorrelationImporter<DT, TI> soundSignalImporter;
    private final ImageChunkImporter imageImporter;
    private final DeploymentReplacer replacer;
    private final DeviceSettingsImporter<DT, TI> settingsImporter;
    private final TimeChunkImporter<DT> timeImporter;
    private final DataImporter<DT> cellImporter;

    /**
     * Each importer is created once per dispatcher and all of them share the context. The
     * measurement importer also gets the very logger importer that acceptDeploymentInfo and
     * acceptSoundSignals call.
     */
    public ChunkDispatcher(ImportContext<DA, DT, TI> context) {
        this.context = context;
        projectImporter = new ProjectImporter<>(context);
        areaImporter = new AreaChunkImporter<>(context);
        alphaImporter = new DeploymentChunkImporter<>(context);
        alphaDailyImporter = new MeasurementChunkImporter<>(context);
        alphaSummaryImporter = new AlphaChunkImporter<>(context);
        repeaterImporter = new RepeaterDeploymentImporter<>(context);
        repeaterDailyImporter = new MeasurementImporter2<>(context);
        loggerImporter = new LoggerDeploymentImporter<>(context);
        measurementImporter = new MeasurementImporter<>(context, loggerImporter);
        soundSignalImporter = new CorrelationImporter<>(context);
        imageImporter = new ImageChunkImporter(context);
        replacer = new DeploymentReplacer(context);
        settingsImporter = new DeviceSettingsImporter<>(context);
        timeImporter = new TimeChunkImporter<>(context);
        cellImporter = new DataImporter<>(context);
    }

    /** A logger's records replace those of the logger before it. */
    private void startLogger(LoggerInfo<DT, TI> loggerInfo, PlaceholderRecord<DT, TI> position) {
        // The header and position are replaced, and the timed values, sound settings, cell info
        // and NrInfo are cleared. A logger that brings no measurement chunks of its own therefore
        // never inherits the previous logger's.
        context.setLhChunk(loggerInfo);
        context.setLuChunk(position);
        context.setLdChunk(null);
        context.setLsChunk(null);
        context.setItChunk(null);
        context.setNrInfo(null);
    }

    @Override
    public void acceptHeader(AlphaStatusRecord<DT, TI> header) {
        // Only stored here; importers that run later read the export header from the context.
        context.setOuChunk(header);
    }

    @Override
    public void acceptDeployment(ProjectRecord<DT, TI> project) {
        projectImporter.importProject(project);
    }

    /** An area starts a new tree: nothing of the devices before it is carried into it. */
    @Override
    public void acceptLogger(AreaRecord<DT, TI> area) {
        // Cleared before the area importer runs, so it sees these fields empty, whatever the
        // previous area left.
        context.setScanReport(null);
        context.setTertiaryInfo(null);
        context.setPrimaryInfo(null);
        context.setExtraInfo(null);
        context.setCellRef(null);
        areaImporter.importAreaChunk(area);
    }

    @Override
    public void acceptLoggerGroup(AlphaHeaderRecord<DT, TI> header, AlphaPositionRecord<DT, TI> position) {
        alphaImporter.importDeployment(header, position);
    }

    @Override
    public void acceptHistogramGroup(AlphaDailyRecord<DT, TI> daily) {
        alphaDailyImporter.importMeasurements(daily);
    }

    @Override
    public void acceptSummary(AlphaSummaryRecord<DT, TI> summary) {
        alphaSummaryImporter.importAlphaChunk(summary);
    }

    @Override
    public void acceptLoggerDeployment(RepeaterHeaderRecord<DT, TI> header, RepeaterPositionRecord<DT, TI> position) {
        repeaterImporter.importRepeaterDeployment(header, position);
    }

    @Override
    public void acceptSoundInfo(RepeaterDailyRecord<DT, TI> daily) {
        repeaterDailyImporter.importMeasurements(daily);
    }

    @Override
    public void acceptDeploymentInfo(LoggerInfo<DT, TI> loggerInfo, PairRecord<DT, TI> pairRecord,
            PlaceholderRecord<DT, TI> position) {
        // importDeployment takes no records, so startLogger must put the info and position into
        // the context before it runs.
        startLogger(loggerInfo, position);
        loggerImporter.importDeployment();
    }

    @Override
    public void acceptSound(TimedValueRecord<DT, TI> timedValues, IntArrayRecord<DT, TI> leakValues,
            DayValues<DT, TI> dayValues, Histogram<DT, TI> histogram, CellInfoChunk<DT, TI> cellInfo) {
        // The timed values and cell info go through the context, while leak values, day values and
        // histogram are passed directly. Both must be in place before importMeasurements runs.
        context.setLdChunk(timedValues);
        context.setItChunk(cellInfo);
        measurementImporter.importMeasurements(leakValues, dayValues, histogram);
    }

    @Override
    public void acceptNoiseLevels(SoundSettings<DT, TI> settings, List<CrcRecord<DT, TI>> blocks) {
        // The settings are stored in the context before importChunks runs, so they are already
        // there when the blocks are handled.
        context.setLsChunk(settings);
        soundSignalImporter.importChunks(blocks);
    }

    /** An NB-IoT logger sends one cell info record in place of the logger, measurement and sound headers. */
    @Override
    public void acceptSoundSignals(CellInfoChunk<DT, TI> cellInfo, Histogram<DT, TI> histogram,
            List<CrcRecord<DT, TI>> blocks) {
        // startLogger(null, null) clears the header, the position and every per-logger chunk, the
        // cell info included. The cell info is set only after it, because the other order would
        // erase it at once.
        startLogger(null, null);
        context.setItChunk(cellInfo);
        loggerImporter.importDeployment();
        // This path passes null for leak and day values, so the histogram is the only measurement
        // data given. The steps run in the same order as for a logger with a header: deployment,
        // measurements, then sound blocks.
        measurementImporter.importMeasurements(null, null, histogram);
        soundSignalImporter.importChunks(blocks);
    }

    @Override
    public void acceptNoiseLevel(RawBytes<DT, TI> image) {
        imageImporter.importImage(image);
    }

    @Override
    public void acceptSoundSignalEnd(UnitRecord<DT, TI> replacement) {
        replacer.replaceDeployment(replacement);
    }

    @Override
    public void acceptHistogramEnd(ResolutionInfo<DT, TI> settings) {
        settingsImporter.applyDeviceSettings(settings);
    }

    @Override
    public void acceptSoundSignalPayload(SysLogMessages<DT, TI> messages, ChunkType chunkType) {
        // The messages record writes itself out through the context, tagged with the chunk type it
        // arrived as.
        messages.logMessages(context, chunkType);
    }

    @Override
    public void acceptSoundSignalList(TimeRecord<DT, TI> time) {
        timeImporter.importTimeChunk(time);
    }

    @Override
    public void acceptLoggerEnd(NeighborCellChunk<DT, TI> cells) {
        cellImporter.importData(cells);
    }

    /** No importer stores sound preparations; they are only logged. */
    @Override
    public void acceptHistogram(SoundPreparation<DT, TI> preparation) {
        LOG.debug("Chunk Import: sound preparation not stored: {}", preparation);
    }

    /** No importer stores status lists; they are only logged. */
    @Override
    public void acceptDeploymentData(StatusList<DT, TI> statusList) {
        LOG.debug("Chunk Import: status list not stored: {}", statusList);
    }

    @Override
    public ImportCounters getCounters() {
        // The context itself is returned, so the counts the importers keep in it are what the
        // pipeline reads back.
        return context;
    }
}
