/*
 * Packs values into int arrays that stand for byte buffers, each entry holding one byte in its low
 * 8 bits. The CRC reads the same one-byte-per-entry layout that the little-endian writers fill.
 */
package device.link;

import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers for protocol buffers of byte values held as ints: the frame CRC, little-endian writers
 * and the formats of device times.
 */
public final class BufferWriter {

    private BufferWriter() {
    }

    /**
     * CRC-16/CCITT (polynomial 0x1021, no reflection, no final xor) from seed 0.
     */
    public static int crc16(int[] data, int offset, int length) {
        return crc16(data, offset, length, 0);
    }

    /**
     * CRC-16/CCITT over the low 8 bits of each entry, starting from the given seed. "123456789"
     * gives 0x31C3 from seed 0 and 0x29B1 from seed 0xFFFF.
     */
    public static int crc16(int[] data, int offset, int length, int seed) {
        int crc = seed & 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            // Each byte enters the high half of the register and is shifted out MSB first; bits
            // pushed above bit 15 are cleared once per byte, which is enough because only bit 15
            // is tested.
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }

    /**
     * Device times count seconds since 1970 in local time, as LogItem reads them.
     */
    public static Date toDate(int seconds) {
        // Masking reads the int as unsigned, so a count above 2^31 stays a positive time instead
        // of falling before 1970.
        long millis = (seconds & 0xFFFFFFFFL) * 1000;
        TimeZone zone = TimeZone.getDefault();
        // The count is local wall-clock time, so the zone offset is subtracted; the offset is
        // looked up at the approximate UTC instant, so the daylight-saving offset of that moment
        // applies.
        return new Date(millis - zone.getOffset(millis - zone.getRawOffset()));
    }

    public static String toHex(int value) {
        return String.format("0x%04X", value);
    }

    /**
     * Minute of day as hours and minutes, so 1139 gives "18:59".
     */
    public static String formatTime(int minuteOfDay) {
        return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    /** Writes the low 16 bits, low byte first. */
    public static void writeInt16(int[] data, int offset, int value) {
        data[offset] = value & 0xFF;
        data[offset + 1] = (value >> 8) & 0xFF;
    }

    /** Writes 32 bits, low byte first. */
    public static void writeInt32(int[] data, int offset, int value) {
        writeInt16(data, offset, value);
        writeInt16(data, offset + 2, value >> 16);
    }

    /**
     * Writes at most maxLength characters; the rest of the field keeps its values, so a fresh
     * buffer ends shorter text with 0. Null writes nothing.
     */
    public static void writeString(int[] data, int offset, int maxLength, String text) {
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length() && i < maxLength; i++) {
            // Only the low byte of each char is kept, so characters above U+00FF lose their high
            // byte.
            data[offset + i] = text.charAt(i) & 0xFF;
        }
    }
}
