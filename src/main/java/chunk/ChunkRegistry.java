/*
 * Maps chunk ID strings to factories so that a chunk can be created from an ID alone, and builds
 * readers and writers that share one ISO-8859-1 charset. A static initializer registers each known
 * record class under the ID in its @ChunkId annotation, so findFactory sees those entries once the
 * class is loaded. register can also be called later; a second registration under the same ID
 * replaces the earlier factory.
 */
package chunk;

import androidx.annotation.NonNull;

import app.protocol.records.AlphaDailyRecord;
import app.protocol.records.AlphaHeaderRecord;
import app.protocol.records.AlphaPositionRecord;
import app.protocol.records.AlphaStatusRecord;
import app.protocol.records.AlphaSummaryRecord;
import app.protocol.records.AreaRecord;
import app.protocol.records.CellInfoChunk;
import app.protocol.records.CounterRecord;
import app.protocol.records.CrcRecord;
import app.protocol.records.DayValues;
import app.protocol.records.DeployRecord;
import app.protocol.records.Histogram;
import app.protocol.records.IntArrayRecord;
import app.protocol.records.LoggerInfo;
import app.protocol.records.NeighborCellChunk;
import app.protocol.records.PairRecord;
import app.protocol.records.PlaceholderRecord;
import app.protocol.records.ProjectRecord;
import app.protocol.records.RawBytes;
import app.protocol.records.RepeaterDailyRecord;
import app.protocol.records.RepeaterHeaderRecord;
import app.protocol.records.RepeaterPositionRecord;
import app.protocol.records.ResolutionInfo;
import app.protocol.records.SampleTable;
import app.protocol.records.ScheduleRecords;
import app.protocol.records.SignalList;
import app.protocol.records.SoundPreparation;
import app.protocol.records.SoundSettings;
import app.protocol.records.StatusList;
import app.protocol.records.SysLogMessages;
import app.protocol.records.TimeRecord;
import app.protocol.records.TimedValueRecord;
import app.protocol.records.UnitRecord;
import c.a.a.g.b.stream.ChunkReader;
import c.a.a.g.b.stream.ChunkWriter;
import chunk.annotation.ChunkId;
import chunk.error.ChunkDefinitionError;
import datetime.PackedDateTimeAdapter;

import java.nio.charset.Charset;
import java.util.HashMap;

public class ChunkRegistry {
	/**
	 * ISO-8859-1 maps each byte 0 to 255 to exactly one character, so every reader and writer
	 * built here uses the same single-byte text encoding.
	 */
	private static Charset charset = Charset.forName("iso-8859-1");
	private static final HashMap<String, ChunkFactory> registry = new HashMap<>();

	static {
		// A class lacking @ChunkId makes register throw ChunkDefinitionError here, which aborts
		// initialization of the whole registry.
		register(AlphaStatusRecord.class, AlphaStatusRecord::new);
		register(ProjectRecord.class, ProjectRecord::new);
		register(AreaRecord.class, AreaRecord::new);
		register(AlphaHeaderRecord.class, AlphaHeaderRecord::new);
		register(AlphaPositionRecord.class, AlphaPositionRecord::new);
		register(AlphaDailyRecord.class, AlphaDailyRecord::new);
		register(AlphaSummaryRecord.class, AlphaSummaryRecord::new);
		register(LoggerInfo.class, LoggerInfo::new);
		register(PlaceholderRecord.class, PlaceholderRecord::new);
		register(RepeaterPositionRecord.class, RepeaterPositionRecord::new);
		register(Histogram.class, Histogram::new);
		register(SignalList.class, SignalList::new);
		register(DayValues.class, DayValues::new);
		register(SoundSettings.class, SoundSettings::new);
		register(CrcRecord.class, CrcRecord::new);
		register(RepeaterHeaderRecord.class, RepeaterHeaderRecord::new);
		register(RepeaterDailyRecord.class, RepeaterDailyRecord::new);
		register(RawBytes.class, RawBytes::new);
		register(UnitRecord.class, UnitRecord::new);
		register(SoundPreparation.class,SoundPreparation::new);
		register(SysLogMessages.class,SysLogMessages::new);
		register(ResolutionInfo.class,ResolutionInfo::new);
		register(CellInfoChunk.class,CellInfoChunk::new);
		register(SampleTable.class,SampleTable::new);
		register(ScheduleRecords.class,ScheduleRecords::new);
		register(TimedValueRecord.class,TimedValueRecord::new);
		register(NeighborCellChunk.class,NeighborCellChunk::new);
		register(StatusList.class,StatusList::new);
		register(TimeRecord.class,TimeRecord::new);
		register(IntArrayRecord.class,IntArrayRecord::new);
		register(PairRecord.class,PairRecord::new);
		register(CounterRecord.class,CounterRecord::new);
	}

	/**
	 * Returns null when no factory is registered for the ID, so callers must check before calling
	 * create.
	 */
	public static ChunkFactory findFactory(String id) {
		return registry.get(id);
	}
	
	/**
	 * Each call builds a new reader bound to the given adapter and the shared charset.
	 */
	public static <DT, TI> ChunkReader<DT, TI> newReader(@NonNull PackedDateTimeAdapter<?, DT, TI> dtAdapter) {
		return new ChunkReader<>(charset, dtAdapter);
	}
	public static <DT, TI> ChunkWriter<DT, TI> newWriter(@NonNull PackedDateTimeAdapter<?, DT, TI> dtAdapter) {
		return new ChunkWriter<>(charset, dtAdapter);
	}

	/**
	 * The class is used only to read its ID; nothing checks that the factory creates instances of
	 * that class, so the two arguments must match.
	 */
	public static void register(Class<?> chunkClass, ChunkFactory factory) {
		// @ChunkId is @Inherited, so a subclass of an annotated class passes this check and takes
		// its parent's ID.
		ChunkId chunkIdAnnotation = chunkClass.getAnnotation(ChunkId.class);
		if(chunkIdAnnotation == null) {
			throw new ChunkDefinitionError(
					"The chunk '" + chunkClass.getName() + "' has no ID. " +
							"You must enter its chunk ID in the @Chunk annotation.");
		}
		// put silently replaces any factory already stored under this ID.
		registry.put(chunkIdAnnotation.value(), factory);
	}

}
