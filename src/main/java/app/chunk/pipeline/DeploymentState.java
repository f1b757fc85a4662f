/*
 * Collects a group that opens with a LoggerInfo followed by optional PairRecord and
 * PlaceholderRecord chunks. It reports the group as one acceptDeploymentInfo call once the group
 * is processed.
 */
package app.chunk.pipeline;

import chunk.Chunk;
import chunk.error.UnexpectedChunkException;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.PairRecord;
import app.protocol.records.PlaceholderRecord;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.TimedValueRecord;
import app.protocol.records.UnitRecord;

class DeploymentState<DT, TI> extends PipelineStep<DT, TI>
{
    @Override
    protected Class<?>[] inputTypes()
    {
        return new Class[] { LoggerInfo.class, PairRecord.class, PlaceholderRecord.class };
    }

    @Override
    protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> acceptedChunks)
            throws UnexpectedChunkException
    {
        // The head of the queue must be the LoggerInfo. Any other type makes pollAs throw
        // UnexpectedChunkException.
        LoggerInfo loggerInfo = acceptedChunks.pollAs(LoggerInfo.class::cast);
        PairRecord durations = null;
        PlaceholderRecord placeholder = null;
        // A later chunk overwrites an earlier one of the same type, so with two PairRecords only
        // the second reaches the listener. A type that never appears stays null.
        while (!acceptedChunks.isEmpty())
        {
            Chunk<DT, TI> newChunk = acceptedChunks.poll();

            if (newChunk instanceof PairRecord)
            {
                durations = (PairRecord) newChunk;
            }
            else if (newChunk instanceof PlaceholderRecord)
            {
                placeholder = (PlaceholderRecord) newChunk;
            }
            else
            {
                // Any other type aborts the group before the listener is called, so nothing from
                // this group is reported.
                throw new UnexpectedChunkException(newChunk);
            }
        }
        listener.acceptDeploymentInfo(loggerInfo, durations, placeholder);
    }

    @Override
    protected Class<?>[] outputTypes()
    {
        return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class,
                LoggerInfo.class, TimedValueRecord.class, RawBytes.class, UnitRecord.class, SoundPreparation.class,
                ResolutionInfo.class };
    }

    @Override
    protected Class<?>[] bypassTypes()
    {
        return new Class[] {};
    }
}
