/*
 * Reads an input stream into a flat list of chunks and passes them one at a time through a chain
 * of pipeline steps, all of which report to one shared ChunkListener. Each chunk is offered to the
 * current step. When the step rejects it, the step is validated and replaced by a new step chosen
 * by the rejected chunk's exact class, and that same chunk is offered again. A null chunk marks
 * the end of input and ends the loop once the last step has been validated. The listener's
 * counters and the adapter resolver's summary are logged at the end.
 */
package app.chunk.pipeline;

import androidx.annotation.NonNull;

import chunk.Chunk;
import chunk.ChunkRegistry;
import chunk.error.UnexpectedChunkException;
import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.LoggerInfo;
import app.protocol.records.NeighborCellChunk;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.SoundSettings;
import app.protocol.records.StatusList;
import app.protocol.records.TimeRecord;
import app.protocol.records.TimedValueRecord;
import app.protocol.records.UnitRecord;
import datetime.PackedDateTimeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChunkLoader<DT, TI>
{
    private final static Logger LOG = LoggerFactory.getLogger(ChunkLoader.class);

    /**
     * Shared by every step created here, so all groups report to the same listener.
     */
    private ChunkListener<DT, TI> listener;
    private final Map<Class<?>, HandlerFactory> stateFactories = new HashMap<>();

    /**
     * Each key is the exact runtime class of a chunk that opens a step. Lookup uses getClass(), so
     * a subclass of a key does not match. The factories build a new step on each call, so no step
     * keeps chunks from an earlier group.
     */
    public ChunkLoader(ChunkListener<DT, TI> listener)
    {
        this.stateFactories.put(AlphaStatusRecord.class, PopHandler::new);
        this.stateFactories.put(ProjectRecord.class, RemoveHandler::new);
        this.stateFactories.put(AreaRecord.class, SinkHandler::new);

        this.stateFactories.put(AlphaHeaderRecord.class, PairEndHandler::new);
        this.stateFactories.put(AlphaDailyRecord.class, ChunkHandler::new);

        this.stateFactories.put(ResolutionInfo.class, ClosePartHandler::new);

        this.stateFactories.put(RepeaterHeaderRecord.class, PairHandler::new);
        this.stateFactories.put(RepeaterDailyRecord.class, EmitHandler::new);

        this.stateFactories.put(LoggerInfo.class, DeploymentState::new);
        this.stateFactories.put(TimedValueRecord.class, SoundState::new);

        this.stateFactories.put(SoundSettings.class, NoiseLevelListState::new);
        this.stateFactories.put(RawBytes.class, NoiseLevelState::new);

        this.stateFactories.put(UnitRecord.class, FlushHandler::new);
        this.stateFactories.put(SoundPreparation.class, HistogramState::new);

        this.stateFactories.put(CellInfoChunk.class, SpanHandler::new);
        this.stateFactories.put(StatusList.class, WindowHandler::new);
        this.stateFactories.put(NeighborCellChunk.class, TrailingHandler::new);
        this.stateFactories.put(TimeRecord.class, SoundSignalListState::new);

        this.listener = listener;
     }

    /**
     * A class with no factory, or a factory that throws any exception, both end in
     * UnexpectedChunkException for the same chunk.
     */
    private PipelineStep<DT, TI> createState(Chunk<DT, TI> chunk) throws UnexpectedChunkException
    {
        HandlerFactory factory = this.stateFactories.get(chunk.getClass());
        if (factory == null)
        {
            throw new UnexpectedChunkException(chunk);
        }
        try
        {
            return factory.create();
        } catch (Exception ignored)
        {
            throw new UnexpectedChunkException(chunk);
        }
    }

    /**
     * The whole stream is read into a list before any step runs. A read failure therefore surfaces
     * before the listener is called.
     */
    public void load(InputStream inputStream, @NonNull PackedDateTimeAdapter<?, DT, TI> rdtAdapter)
            throws UnexpectedChunkException, IOException
    {
        handleChunks(ChunkRegistry.newReader(rdtAdapter).readChunks(inputStream, null), rdtAdapter);
    }

    private void handleChunks(List<Chunk<DT, TI>> chunks, @NonNull PackedDateTimeAdapter<?, DT, TI> rdtAdapter)
            throws UnexpectedChunkException
    {
        LOG.info("Loading [{}] chunks", chunks.size());
        Iterator<Chunk<DT, TI>> chunkIterator = chunks.iterator();
        // The first chunk is offered to NoOpHandler like any later chunk is offered to its step.
        PipelineStep<DT, TI> state = new NoOpHandler<>();

        Chunk<DT, TI> currChunk, prevChunk = null;

        // With an empty list, currChunk is null at once, so the first offer is already the
        // end-of-input marker.
        currChunk = chunkIterator.hasNext() ? chunkIterator.next() : null;
        while (true)
        {
            try
            {
                boolean accepted = state.accept(currChunk, this.listener);
                LOG.debug("Curr state [{}]; curr chunk [{}], accepted? [{}]", state.getClass().getSimpleName(),
                        currChunk, accepted);
                // a rejected chunk closes the current state and opens a new one; null marks the end of input
                if (!accepted)
                {
                    // validate runs before the null check, so the last step also checks its
                    // collected chunks at end of input.
                    state.validate(currChunk);
                    if (currChunk == null)
                    {
                        break;
                    } else
                    {
                        // The iterator is not advanced here, so the next pass offers this same
                        // chunk to the new step.
                        state = this.createState(currChunk);
                    }
                } else
                {
                    // prevChunk remembers the last accepted chunk so it can be logged as context
                    // if a later chunk fails.
                    prevChunk = currChunk;
                    currChunk = chunkIterator.hasNext() ? chunkIterator.next() : null;                    
                }
            } catch (UnexpectedChunkException e)
            {
                // The last accepted chunk is logged alongside the error, and the exception is
                // rethrown as is, so no further chunks are handled.
                currChunk = prevChunk;
                LOG.warn("While previousChunk is [{}], encountered [{}]", currChunk, e.getMessage());
                throw e;
            }
        }

        LOG.info("Loaded chunks stats: " + this.listener.getCounters().toString());

        // The resolver summary is logged only when it is non-empty.
        String summary = rdtAdapter.getResolver().getSummary();
        if (summary.isEmpty() == false)
        {
            LOG.info(summary);
        }
    }

}
