/*
 * Collects one chunk body in memory. The chunk writeTo methods append fixed-width fields, and
 * ChunkWriter calls toByteArray once the body is complete to learn its bytes and length. The
 * helpers mirror ChunkDataInput's widths: writeInt16 writes two bytes, writeInt24 three and
 * writeLong40 five, and writeString writes a length byte plus the encoded text.
 */
package c.a.a.g.b.stream;

import app.io.stream.LittleEndianOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;

public class ChunkDataOutput {
    CharsetEncoder encoder;
    ByteArrayOutputStream buffer;
    LittleEndianOutputStream writer;

    ChunkDataOutput(CharsetEncoder encoder) {
        this.encoder = encoder;
        this.buffer = new ByteArrayOutputStream();
        this.writer = new LittleEndianOutputStream(buffer);
    }

    public byte[] toByteArray() throws IOException {
        // Flushes first so bytes still held by the writer are included.
        writer.flush();
        return buffer.toByteArray();
    }

    public void writeByte(byte b) throws IOException {
        writer.writeByte(b);
    }

    public void writeIntField(int b) throws IOException {
        writer.writeInt(b);
    }

    public void writeLong40(long l) throws IOException {
        // Bits 0 to 39, low byte first, the layout readLong reads back.
        writer.writeByte((byte)((l >>> 0) &  0xFF));
        writer.writeByte((byte)((l >>> 8) &  0xFF));
        writer.writeByte((byte)((l >>> 16) &  0xFF));
        writer.writeByte((byte)((l >>> 24) &  0xFF));
        writer.writeByte((byte)((l >>> 32) &  0xFF));
    }

    public void writeShort(short b) throws IOException {
        writer.writeShort(b);
    }

    public void writeString(String s) throws IOException {
        // Null and empty both become one zero byte, which readString turns into "".
        if (s == null || s.isEmpty()) {
            writer.write((byte)0);
        }
        else {
            CharBuffer cb = CharBuffer.wrap(s);
            ByteBuffer bb = encoder.encode(cb);
            // The prefix is the encoded byte count, not the character count, e.g. under UTF-8 'é'
            // counts 2.
            writer.write(bb.remaining());
            // Offsets by arrayOffset and position because the encoded content need not start at
            // index 0 of the backing array.
            writer.write(bb.array(), bb.arrayOffset() + bb.position(), bb.remaining());
        }
    }

    public void writeLong(long l) throws IOException {
        writer.writeLong(l);
    }

    public void writeInt24(int b) throws IOException {
        // Keeps the low 24 bits, low byte first; higher bits are dropped.
        writer.writeByte((byte) (b & 0xff));
        writer.writeByte((byte) ((b >> 8) & 0xff));
        writer.writeByte((byte) ((b >> 16) & 0xff));
    }

    public void writeSignedByte(int tok) throws IOException {
        // writes the low byte of the int
        writer.writeByte((byte) tok);
    }

    public void writeInt16(int b) throws IOException {
        // Keeps only the low 16 bits, e.g. 70000 becomes 4464.
        writer.writeShort((short) b);
    }


}
