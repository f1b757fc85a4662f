/*
 * Passes the TimeRecord at the head of its queue to acceptSoundSignalList. TimeRecord is listed
 * among the bypass types here, while its input and output lists are empty.
 */
package app.chunk.pipeline;

import chunk.error.UnexpectedChunkException;
import app.protocol.records.TimeRecord;

public class SoundSignalListState<DT, TI> extends PipelineStep<DT, TI>
{

    @Override
    protected Class<?>[] bypassTypes()
    {
        return new Class[] { TimeRecord.class };
    }

    @Override
    protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> acceptedChunks)
            throws UnexpectedChunkException
    {
        // Only the head is read. If the queue is empty, pollAs yields null and the listener
        // receives null; a head of another type ends in UnexpectedChunkException.
        listener.acceptSoundSignalList(acceptedChunks.pollAs(TimeRecord.class::cast));
    }

    @Override
    protected Class<?>[] inputTypes()
    {
        return new Class[] {};
    }

    @Override
    protected Class<?>[] outputTypes()
    {
        return new Class[] {};
    }

}
