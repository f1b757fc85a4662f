/*
 * Turns a stream into chunks. readChunk reads a two-byte ID, a two- or four-byte length and the
 * body, then builds the chunk from ChunkRegistry, applies the JSON filter and lets the chunk
 * decode its body through ChunkDataInput. forEachChunk loops over readChunk and hands each chunk
 * to a consumer. It skips unknown IDs and stops at the end of the stream or at the first malformed
 * chunk; readChunks and readInto collect the chunks into a list. A chunk whose body ends early
 * keeps the defaults of its unread fields.
 */
package c.a.a.g.b.stream;

import androidx.annotation.NonNull;

import chunk.Chunk;
import chunk.ChunkFactory;
import chunk.ChunkRegistry;
import chunk.error.ChunkReadException;
import chunk.error.ChunkWriteException;
import datetime.PackedDateTimeAdapter;
import app.functional.Consumer2;
import app.io.stream.LittleEndianInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Reads a sequence of chunks from an input stream.
 *
 * Consumes the entire input stream.
 */
public class ChunkReader<DT, TI> {
  static final Logger LOG = LoggerFactory.getLogger(ChunkReader.class);

  // Character encoding to use for decoding strings
  private Charset charset;

  @NonNull private PackedDateTimeAdapter<?, DT, TI> context;

  public ChunkReader(Charset charset, @NonNull PackedDateTimeAdapter<?, DT, TI> context) {
    this.charset = charset;
    this.context = context;
  }

  /**
   * Reads a single chunk from the input stream.
   *
   * Skips the body of an unrecognized chunk type and rethrows.
   */
  private Chunk<DT, TI> readChunk(InputStream in, JSONObject chunkFilter) throws IOException {
    LittleEndianInputStream lin = new LittleEndianInputStream(in);

    byte[] chunkIdBytes = new byte[2];
    chunkIdBytes[0] = lin.readByte();
    chunkIdBytes[1] = lin.readByte();

    // Bit 0x20 of the first ID byte marks a four-byte length and is cleared before lookup, so "iT"
    // (0x69) becomes "IT" (0x49). An end of stream while reading the ID escapes as EOFException,
    // which forEachChunk treats as the normal end.
    boolean isLongChunk = (chunkIdBytes[0] & 0x20) > 0;
    if (isLongChunk) {
      chunkIdBytes[0] &= ~0x20;
    }
    String chunkId = new String(chunkIdBytes, Charset.forName("US-ASCII"));
    LOG.debug("Found chunk with ID [{}], isLongChunk=[{}]", chunkId, isLongChunk);

    int length = 0;
    try {
      // A long length of 2^31 or more reads back negative and is rejected below; short lengths are
      // 0..65535.
      length = (isLongChunk) ? lin.readInt() : lin.readUnsignedShort();
    }
    catch (java.io.EOFException e) {
      throw new ChunkReadException("Found chunk with ID [" + chunkId + "] that has no chunk length field.");
    }
    if (length < 0) {
      throw new ChunkReadException("Found chunk with ID [" + chunkId + "] that has an invalid chunk length [" + length + "]");
    }

    Chunk<DT, TI> chunk;
    try {
      ChunkFactory factory = ChunkRegistry.findFactory(chunkId);
      if (factory == null) {
        // Thrown here so the catch below skips exactly length bytes and the stream stays aligned
        // on the next chunk header.
        throw new ChunkWriteException("Found unrecognized chunk with ID [" + chunkId + "]");
      }
      else {
        chunk = factory.create();
        LOG.debug("Found chunk class for ID [{}]: {}; Reading chunk body...",
                chunkId, chunk.getClass().getSimpleName());
        byte[] chunkBuffer;
        try {
          chunkBuffer = readBody(lin, length);
        }
        catch (IOException e) {
          throw new ChunkReadException("Found incomplete chunk with ID [" + chunkId + "]");
        }

        // The filter is applied before decoding, so readFrom runs on the filtered chunk.
        chunk.fromJson(chunkFilter);

        // finish decoding
        try {
          // A fresh decoder per chunk; unmappable characters are dropped, while malformed input
          // keeps the decoder's default reporting.
          CharsetDecoder decoder = charset.newDecoder();
          decoder.onUnmappableCharacter(CodingErrorAction.IGNORE);
          ChunkDataInput inp = new ChunkDataInput(decoder, chunkBuffer);
          // An EOFException from readFrom is swallowed, so fields after the end of a short body
          // keep their defaults and the chunk is still returned.
          chunk.readFrom(inp, context);
        }
        catch (EOFException e) {
          // ignore
        }
        catch (RuntimeException e) {
          // disable invalid chunk
          LOG.warn("RuntimeException problem decoding a chunk. Setting invalid flag for chunk ID [" + chunk.getChunkId() + "]: " + e.getMessage());
          // The chunk is still returned, only marked disabled, so consumers receive it with
          // whatever was read before the exception.
          chunk.setEnabled(false);
          LOG.debug("Partial chunk content (import interrupted following exception): " + chunk.describeFields(context));
        }
      }

    }
    catch (ChunkWriteException e) {
      // Skip over chunk, but keep reading from stream
      LOG.warn(e.getMessage() + ". Skipping current chunk of [" + length + "] bytes");
      if (length > 0) {
        try {
          long n = lin.skipBytes(length);
          // Skipping fewer than length bytes means the stream ended mid-chunk, which ends reading
          // with a ChunkReadException instead of the skip error.
          if (n < length) {
            throw new ChunkReadException("Found incomplete chunk with ID [" + chunkId + "]");
          }
        }
        catch (EOFException eofe) {
          throw new ChunkReadException("Found incomplete chunk with ID [" + chunkId + "]");
        }
      }
      // Rethrown so forEachChunk logs it and moves on to the next chunk.
      throw e;
    }
    return chunk;
  }

