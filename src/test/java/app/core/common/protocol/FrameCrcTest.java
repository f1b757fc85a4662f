package app.core.common.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.protocol.Message2;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The CRC of the USB frames that UsbService sends and checks.
 */
public class FrameCrcTest {

    @Test
    public void frameCrcIsCrc16CcittOverTypeLengthAndPayload() {
        // the CRC-16/CCITT check value of "123456789" (seed 0xFFFF) is 0x29B1, sent low byte first
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(new byte[]{(byte) 0xB1, 0x29}, FrameCrc.compute(check));
        byte[] frame = new Message2(0xAE, new byte[]{1, 2, 3}, 3).toBytes();
        byte[] payloadAndCrc = Arrays.copyOf(new byte[]{1, 2, 3}, 5);
        System.arraycopy(FrameCrc.compute(frame), 0, payloadAndCrc, 3, 2);
        assertTrue(FrameCrc.verify(0xAE, 3, payloadAndCrc));
        payloadAndCrc[1] ^= 0x10;
        assertFalse(FrameCrc.verify(0xAE, 3, payloadAndCrc));
    }
}
