package app.chunk.pipeline;

/**
 * Produces a pipeline step whose type parameters are chosen by each caller.
 */
public interface HandlerFactory {

	<DT, TI> PipelineStep<DT, TI> create();
}
