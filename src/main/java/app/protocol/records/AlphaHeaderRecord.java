/*
 * Reads and writes the "AH" header chunk of an alpha unit: its number, status, serial number,
 * deployment time, battery voltage, temperature, position and RSSI, plus an optional trailing
 * minimum and maximum RSSI.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("AH")
public class AlphaHeaderRecord<DT, TI> extends Chunk<DT, TI> {

	public int		alphaNo;
	public int		status;
	public int		serialNo;
	public DT	deployTime;
	public double	battVoltage;
	public double	temperature;
	public double	latitude;
	public double	longitude;
	public int		rssi;
	/**
	 * These defaults remain when the chunk is shorter than 25 bytes and the pair is not read.
	 */
	public int		minRssi = -128;
	public int		maxRssi = 255;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		this.alphaNo    = in.readInt24();
		this.status		= in.readUnsignedByte();
		this.serialNo	= in.readInt();
		this.deployTime	= dataFactory.unpack(in.readIntField());
		this.battVoltage    = (double)in.readInt()/1000;
		this.temperature    = (double)in.readShort()/10;
		// Coordinates are stored in units of 1e-7 degrees, so 475000000 reads as 47.5.
		this.latitude    = (double)in.readIntField()/10000000;
		this.longitude   = (double)in.readIntField()/10000000;
		this.rssi = in.readUnsignedByte();

		if (in.getLength() >= 25) {
			this.minRssi = (int)in.readByte();
			this.maxRssi = in.readUnsignedByte();
		}
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeInt24    (this.alphaNo);
		out.writeSignedByte(this.status);
		out.writeInt16    (this.serialNo);
		out.writeIntField (dataFactory.pack(this.deployTime));
		out.writeInt16    ((int)Math.round(this.battVoltage * 1000));
		out.writeShort    ((short)Math.round(this.temperature * 10));
		out.writeIntField ((int)(this.latitude * 10000000));
		out.writeIntField ((int)(this.longitude * 10000000));
		out.writeSignedByte(this.rssi);
		// The trailing pair is written only when maxRssi is not 255, so a record read without it
		// keeps the default and is also written without it.
		if (0xFF != maxRssi) {
			out.writeByte((byte)minRssi);
			out.writeSignedByte(maxRssi);
		}
	}

	public DT getDeployTime() {
		return deployTime;
	}

	public String toString() {
		return super.toString() + " alphaNo: " + alphaNo;
	}

}
