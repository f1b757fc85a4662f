/*
 * Reports a single RawBytes chunk as a noise level through acceptNoiseLevel.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;

class NoiseLevelState<DT, TI> extends PipelineStep<DT, TI>
{
    @Override
    protected Class<?>[] inputTypes()
    {
        return new Class[] { RawBytes.class };
    }

    @Override
    protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> acceptedChunks)
    {
        // remove() takes the head and throws NoSuchElementException on an empty queue. A head of
        // another type raises a plain ClassCastException, not UnexpectedChunkException, because
        // pollAs is not used. Chunks behind the head are not read.
        listener.acceptNoiseLevel((RawBytes) acceptedChunks.remove());
    }

    @Override
    protected Class<?>[] outputTypes()
    {
        return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class,
                LoggerInfo.class, UnitRecord.class, SoundPreparation.class, ResolutionInfo.class };
    }

    @Override
    protected Class<?>[] bypassTypes()
    {
        return new Class[] {};
    }
}
