/*
 * Reads two packed references in sequence, unpacking them through the adapter, and writes them
 * back packed in the same order.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("LI")
public class PairRecord<DT, TI> extends Chunk<DT, TI> {
	
	public DT first;
	public DT second;
	
	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		first = tsa.unpack(in.readIntField());
		second = tsa.unpack(in.readIntField());
	}
	
	@Override
	public void	writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		out.writeIntField(tsa.pack(first));
		out.writeIntField(tsa.pack(second));
	}
	
}
