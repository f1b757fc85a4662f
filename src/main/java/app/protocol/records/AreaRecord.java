/*
 * Reads and writes the "SP" chunk, which pairs a one-byte unit number with an area name. Reading
 * goes through setArea, so a name that is read is normalized too.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("SP")
public class AreaRecord<DT, TI> extends Chunk<DT, TI> {

	public int		 unitNo;
	private String area;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		this.unitNo	= in.readUnsignedByte();
		this.setArea	   (in.readString());
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeSignedByte(this.unitNo);
		out.writeString	   (this.getArea());
	}

	/**
	 * @return the area
	 */
	public String getArea() {
		return area;
	}

	/**
	 * @param area the area to set; any spelling of "Default" is stored as "Default"
	 */
	public void setArea(String area) {
		// A null area stays null, since equalsIgnoreCase returns false for null; any other name is
		// kept as given.
		this.area = "Default".equalsIgnoreCase(area) ? "Default" : area;
	}

	public String toString() {
		return super.toString() + " area: " + this.getArea();
	}

}
