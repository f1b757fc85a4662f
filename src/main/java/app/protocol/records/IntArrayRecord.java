/*
 * Reads every byte of a chunk as an unsigned value into an int array and writes the array back one
 * byte per element in the same order.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("LL")
public class IntArrayRecord<DT, TI> extends Chunk<DT, TI> {

	public int[] values;
	
	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		// One value per byte, so the array length always equals the chunk length, and an empty
		// chunk yields an empty array rather than null.
		int count = in.getLength();
		values = new int[count];
		for (int i = 0; i < count; i++) {
			values[i] = in.readUnsignedByte();
		}
	}
	
	@Override
	public void	writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		// A null array writes nothing, producing an empty chunk body.
		if (values == null) {
			return;
		}
		for (int i = 0; i < values.length; i++) {
			out.writeSignedByte(values[i]);
		}
	}
}
