/*
 * Interface through which pipeline steps hand decoded records to the import side. Each method
 * receives one record or a set of related records that a step has gathered. getCounters exposes
 * the tallies that ChunkLoader logs after all chunks are handled. The type parameters DT and TI
 * are passed through unchanged from the records.
 */
package app.chunk.pipeline;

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

import java.util.EventListener;
import java.util.List;

public interface ChunkListener<DT, TI> extends EventListener
{
    void acceptLoggerDeployment(RepeaterHeaderRecord<DT, TI> chunk, RepeaterPositionRecord<DT, TI> positionRecord);

    /**
     * NoiseLevelState calls this with the RawBytes chunk at the head of its queue.
     */
    void acceptNoiseLevel(RawBytes<DT, TI> rawBytes);

    /**
     * HistogramState calls this once per SoundPreparation in its group, before it reports any
     * SysLogMessages from the same group.
     */
    void acceptHistogram(SoundPreparation<DT, TI> preparationRecord);

    void acceptSummary(AlphaSummaryRecord<DT, TI> summaryRecord);

    void acceptLoggerGroup(AlphaHeaderRecord<DT, TI> chunk, AlphaPositionRecord<DT, TI> positionRecord);

    void acceptDeployment(ProjectRecord<DT, TI> chunk);

    void acceptLoggerEnd(NeighborCellChunk<DT, TI> chunk);

    void acceptSoundSignalEnd(UnitRecord<DT, TI> rawBytes);

    void acceptHistogramEnd(ResolutionInfo<DT, TI> infoRecord);

    /**
     * SoundSignalListState passes the head of its queue here, which is null if that queue was
     * empty.
     */
    void acceptSoundSignalList(TimeRecord<DT, TI> timeRecord);

    void acceptSoundInfo(RepeaterDailyRecord<DT, TI> chunk);

    void acceptLogger(AreaRecord<DT, TI> chunk);

    /**
     * DeploymentState calls this with the opening LoggerInfo. The pair and placeholder records are
     * null when the group lacked them; when one is repeated, the last one wins.
     */
    void acceptDeploymentInfo(LoggerInfo<DT, TI> loggerInfo, PairRecord<DT, TI> pairRecord,
            PlaceholderRecord<DT, TI> placeholderRecord);

    void acceptDeploymentData(StatusList<DT, TI> statusList);

    /**
     * ChunkLoader reads this once, after the last chunk, and logs its toString, so the log shows
     * whatever the returned instance holds at that moment.
     */
    ImportCounters getCounters();

    /**
     * SoundState always supplies the TimedValueRecord. Each of the other four arguments may be
     * null when its chunk was absent.
     */
    void acceptSound(TimedValueRecord<DT, TI> timedValueRecord, IntArrayRecord<DT, TI> intArrayRecord,
            DayValues<DT, TI> dayValuesRecord, Histogram<DT, TI> histogramRecord, CellInfoChunk<DT, TI> cellInfoChunk);

    void acceptSoundSignals(CellInfoChunk<DT, TI> cellInfoChunk, Histogram<DT, TI> histogram,
            List<CrcRecord<DT, TI>> crcRecords);

    /**
     * HistogramState passes null for chunkType.
     */
    void acceptSoundSignalPayload(SysLogMessages<DT, TI> nackRecord, ChunkType chunkType);

    void acceptHeader(AlphaStatusRecord<DT, TI> chunkRecord);

    void acceptHistogramGroup(AlphaDailyRecord<DT, TI> chunkRecord);

    /**
     * NoiseLevelListState always passes a non-empty list, in the order the records were queued.
     */
    void acceptNoiseLevels(SoundSettings<DT, TI> settingsRecord, List<CrcRecord<DT, TI>> summaryRecords);
}
