/*
 * Reads and writes the "RU" replacement chunk: a one-byte unit type followed by the old and new
 * serial numbers as 24-bit values, in that order both ways.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;

import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;

import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("RU")
public class UnitRecord<DT, TI> extends Chunk<DT, TI> {

    /**
     * These codes select the branch in DeploymentReplacer.replaceDeployment; any other byte value
     * read there is only logged.
     */
    public static final int UNITTYPE_LOGGER   = 0;
    public static final int UNITTYPE_REPEATER = 1;
    public static final int UNITTYPE_ALPHA    = 2;

    public int unitType;
    public int oldSerialNo;
    public int newSerialNo;

    @Override
    public void readFrom(ChunkDataInput in, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
        unitType    = in.readUnsignedByte();
        oldSerialNo = in.readInt24();
        newSerialNo = in.readInt24();
    }

    @Override
    public void writeTo(ChunkDataOutput out, PackedDateTimeAdapter<?, DT, TI> dataFactory) throws IOException {
        out.writeSignedByte(this.unitType);
        out.writeInt24(this.oldSerialNo);
        out.writeInt24(this.newSerialNo);
    }

}
