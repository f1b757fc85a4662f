/*
 * Holds a chunk's whole body as a byte array. readFrom copies exactly getLength() bytes one at a
 * time, and writeTo writes them back in the same order.
 */
package app.protocol.records;

import chunk.Chunk;
import chunk.annotation.ChunkId;
import c.a.a.g.b.stream.ChunkDataInput;
import c.a.a.g.b.stream.ChunkDataOutput;
import datetime.PackedDateTimeAdapter;

import java.io.IOException;

@ChunkId("IM")
public class RawBytes<DT, TI> extends Chunk<DT, TI> {
  public byte[] bytes;

  @Override
  public void readFrom(ChunkDataInput data,
                       @SuppressWarnings("unused") PackedDateTimeAdapter<?, DT, TI> calendar)
      throws IOException {
    int length = data.getLength();
    this.bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      this.bytes[i] = data.readByte();
    }
  }

  @Override
  public void writeTo(ChunkDataOutput data,
                      @SuppressWarnings("unused") PackedDateTimeAdapter<?, DT, TI> calendar)
      throws IOException {
    // A null array writes nothing, so the chunk body comes out empty.
    if (this.bytes != null) {
      for (int i = 0; i < this.bytes.length; i++) {
        data.writeSignedByte(this.bytes[i]);
      }
    }
  }

}
