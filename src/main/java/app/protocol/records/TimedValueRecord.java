/*
 * Reads a packed source reference, a code and two one-byte values, flags and level, and writes
 * them back in the same order, packing the reference through the adapter.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("LD")
public class TimedValueRecord<DT, TI> extends Chunk<DT, TI> {
	
	public DT source;
	public int code;
	public int flags;
	public int level;
	
	@Override
	public void	readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		source = tsa.unpack(in.readIntField());
		code = in.readInt();
		// flags and level each take one unsigned byte, so decoded values lie in 0..255.
		flags = in.readUnsignedByte();
		level = in.readUnsignedByte();
	}

	@Override
		public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa) throws IOException {
			out.writeIntField(tsa.pack(source));
			out.writeInt16(code);
			out.writeSignedByte(flags);
			out.writeSignedByte(level);
		}
	}
