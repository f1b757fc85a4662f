/*
 * Converts between little-endian byte sequences and 32- or 16-bit integers, with the low byte at
 * index; reads mask each byte with 0xFF so sign bits do not spread.
 */
package app.log.parse;

public class ByteCodec {
    public static int readInt32 (byte[] in, int index) {
        int in0 = in[index++] & 0xFF;
        int in1 = in[index++] & 0xFF;
        int in2 = in[index++] & 0xFF;
        int in3 = in[index] & 0xFF;
        return in0 | (in1 << 8) | (in2 << 16) | (in3 << 24);
    }

    public static int readInt16 (byte[] in, int index) {
        int in0 = in[index++] & 0xFF;
        int in1 = in[index] & 0xFF;
        // The result is unsigned, 0..65535; bytes 0x34,0x12 give 0x1234.
        return in0 | ((in1 << 8) & 0xFF00);
    }

    public static void writeInt32 (byte[] out, int index, int value) {
        out[index+3] = (byte) (value >> 24);
        out[index+2] = (byte) ((value >> 16) & 0xFF);
        out[index+1] = (byte) ((value >> 8) & 0xFF);
        out[index+0] = (byte) (value & 0xFF);
    }

    /**
     * The short's sign is discarded by the masks; only its two bytes are stored, low byte first.
     */
    public static void writeInt16 (byte[] out, int index, short value) {
        out[index+1] = (byte) ((value & 0xFF00) >> 8);
        out[index+0] = (byte) (value & 0xFF);
    }
}
