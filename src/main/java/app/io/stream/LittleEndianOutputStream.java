/*
 * Writes values to the wrapped stream as little-endian bytes, lowest byte first, mirroring the
 * byte layout LittleEndianInputStream reads back.
 */
package app.io.stream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filtering output stream writing data in little endian byte order, that is, least significant byte first
 */
public class LittleEndianOutputStream extends FilterOutputStream {

    public LittleEndianOutputStream(final OutputStream out) {
        super(out);
    }

    public void writeByte(final byte v) throws IOException {
        // write(int) keeps only the low 8 bits, so a negative byte is written as its bit pattern.
        this.out.write(v);
    }

    public void writeFloat(final float v) throws IOException {
        writeInt(Float.floatToIntBits(v));
    }

    public void writeInt(final int v) throws IOException {
        // For example, 513 is written as 01 02 00 00.
        out.write((v >>> 0) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 24) & 0xff);
    }

    public void writeShort(final short v) throws IOException {
        // The short is sign-extended to int, but the masks keep only its two bytes, so -1 becomes
        // FF FF.
        out.write((v >>> 0) & 0xff);
        out.write((v >>> 8) & 0xff);
    }

    // writes only the low 32 bits
    public void writeLong(final long v) throws IOException {
        out.write((int) ((v >>> 0) & 0xff));
        out.write((int) ((v >>> 8) & 0xff));
        out.write((int) ((v >>> 16) & 0xff));
        out.write((int) ((v >>> 24) & 0xff));
    }

    /**
     * Bits above the low 16 are dropped, so 65536 is written as 00 00.
     */
    public void writeUnsignedShort(final int v) throws IOException {
        out.write((v >>> 0) & 0xff);
        out.write((v >>> 8) & 0xff);
    }
}
