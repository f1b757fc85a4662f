/*
 * Pairs an Alpha header record with an optional position record and reports both through
 * acceptLoggerGroup. Because accept drops each input class from its set after first use, the queue
 * holds at most one header and one position. The position stays null when none arrived.
 */
package app.chunk.pipeline;

import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaPositionRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SoundPreparation;
import app.protocol.records.UnitRecord;
import chunk.error.UnexpectedChunkException;

class PairEndHandler<DT, TI> extends PipelineStep<DT, TI> {

	@Override
	protected Class<?>[] inputTypes() {
		return new Class[] { AlphaHeaderRecord.class, AlphaPositionRecord.class };
	}

	@Override
	protected void process(ChunkListener<DT, TI> listener, ChunkQueue<DT, TI> queue)
			throws UnexpectedChunkException {
		// The header is expected at the head of the queue; the lambda casts the polled chunk to
		// AlphaHeaderRecord.
		AlphaHeaderRecord header = queue.pollAs(chunk -> (AlphaHeaderRecord) chunk);
 	   AlphaPositionRecord position = null;
  		// The loop keeps the last polled record; under the one-per-class rule that is the single
  		// position record, if any.
  		while (!queue.isEmpty()) {
  			position = queue.pollAs(chunk -> (AlphaPositionRecord) chunk);
  		}
  		listener.acceptLoggerGroup(header, position);
	}

	@Override
	protected Class<?>[] outputTypes() {
		// Unlike the repeater pairing step, AlphaDailyRecord is among the classes validate admits
		// here.
		return new Class[] { ProjectRecord.class, AreaRecord.class, AlphaHeaderRecord.class, AlphaDailyRecord.class,
				RepeaterHeaderRecord.class, LoggerInfo.class, RawBytes.class, UnitRecord.class,
				SoundPreparation.class, ResolutionInfo.class };
	}

	@Override
	protected Class<?>[] bypassTypes() {
		return new Class[0];
	}
}
