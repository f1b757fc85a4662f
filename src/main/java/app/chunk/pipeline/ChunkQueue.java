/*
 * Queue of accepted chunks that pipeline steps consume. It adds two operations: a typed poll that
 * reports a wrong type as UnexpectedChunkException, and a drain that removes and passes on the
 * chunks of one type while leaving the others in place.
 */
package app.chunk.pipeline;

import chunk.Chunk;
import chunk.error.UnexpectedChunkException;
import app.functional.Function;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.function.Consumer;

public class ChunkQueue<DT, TI> extends ArrayDeque<Chunk<DT, TI>>
{
    /**
     * Only a ClassCastException from the caster is turned into UnexpectedChunkException. Any other
     * exception from the caster passes through unchanged.
     */
    private <C extends Chunk<DT, TI>> C castChunk(Chunk<DT, TI> chunk,
            Function<Chunk<DT, TI>, C> caster)
            throws UnexpectedChunkException
    {
        try
        {
            return caster.apply(chunk);
        }
        catch (ClassCastException cce)
        {
            throw new UnexpectedChunkException(chunk);
        }
    }

    public <C extends Chunk<DT, TI>> C pollAs(Function<Chunk<DT, TI>, C> caster)
            throws UnexpectedChunkException
    {
        // poll() yields null on an empty queue, and a Class::cast caster lets null through, so
        // callers then get null rather than an exception.
        return castChunk(this.poll(), caster);
    }

    /**
     * Matching chunks are removed in queue order before the consumer is called, so a chunk stays
     * removed even if the consumer throws. For example, draining [A1, B1, A2] for type A calls the
     * consumer with A1 and then A2, and leaves [B1].
     */
    public <C extends Chunk<DT, TI>> void drainInstancesOf(Class<C> type,
            Consumer<C> consumer)
    {
        Iterator<Chunk<DT, TI>> it = this.iterator();
        while (it.hasNext())
        {
            Chunk<DT, TI> chunk = it.next();
            if (type.isInstance(chunk))
            {
                it.remove();
                consumer.accept(type.cast(chunk));
            }
        }
    }
}
