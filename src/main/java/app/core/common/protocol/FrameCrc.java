/*
 * Computes and checks the two-byte CRC that ends each USB frame, handing the arithmetic to
 * BufferWriter.crc16 after widening the bytes to ints.
 */
package app.core.common.protocol;

import device.link.BufferWriter;

/**
 * CRC of a USB frame [type][len][payload][crc]: CRC-16/CCITT (polynomial 0x1021, seed 0xFFFF) over
 * type, length and payload, sent low byte first.
 */
public class FrameCrc {
    private static final int SEED = 0xFFFF;

    /**
     * Returns the two CRC bytes for a frame of type, length and payload.
     */
    public static byte[] compute(byte[] frame) {
        int crc = crc16(SEED, frame, 0, frame.length);
        // Low byte first: a CRC of 0x1D0F yields {0x0F, 0x1D}.
        return new byte[]{(byte) (crc & 0xFF), (byte) ((crc >> 8) & 0xFF)};
    }

    /**
     * True when the two bytes after len payload bytes hold the CRC of type, len and that payload.
     */
    public static boolean verify(int type, int len, byte[] payloadAndCrc) {
        if (payloadAndCrc == null || payloadAndCrc.length < len + 2) {
            return false;
        }
        // Running the CRC over type and length first, then continuing from that value over the
        // payload, gives the same result as one pass over the whole frame as compute sees it. Type
        // and len keep only their low eight bits.
        int crc = crc16(SEED, new byte[]{(byte) type, (byte) len}, 0, 2);
        crc = crc16(crc, payloadAndCrc, 0, len);
        int received = (payloadAndCrc[len] & 0xFF) | ((payloadAndCrc[len + 1] & 0xFF) << 8);
        return crc == received;
    }

    private static int crc16(int crc, byte[] data, int offset, int length) {
        int[] values = new int[length];
        for (int n = 0; n < length; n++) {
            // Bytes are widened with their sign, so 0x80 is passed on as -128.
            values[n] = data[offset + n];
        }
        return BufferWriter.crc16(values, 0, length, crc);
    }
}
