/*
 * Decodes values from the wrapped stream in little-endian order by reading single bytes and
 * assembling them low byte first. The read methods throw EOFException when the stream ends early,
 * never returning partial values. readFloat reuses readInt's bits. skipBytes differs: it reports
 * how many bytes it could skip.
 */
package app.io.stream;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream reading data in little endian byte order, that is, least significant byte first
 */
public class LittleEndianInputStream extends FilterInputStream {

    public LittleEndianInputStream(final InputStream in) {
        super(in);
    }

    public byte readByte() throws IOException {
        final int ch = in.read();
        if (ch < 0) throw new EOFException();
        return (byte) ch;
    }

    public byte[] readBytes(final int count) throws IOException {
        final byte[] b = new byte[count];
        int ret, remain = count;
        while (remain > 0) {
            // One read may return fewer bytes than requested, so the offset count - remain moves
            // forward after each pass; a count of zero returns an empty array without reading.
            ret = in.read(b, count - remain, remain);
            if (ret < 0) throw new EOFException();
            remain -= ret;
        }
        return b;
    }

    public float readFloat() throws IOException {
        return Float.intBitsToFloat(readInt());
    }

    public int readInt() throws IOException {
        final InputStream in = this.in;
        final int b1 = in.read(), b2 = in.read(), b3 = in.read(), b4 = in.read();
        // Each successful read is 0..255, so the OR is negative only when at least one read
        // returned -1. For example, bytes 01 02 00 00 give 0x0201 = 513.
        if ((b1 | b2 | b3 | b4) < 0) throw new EOFException();
        return (b4 << 24) + (b3 << 16) + (b2 << 8) + (b1 << 0);
    }

    public short readShort() throws IOException {
        final InputStream in = this.in;
        final int b1 = in.read(), b2 = in.read();
        if ((b1 | b2) < 0) throw new EOFException();
        // The cast makes 0xFF 0xFF read as -1, whereas readUnsignedShort gives 65535 for the same
        // bytes.
        return (short) ((b2 << 8) + (b1 << 0));
    }

    public int readUnsignedByte() throws IOException {
        final int ch = in.read();
        if (ch < 0) throw new EOFException();
        return ch;
    }

    public int readUnsignedShort() throws IOException {
        final InputStream in = this.in;
        final int b1 = in.read(), b2 = in.read();
        if ((b1 | b2) < 0) throw new EOFException();
        return ((b2 << 8) + (b1 << 0));
    }

    public int skipBytes(final int count) throws IOException {
        int totalSkipped = 0;
        while (totalSkipped < count) {
            // skip may move past fewer bytes than asked. A result of zero or less ends the loop,
            // so near the end of the stream the total can be below count.
            final int skipped = (int) in.skip(count - totalSkipped);
            if (skipped <= 0) break;
            totalSkipped += skipped;
        }
        return totalSkipped;
    }
}
