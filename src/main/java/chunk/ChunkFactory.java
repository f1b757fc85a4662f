package chunk;

/**
 * Creates new chunk instances.
 *
 * @see ChunkRegistry#register(Class, ChunkFactory)
 */
public interface ChunkFactory {
	<DT, TI> Chunk<DT, TI> create();
}
