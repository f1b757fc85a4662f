/*
 * Reports a group of SoundPreparation and SysLogMessages chunks to the listener with one call per
 * chunk. Each type is drained from the queue in turn.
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
import app.protocol.records.SysLogMessages;
import app.protocol.records.UnitRecord;

class HistogramState<DT, TI> extends PipelineStep<DT, TI>
{
    @Override
    protected Class<?>[] inputTypes()
    {
        return new Class[] { SoundPreparation.class, SysLogMessages.class };
    }

    @Override
    protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> acceptedChunks)
    {
        // All SoundPreparation chunks are reported before any SysLogMessages, whatever their order
        // in the queue. For example, [P1, S1, P2] gives acceptHistogram(P1), then
        // acceptHistogram(P2), then acceptSoundSignalPayload(S1, null). A chunk of any other type
        // is left in the queue untouched.
        acceptedChunks.drainInstancesOf(SoundPreparation.class, el -> listener.acceptHistogram(el));
        // No chunk type is known at this point, so the listener receives null for it.
        acceptedChunks.drainInstancesOf(SysLogMessages.class, message -> listener.acceptSoundSignalPayload(message, null));
    }

    @Override
    protected Class<?>[] outputTypes()
    {
        return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class,
                LoggerInfo.class, RawBytes.class, UnitRecord.class, ResolutionInfo.class };
    }

    @Override
    protected Class<?>[] bypassTypes()
    {
        return new Class[] {};
    }
}
