/*
 * Buffers one project record and gives it to acceptDeployment once accept meets a record of
 * another class. Validate then admits project, area, Alpha header, logger info, unit and sound
 * preparation records.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;

class RemoveHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { ProjectRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) {
		listener.acceptDeployment((ProjectRecord)queue.remove());	
	}

	@Override
	protected Class<?>[] outputTypes() {
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, LoggerInfo.class, UnitRecord.class, SoundPreparation.class};
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
}
