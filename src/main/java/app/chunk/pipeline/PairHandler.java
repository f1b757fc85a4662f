/*
 * Repeater counterpart of the Alpha pairing step: pairs a header with an optional position record
 * and passes them to acceptLoggerDeployment. Each class is queued at most once, so the position is
 * either null or the one position record after the header.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.RepeaterPositionRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;
import chunk.error.UnexpectedChunkException;

class PairHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { RepeaterHeaderRecord.class, RepeaterPositionRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue) throws UnexpectedChunkException {

			// Polling the header first relies on it having arrived before the position record; a
			// position record at the head would fail the cast in the lambda.
			RepeaterHeaderRecord header = queue.pollAs(chunk -> (RepeaterHeaderRecord) chunk);
 	        RepeaterPositionRecord position = null;
			// Drains whatever remains after the header; the last polled record becomes the
			// position, and null is passed when nothing follows the header.
			while(!queue.isEmpty()){
				position = queue.pollAs(chunk -> (RepeaterPositionRecord) chunk);
			}
			listener.acceptLoggerDeployment(header, position);	
	}

	@Override
	protected Class<?>[] outputTypes() {
		// RepeaterDailyRecord is among the allowed outputs, the class the emitting step takes as
		// input.
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, RepeaterHeaderRecord.class, RepeaterDailyRecord.class, LoggerInfo.class, RawBytes.class, UnitRecord.class, SoundPreparation.class, ResolutionInfo.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0] ;
	}
}
