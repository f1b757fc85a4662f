/*
 * Reads and writes little-endian ints and shorts in byte arrays, low byte at index; readInt masks
 * each byte so bytes 0x78,0x56,0x34,0x12 read as 0x12345678.
 */
package app.util.bytes;

public class ByteUtils {
    public static int readInt (byte[] buffer, int index) {
        return  (buffer[index+3] & 0xFF) << 24 |
                (buffer[index+2] & 0xFF) << 16 |
                (buffer[index+1] & 0xFF) << 8 |
                (buffer[index+0] & 0xFF);
    }

    public static void writeInt (byte[] buffer, int index, int value) {
        buffer[index+3] = (byte) (value >> 24);
        buffer[index+2] = (byte) ((value >> 16) & 0xFF);
        buffer[index+1] = (byte) ((value >> 8) & 0xFF);
        buffer[index+0] = (byte) (value & 0xFF);
    }

    public static void writeShort (byte[] buffer, int index, short value) {
        // The short's sign is dropped by the masks; only its two bytes are stored.
        buffer[index+1] = (byte) ((value & 0xFF00) >> 8);
        buffer[index+0] = (byte) (value & 0xFF);
    }
}
