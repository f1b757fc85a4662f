/*
 * Passes each ChunkListener call unchanged to a wrapped delegate. A subclass can override selected
 * callbacks and still reach the delegate through super. No method adds checks or state of its own,
 * and arguments, nulls included, are forwarded as received.
 */
package app.chunk.pipeline;

import androidx.annotation.NonNull;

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

import java.util.List;

public class ForwardingChunkListener<DT, TI> implements ChunkListener<DT, TI>
{
    /**
     * Set once in the constructor and used by every method. The class keeps no other state.
     */
    @NonNull
    private ChunkListener<DT, TI> delegate;

    public ForwardingChunkListener(@NonNull ChunkListener<DT, TI> delegate)
    {
        this.delegate = delegate;
    }

    @Override
    public void acceptLoggerDeployment(RepeaterHeaderRecord<DT, TI> repeaterHeaderRecord,
            RepeaterPositionRecord<DT, TI> positionRecord)
    {
        this.delegate.acceptLoggerDeployment(repeaterHeaderRecord, positionRecord);
    }

    /**
     * NoiseLevelState supplies the RawBytes chunk from the head of its queue.
     */
    @Override
    public void acceptNoiseLevel(RawBytes<DT, TI> rawBytes)
    {
        this.delegate.acceptNoiseLevel(rawBytes);
    }

    /**
     * HistogramState calls this for all SoundPreparation chunks of a group before it reports any
     * SysLogMessages from that group.
     */
    @Override
    public void acceptHistogram(SoundPreparation<DT, TI> histogram)
    {
        this.delegate.acceptHistogram(histogram);
    }

    @Override
    public void acceptSummary(AlphaSummaryRecord<DT, TI> analysisDataRecord)
    {
        this.delegate.acceptSummary(analysisDataRecord);
    }

    @Override
    public void acceptLoggerGroup(AlphaHeaderRecord<DT, TI> alphaHeaderRecord,
            AlphaPositionRecord<DT, TI> alphaPositionRecord)
    {
        this.delegate.acceptLoggerGroup(alphaHeaderRecord, alphaPositionRecord);
    }

    @Override
    public void acceptDeployment(ProjectRecord<DT, TI> projectRecord)
    {
        this.delegate.acceptDeployment(projectRecord);
    }

    @Override
    public void acceptLoggerEnd(NeighborCellChunk<DT, TI> neighborCellChunk)
    {
        this.delegate.acceptLoggerEnd(neighborCellChunk);
    }

    @Override
    public void acceptSoundSignalEnd(UnitRecord<DT, TI> rawBytes)
    {
        this.delegate.acceptSoundSignalEnd(rawBytes);
    }

    @Override
    public void acceptHistogramEnd(ResolutionInfo<DT, TI> resolutionInfo)
    {
        this.delegate.acceptHistogramEnd(resolutionInfo);
    }

    /**
     * The record may be null when SoundSignalListState polled an empty queue. It is passed on as
     * is.
     */
    @Override
    public void acceptSoundSignalList(TimeRecord<DT, TI> timeRecord)
    {
        this.delegate.acceptSoundSignalList(timeRecord);
    }

    @Override
    public void acceptSoundInfo(RepeaterDailyRecord<DT, TI> repeaterDailyRecord)
    {
        this.delegate.acceptSoundInfo(repeaterDailyRecord);
    }

    @Override
    public void acceptLogger(AreaRecord<DT, TI> areaRecord)
    {
        this.delegate.acceptLogger(areaRecord);
    }

    /**
     * DeploymentState may pass null for the duration and values records, and the delegate receives
     * those nulls.
     */
    @Override
    public void acceptDeploymentInfo(LoggerInfo<DT, TI> infoRecord, PairRecord<DT, TI> durationRecord,
            PlaceholderRecord<DT, TI> valuesRecord)
    {
        this.delegate.acceptDeploymentInfo(infoRecord, durationRecord, valuesRecord);
    }

    @Override
    public void acceptDeploymentData(StatusList<DT, TI> statusList)
    {
        this.delegate.acceptDeploymentData(statusList);
    }

    /**
     * Returning the delegate's counters means ChunkLoader's final stats log shows what the
     * delegate counted.
     */
    @Override
    public ImportCounters getCounters()
    {
        return this.delegate.getCounters();
    }

    /**
     * SoundState always supplies timedValueRecord. Any of the other four arguments may be null and
     * is forwarded that way.
     */
    @Override
    public void acceptSound(TimedValueRecord<DT, TI> timedValueRecord, IntArrayRecord<DT, TI> intArrayRecord,
            DayValues<DT, TI> dayValues, Histogram<DT, TI> histogram, CellInfoChunk<DT, TI> cellInfoChunk)
    {
        this.delegate.acceptSound(timedValueRecord, intArrayRecord, dayValues, histogram, cellInfoChunk);
    }

    @Override
    public void acceptSoundSignals(CellInfoChunk<DT, TI> cellInfoChunk, Histogram<DT, TI> histogram,
            List<CrcRecord<DT, TI>> crcRecords)
    {
        this.delegate.acceptSoundSignals(cellInfoChunk, histogram, crcRecords);
    }

    /**
     * HistogramState passes a null chunkType, which reaches the delegate unchanged.
     */
    @Override
    public void acceptSoundSignalPayload(SysLogMessages<DT, TI> sysLogMessages, ChunkType chunkType)
    {
        this.delegate.acceptSoundSignalPayload(sysLogMessages, chunkType);
    }

    @Override
    public void acceptHeader(AlphaStatusRecord<DT, TI> alphaStatusRecord)
    {
        this.delegate.acceptHeader(alphaStatusRecord);
    }

    @Override
    public void acceptHistogramGroup(AlphaDailyRecord<DT, TI> alphaDailyRecord)
    {
        this.delegate.acceptHistogramGroup(alphaDailyRecord);
    }

    /**
     * NoiseLevelListState builds a new list that is never empty, and that same list object is
     * handed to the delegate.
     */
    @Override
    public void acceptNoiseLevels(SoundSettings<DT, TI> rawBytes, List<CrcRecord<DT, TI>> crcRecords)
    {
        this.delegate.acceptNoiseLevels(rawBytes, crcRecords);
    }
}
