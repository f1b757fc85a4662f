/*
 * Collects a group that opens with a TimedValueRecord followed by optional IntArrayRecord,
 * DayValues, Histogram and CellInfoChunk chunks. It reports the whole group in one acceptSound
 * call. Its output list is the only one here that also includes SoundSettings.
 */
package app.chunk.pipeline;

import chunk.Chunk;
import chunk.error.UnexpectedChunkException;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.DayValues;
import app.protocol.records.Histogram;
import app.protocol.records.IntArrayRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.SoundSettings;
import app.protocol.records.TimedValueRecord;
import app.protocol.records.UnitRecord;

class SoundState<DT, TI> extends PipelineStep<DT, TI>
{
    @Override
    protected Class<?>[] inputTypes()
    {
        return new Class[] { TimedValueRecord.class, IntArrayRecord.class, DayValues.class, Histogram.class,
                CellInfoChunk.class };
    }

    @Override
    protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> acceptedChunks)
            throws UnexpectedChunkException
    {
        // The head must be the TimedValueRecord, or pollAs throws UnexpectedChunkException before
        // anything else is read.
        TimedValueRecord timedValues = acceptedChunks.pollAs(TimedValueRecord.class::cast);
        IntArrayRecord intValues = null;
        DayValues dayValues = null;
        Histogram histogram = null;
        CellInfoChunk cellInfoChunk = null;
        // Each child goes into its own slot by type. A repeated type overwrites the earlier one,
        // so [T, H1, H2] reports H2 as the histogram, and slots with no matching chunk stay null.
        while (!acceptedChunks.isEmpty())
        {
            Chunk<DT, TI> child = acceptedChunks.poll();
            if (child instanceof IntArrayRecord)
            {
                intValues = (IntArrayRecord) child;
            }
            else if (child instanceof DayValues)
            {
                dayValues = (DayValues) child;
            }
            else if (child instanceof Histogram)
            {
                histogram = (Histogram) child;
            }
            else if (child instanceof CellInfoChunk)
            {
                cellInfoChunk = (CellInfoChunk) child;
            }
            else
            {
                // A chunk outside the four optional types aborts the group, and the listener is
                // not called for it.
                throw new UnexpectedChunkException(child);
            }
        }
        listener.acceptSound(timedValues, intValues, dayValues, histogram, cellInfoChunk);
    }

    @Override
    protected Class<?>[] outputTypes()
    {
        return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class,
                LoggerInfo.class, SoundSettings.class, RawBytes.class, UnitRecord.class, SoundPreparation.class,
                ResolutionInfo.class };
    }

    @Override
    protected Class<?>[] bypassTypes()
    {
        return new Class[] {};
    }
}
