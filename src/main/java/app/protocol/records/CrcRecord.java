/*
 * Decodes and encodes a record made of a packed source reference, a version number and a trailing
 * block of raw payload bytes. readFrom treats every byte left after the fixed header as payload,
 * and writeTo emits the same fields in the same order. toString adds a CRC verdict only when the
 * crcPresent flag is set.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("LB")
public class CrcRecord<DT, TI> extends Chunk<DT, TI> {

	public DT	sourceRef;
	public int	version;
	
	public byte[] payload;
	
	/**
	 * While false, toString returns only the base text; when true, crcValid picks whether "valid"
	 * or "invalid" is appended.
	 */
	private boolean	crcPresent = false;
	private boolean crcValid = false;
	
	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> tsa)
			throws IOException {
		sourceRef = tsa.unpack(in.readIntField());
		version = in.readInt();
		
		// The payload size is the chunk length minus the six bytes counted for the reference and
		// version, so a 10-byte chunk yields a 4-byte payload.
		int payloadLength = in.getLength() - 6;
		payload = new byte[payloadLength];
		for (int i  = 0; i < payloadLength; i++) {
			payload[i] = in.readByte();
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> tsa) throws IOException {
		out.writeIntField(tsa.pack(sourceRef));
		out.writeInt16(version);
		// A null payload writes only the header fields, so a record built without a payload stays
		// encodable.
		if (payload != null) {
			for (int i = 0; i < payload.length; i++) {
				out.writeSignedByte(payload[i]);
			}
		}
	}
	
	@Override
	public String toString() {
		if (crcPresent) {
			return super.toString() + " CRC is " + (crcValid ? "valid" : "invalid");
		}
		return super.toString();
	}
 }
