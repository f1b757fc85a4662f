package chunk;

import androidx.annotation.NonNull;

import app.device.ScanModel;
import app.functional.Function;
import chunk.annotation.ChunkId;
import chunk.annotation.FieldFormat;
import chunk.error.ChunkDefinitionError;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * An abstract base class for chunks.
 * <p>All chunks must inherit this. The chunk ID is given by the {@link ChunkId @ChunkId} annotation.</p>
 */
public abstract class Chunk<DT, TI> {

	private static final Logger logger = LoggerFactory.getLogger(Chunk.class);
	private String chunkId;
	private boolean enabled = true;

	/**
	 * Creates a new chunk.
	 * <p>For automated chunk collection, the inheriting class must also be given the {@link ChunkId @ChunkId} annotation with the correct chunk ID.
	 * <br/>Otherwise, an error will be thrown.</p>
	 */
	public Chunk() {
		// ChunkId is @Inherited, so a subclass of an annotated chunk takes its parent's ID unless
		// it declares its own.
		ChunkId chunkIdAnnotation = this.getClass().getAnnotation(ChunkId.class);
		if(chunkIdAnnotation == null) {
			// This is an Error, not an Exception, so constructing any chunk class without an ID
			// always fails.
			throw new ChunkDefinitionError(
					"Chunk '" + this.getClass().getName() + "' has no ID. " +
					"You must enter its chunk ID in the @Chunk annotation.");
		}
		this.chunkId = chunkIdAnnotation.value();
	}

	/**
	 * Returns a human-readable description of the chunk's public fields, one per line.
	 * <p>A value is formatted by the {@link FieldFormat @FieldFormat} formatter of its field if present,
	 * else by the date or time formatting of the adapter if it matches, else by its <tt>toString()</tt> method.</p>
	 * @return A description of the chunk and its fields.
	 */
	public String describeFields(@NonNull PackedDateTimeAdapter<?, DT, TI> dtAdapter) {
		StringBuilder b = new StringBuilder();
		// Only public fields are listed, inherited ones included; reflection gives no fixed order.
		Field[] fields = this.getClass().getFields();
		List<ValueFormatter<?>> formatters = Arrays.asList(
				new ValueFormatter<>(dtAdapter.getDateType(), dtAdapter::toDisplayString),
				new ValueFormatter<>(dtAdapter.getTimeType(), dtAdapter::toDisplayTime)
		);
		for(int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			b.append(field.getName());
			b.append(": ");
			try {
				Object value = field.get(this);
				FieldFormat format = field.getAnnotation(FieldFormat.class);
				// A new formatter is built for every field on every call. Any failure to build or
				// apply it is caught and shown as the exception text in angle brackets.
				b.append(
						format == null ? describeValue(value, formatters)
						: format.value().newInstance().apply(value)
				);
			} catch (Exception e) {
				logger.debug("Exception building chunk field description", e);
				b.append("<").append(e.toString()).append(">");
			}
			// Uses the platform's separator, so output differs between systems.
			b.append(System.getProperty("line.separator"));
		}
		return b.toString();
	}

	private static class ValueFormatter<T> {
		private Class<T> type;
		private Function<T, String> converter;

		ValueFormatter(Class<T> type, Function<T, String> converter) {
			this.type = type;
			this.converter = converter;
		}

		String format(Object obj) {
			// Only called after matches() returned true, so the cast cannot fail.
			return converter.apply(type.cast(obj));
		}
		boolean matches(Object obj) {
			return type.isInstance(obj);
		}
	}

	private String describeValue(Object obj, List<ValueFormatter<?>> formatters) {
		// nulls are nulls, obviously
		if(obj == null)
			return "null";
		// if array, use the deepToString approach of manually removing the braces [ and ]
		if(obj.getClass().isArray()) {
			// Wrapping in Object[] lets deepToString handle primitive and nested arrays:
			// int[]{1,2} gives "[[1, 2]]", and stripping the outer pair gives "[1, 2]".
			String deepString = Arrays.deepToString(new Object[] { obj });
			return deepString.substring(1, deepString.length() - 1);
		}
		// see if we have a special formatter, otherwise use the regular toString
		for (ValueFormatter<?> formatter : formatters) {
			if(formatter.matches(obj))
				return formatter.format(obj);
		}
		return obj.toString();
	}

	public abstract void readFrom(ChunkDataInput r, PackedDateTimeAdapter<?, DT, TI> dtAdapter) throws IOException;
	public abstract void writeTo(ChunkDataOutput w, PackedDateTimeAdapter<?, DT, TI> dtAdapter) throws IOException;
	/**
	 * Does nothing unless a subclass overrides it.
	 */
	public void fromJson(JSONObject obj) {}

	public String getChunkId() {
		return chunkId;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public static int encodeSerial(int model, int serial) {
		// For models at or past NBIOT, the model is folded into the serial, e.g. model 3, serial
		// 42 gives 300000042. The product only fits an int for models up to 21.
		return model >= ScanModel.NBIOT.getOrdinal() ? 100000000 * model + serial : serial;
	}

	public static int decodeSerial(int model, int serial) {

		// Only 24 bits are allowed
		int ret = (model < ScanModel.NBIOT.getOrdinal()) ? serial : (serial - 100_000_000 * model);
		// This reverses encodeSerial; the result must fit in 24 bits (0 to 16777215) or writing is
		// refused.
		if (ret < 0 || ret > 16777215) {
			throw new RuntimeException(
					"Tried to write an unsupported serial number to chunk: " + serial + " loggerType=" + ScanModel.fromIndex(model).name());
		}
		return ret;
	}

	@Override
	public String toString() {
		return "{Chunk '" + chunkId + "'}";
	}
}
