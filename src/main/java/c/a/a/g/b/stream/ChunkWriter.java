/*
 * Frames one chunk at a time on an output stream. The chunk first serializes its body into a
 * ChunkDataOutput, and the body length then decides the header. The short form is a two-byte ID
 * plus a two-byte length; the long form sets bit 0x20 on the ID's first byte and uses a four-byte
 * length. ChunkReader parses either form back.
 */
package c.a.a.g.b.stream;

import androidx.annotation.NonNull;

import chunk.Chunk;
import datetime.PackedDateTimeAdapter;
import app.io.stream.LittleEndianOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Encodes chunks into an output stream.
 */
public class ChunkWriter<DT, TI> {
  private static final Logger LOG = LoggerFactory.getLogger(ChunkWriter.class);

  // Character encoding to use for ChunkWriter string fields
  Charset charset;

  // operating context
  @NonNull private PackedDateTimeAdapter<?, DT, TI> context;

  public ChunkWriter(Charset charset, @NonNull PackedDateTimeAdapter<?, DT, TI> context) {
    this.charset = charset;
    this.context = context;
  }

  public void writeChunk(OutputStream out, Chunk<DT, TI> chunk) throws IOException {
    // The check avoids building the describeFields text when debug logging is off.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Writing chunk of type [{}], description={}",
              chunk.getChunkId(), chunk.describeFields(context));
    }

    LittleEndianOutputStream loutput = new LittleEndianOutputStream(out);

    // write chunk content
    CharsetEncoder encoder = charset.newEncoder();
    // Characters the charset cannot map are dropped from string fields instead of failing the
    // write.
    encoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
    ChunkDataOutput output = new ChunkDataOutput(encoder);

    // The body is built first because its length must precede it in the stream.
    chunk.writeTo(output, context);
    byte[] bytes = output.toByteArray();

    // detect long chunk
    final boolean isLongChunk = bytes.length > 0xFFFF;

    // write chunk ID
    byte[] chunkTypeId = chunk.getChunkId().getBytes(Charset.forName("US-ASCII"));
    if (isLongChunk) {
        chunkTypeId[0] |= 0x20;
    }
    // Only the first two ID bytes are written.
    loutput.write(chunkTypeId, 0, 2);

    // write chunk length (as a short or an int)
    if (isLongChunk) {
        loutput.writeInt(bytes.length);
    }
    else {
        loutput.writeUnsignedShort(bytes.length);
    }

    // write chunk body content
    loutput.write(bytes);
    // Flushes after each chunk so nothing stays buffered in the wrapper.
    loutput.flush();

    LOG.debug("Successfully wrote chunk of type [{}]", chunk.getChunkId());
  }
}
