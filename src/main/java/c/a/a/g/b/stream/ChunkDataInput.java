/*
 * Wraps one chunk body in a byte stream and exposes fixed-width reads that the chunk readFrom
 * methods call in body order. Each read advances a shared position, so the order of calls is the
 * layout. getLength reports the full body size fixed at construction, while available reports what
 * remains.
 */
package c.a.a.g.b.stream;

import app.io.stream.LittleEndianInputStream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;

/**
 * Reads chunk contents from a byte array.
 */
public class ChunkDataInput {
    CharsetDecoder decoder;
    ByteArrayInputStream stream;
    LittleEndianInputStream reader;
    int length;

    ChunkDataInput(CharsetDecoder decoder, byte[] buf) {
        this.decoder = decoder;
        this.length = buf.length;
        this.stream = new ByteArrayInputStream(buf);
        this.reader = new LittleEndianInputStream(stream);
    }

    public int available() throws IOException {
        return reader.available();
    }

    public int getLength() {
        return length;
    }

    public byte readByte() throws IOException {
        return reader.readByte();
    }

    /**
     * Reads four bytes, little-endian, signed.
     */
    public int readIntField() throws IOException {
        return reader.readInt();
    }

    public short readShort() throws IOException {
        return reader.readShort();
    }

    /**
     * Reads five bytes: four unsigned low bytes, then a signed fifth byte that supplies bits 32
     * and up.
     */
    public long readLong() throws IOException {
        return readInt32() | ((long)readByte())<<32;
    }

    public String readString() throws IOException {
      // One unsigned length byte (0..255), then that many bytes passed to the decoder; under the
      // decoder's default action, malformed bytes make decode throw CharacterCodingException.
      int len = reader.readUnsignedByte();
        if (0==len) {
            return "";
        } else {
            ByteBuffer bb = ByteBuffer.wrap(reader.readBytes(len));
            return decoder.decode(bb).toString();
        }
    }

    public int readInt24() throws IOException {
        // Three unsigned bytes, low first, with no sign extension, so the result is 0..16777215.
        return reader.readUnsignedByte() | (reader.readUnsignedByte()<<8) | (reader.readUnsignedByte()<<16);
    }

    public long readInt32() throws IOException {
        // Casting the top byte to long keeps the result in 0..4294967295.
        return reader.readUnsignedByte() | (reader.readUnsignedByte()<<8) | (reader.readUnsignedByte()<<16) | (((long)reader.readUnsignedByte())<<24);
    }

    public int readUnsignedByte() throws IOException {
        return reader.readUnsignedByte();
    }

    public int readInt() throws IOException {
        // Reads only two bytes, as an unsigned 0..65535 value.
        return reader.readUnsignedShort();
    }

}
