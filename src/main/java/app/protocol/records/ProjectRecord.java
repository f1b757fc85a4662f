/*
 * Reads and writes the "PR" chunk: a one-byte project id, read unsigned, followed by the project
 * name as a string, in that order both ways. toString appends the name to the base text.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("PR")
public class ProjectRecord<DT, TI> extends Chunk<DT, TI> {

	public int		 projectId;
	public String project;

	@Override
	public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		this.projectId	= in.readUnsignedByte();
		this.project	= in.readString();
	}

	@Override
	public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
		out.writeSignedByte(this.projectId);
		out.writeString	   (this.project);
	}
	
	public String toString() {
		return super.toString() + " project: " + project;
	}


}
