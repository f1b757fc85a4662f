/*
 * Base layout for the position chunks: coordinates, a one-byte serial number, packed deployment
 * and collection times, and a status byte, read and written in the same order. It has no chunk id
 * of its own.
 */
package app.protocol.records;

import chunk.Chunk;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

public class DeployRecord<DT, TI> extends Chunk<DT, TI> {

	public double latitude;
	public double longitude;
	public int				serialNo;
	public DT		deployTime;
	public DT		collectTime;
	public int		status;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {

		// Coordinates are in units of 1e-7 degrees, e.g. 471234567 reads as 47.1234567. On write,
		// the cast truncates the scaled value toward zero.
		this.latitude    = (double)in.readIntField()/10000000;
		this.longitude   = (double)in.readIntField()/10000000;
		this.serialNo	= in.readUnsignedByte();
		this.deployTime	= dataFactory.unpack(in.readIntField());
		this.collectTime= dataFactory.unpack(in.readIntField());
		this.status = in.readUnsignedByte();

	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeIntField ((int)(this.latitude * 10000000));
		out.writeIntField ((int)(this.longitude * 10000000));
		out.writeSignedByte(this.serialNo);
		out.writeIntField (dataFactory.pack(this.deployTime));
		out.writeIntField (dataFactory.pack(this.collectTime));
		out.writeSignedByte(this.status);
	}

	public String toString() {
		return super.toString() + " deployTime/collectTime: " + this.deployTime +
				" - " + this.collectTime;
	}

}