  /**
   * Reads a chunk body of the given length in blocks, so that memory grows with the data actually present.
   */
  private static byte[] readBody(LittleEndianInputStream lin, int length) throws IOException {
    // Blocks of 8192 bytes, e.g. length 20000 reads 8192, 8192 and 3616; a length of 0 returns an
    // empty array.
    final int blockSize = 8192;
    ByteArrayOutputStream body = new ByteArrayOutputStream(Math.min(length, blockSize));
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, blockSize);
      body.write(lin.readBytes(n));
      remaining -= n;
    }
    return body.toByteArray();
  }

  /**
   * Reads chunks until the end of the stream is hit.
   *
   * Returns the chunk instances created while reading the stream.
   */
  public List<Chunk<DT, TI>> readChunks(final InputStream inp, JSONObject chunkFilter) throws IOException {
    return readInto(new ArrayList<Chunk<DT, TI>>(), inp, chunkFilter);
  }

  public void forEachChunk(final InputStream inp, JSONObject chunkFilter, Consumer2<Chunk<DT, TI>> consumer) throws IOException {
    Chunk<DT, TI> chunk;

    try {
      // A ChunkWriteException only skips one chunk; EOFException and ChunkReadException end the
      // loop quietly, and any other IOException propagates.
      while (true) {
        try {
          chunk = readChunk(inp, chunkFilter);
          if (chunk != null) {
            consumer.accept(chunk);
          }
          else {
            break;
          }
        }
        catch (ChunkWriteException e) {
          // skip invalid chunks
          LOG.info(e.getMessage());
        }
      }
    }
    catch (EOFException e) {
      // ignore end-of-file
      // read until EOF
    }
    catch (ChunkReadException e) {
      LOG.warn("Found malformed chunk: [{}]", e.getMessage());
    }
  }

  /**
   * Reads chunks into an existing list.
   */
  public List<Chunk<DT, TI>> readInto(final List<Chunk<DT, TI>> chunksOut, final InputStream inp, JSONObject chunkFilter) throws IOException {
    // A null list logs an error and returns null without reading the stream.
    if (chunksOut == null) {
      LOG.error("Invalid chunk list param");
      return null;
    }
    forEachChunk(inp, chunkFilter, chunksOut::add);
    return chunksOut;
  }

}
