/*
 * Reads byte payloads into the link's logger, link-status and correlation-header classes, and
 * writes comm settings into packets that are then parsed back. Each test fills an int array with
 * BufferWriter, where one entry holds one byte position, and wraps it in a Message2 with a code,
 * two numeric arguments and the array. It then asserts on the parsed fields. Clock fields are
 * written as seconds shifted by the default time zone offset and compared with the current time to
 * within one second.
 */
package app.galnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.device.AlphaModel;
import device.link.BufferWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Inet4Address;
import java.util.TimeZone;

/**
 * Reply payloads read into the link's data classes, and settings packets written and read back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplyLayoutTest {

    /**
     * Adds the default zone's offset at that instant before dropping the milliseconds. For
     * example, 3600000 ms in a zone one hour ahead gives (3600000 + 3600000) / 1000 = 7200. The
     * int cast holds only while those seconds stay below Integer.MAX_VALUE.
     */
    private static int localSeconds(long millis) {
        return (int) ((millis + TimeZone.getDefault().getOffset(millis)) / 1000);
    }

    @Test
    public void loggerStateAndLinkStatusFollowTheirByteLayout() {
        long now = System.currentTimeMillis();
        // 36 entries cover every offset written below: the last is the single entry at 34, and the
        // 16-bit value at 32 takes entries 32 and 33.
        int[] data = new int[36];
        BufferWriter.writeInt32(data, 0, 654321);
        BufferWriter.writeInt32(data, 4, localSeconds(now));
        data[13] = 0x07;                       // enabled, 13 channels
        BufferWriter.writeInt16(data, 20, 120); // noise start minute
        BufferWriter.writeInt16(data, 26, 1139); // radio window
        BufferWriter.writeInt16(data, 28, 1140);
        BufferWriter.writeInt16(data, 30, 3);   // days of histograms
        BufferWriter.writeInt16(data, 32, 2);   // amplitude distributions
        data[34] = 0x15;                       // correlation signal, unit 5
        // The same array is parsed twice. Here the arguments are 0 and 36, so every field lies
        // inside the message.
        LoggerInfo info = new LoggerInfo(new Message2(0x14, 0, 36, data, false));
        assertEquals(654321, info.loggerNumber);
        assertEquals(now, info.time.getTime(), 1000);
        assertTrue(info.enabled);
        assertEquals(13, info.channelCount);
        // The test expects type to come from the 16-bit value at offset 20 and version from offset
        // 28, so the 1139 at offset 26 is not what getVersion returns.
        assertEquals(120, info.type);
        assertEquals(1140, info.version);
        assertEquals(3, info.dayCount);
        assertEquals(2, info.ampDistCount);
        assertTrue(info.hasCorrSignal);
        assertEquals(5, info.unit);
        // The array is unchanged and only the arguments become 8 and 0. The fields then fall back
        // to -1, null and 0 instead of reading stale bytes or throwing.
        LoggerInfo missing = new LoggerInfo(new Message2(0x14, 8, 0, data, false));
        assertEquals(-1, missing.loggerNumber);
        assertNull(missing.time);
        assertEquals(0, missing.dayCount);

        // the link's own state: version from reply 1, flag from 54, clock and battery from 45
        Calibration link = new Calibration();
        link.parse(new Message2(1, 0, 5, new int[] {0, 2, 36, 7, 0}, false));
        link.setFlag(1);
        // Reply 1 and setFlag(1) alone leave the link incomplete. Only the status reply 45 below
        // completes it, so all three inputs are needed before isComplete turns true.
        assertFalse(link.isComplete());
        int[] status = new int[11];
        BufferWriter.writeInt32(status, 0, localSeconds(now));
        // As a signed byte, 0xFB is 251 - 256 = -5, which is the value getBattery returns.
        status[4] = 0xFB;                      // battery unknown (-5)
        status[5] = 1;                         // clock set
        link.parse(new Message2(45, 0, 11, status, false));
        assertTrue(link.isComplete());
        assertEquals(236, link.getVersion());
        assertEquals(1, link.getType());
        assertEquals(-5, link.getBattery());
        assertTrue(link.isTimeOk());
        assertEquals(now, link.getTime().getTime(), 1000);
        // After reset, isComplete is false again, so the version, flag and status gathered above
        // are all required afresh.
        link.reset();
        assertFalse(link.isComplete());
    }

    @Test
    public void correlationHeaderSizesTheSignalItsBlocksFill() {
        long now = System.currentTimeMillis();
        // Fields sit at hex offsets up to 0x31. That makes 50 entries the shortest array holding
        // them all, and the format byte is the last one.
        int[] data = new int[50];
        BufferWriter.writeInt32(data, 0x00, 654321);
        BufferWriter.writeInt32(data, 0x14, localSeconds(now));
        BufferWriter.writeInt16(data, 0x18, 16384);
        BufferWriter.writeInt32(data, 0x1a, 0xF0000000); // beyond the int range, read as unsigned
        data[0x2c] = 8;                                  // 32768 / 8 Hz
        data[0x2d] = 2;                                  // blocks per channel
        data[0x30] = 2;                                  // block factor
        data[0x31] = 5;                                  // 6-bit ADPCM, 512 bytes a unit
        DataHeader header = new DataHeader();
        header.parseHeader(new Message2(0x51, 0, 50, data, false));
        assertEquals(654321, header.getSerial());
        assertEquals(4096.0, header.getSampleRateHz(), 0);
        assertEquals(2048, header.getSampleCount());
        assertEquals(16384, header.getEndSeconds(0));
        // The 32-bit value at 0x1a is the one getStartSeconds(1) is expected to return, while
        // getEndSeconds(0) comes from the 16-bit value at 0x18.
        assertEquals(0xF0000000, header.getStartSeconds(1));
        assertEquals(now, header.getStartTime(0).getTime(), 1000);

        // A 256-entry block with marker values only at its two ends, so the asserts can see where
        // it lands in the header's byte buffer.
        int[] block = new int[256];
        block[0] = 0x80;
        block[255] = 0x7F;
        // The test expects readBlock with argument 5 to write into getBlock(1), a 1024-byte block,
        // at positions 256 to 511. The first entry lands at 256 and the last at 511.
        header.readBlock(new Message2(0x52, 0, 256, block, false), 5);
        byte[] second = header.getBlock(1);
        assertEquals(1024, second.length);
        // The stored 0x80 compares as the signed byte -128, hence the cast; 0x7F fits a byte
        // unchanged.
        assertEquals((byte) 0x80, second[256]);
        assertEquals(0x7F, second[511]);

        // older loggers answer 40 without a format byte: one bit a sample
        header.parseHeader(new Message2(40, 0, 49, data, false));
        // A length of 49 ends the message just before offset 0x31 (49). The format byte is
        // therefore absent, getFormat falls back to 0, and the sample count drops from 2048 to
        // 512.
        assertEquals(0, header.getFormat());
        assertEquals(512, header.getSampleCount());
    }

    @Test
    public void alphaSettingsAreReadFromThePacketsTheyAreWrittenAs() throws Exception {
        // The same serial and model on both sides, so the reading object accepts the packets built
        // by the writing one.
        CommSettings out = new CommSettings(1234567, AlphaModel.AL820_GSM);
        out.setSmtp("mail.example.org", 587, true, "user", "secret", "from@example.org", "to@example.org");
        out.setApn("1234", 2, "internet.example", "apnuser", "apnpass");
        out.setTimezoneOffset(-60);
        out.setStartReadout(120);
        CommSettings in = new CommSettings(1234567, AlphaModel.AL820_GSM);
        // Each write number is paired with the read number one below it. Parsing the reply as
        // write - 1 therefore fills the matching fields of the second object, and the asserts
        // cover SMTP, APN, PIN, band, time zone and start readout.
        for (int write : new int[] {4, 16, 18, 20, 22, 29}) {
            int[] packet = out.buildPacket(write);
            in.parseResponse(write - 1, new Message2(64, 0, packet.length, packet, false));
        }
        assertEquals("mail.example.org", in.getSmtpServer());
        assertEquals(587, in.getSmtpPort());
        assertEquals("user", in.getSmtpUser());
        assertEquals("internet.example", in.getApn());
        assertEquals("apnpass", in.getApnPassword());
        assertEquals("1234", in.getPin());
        assertEquals(2, in.getGsmBand());
        assertEquals(-60, in.getTimezoneOffset());
        assertEquals(120, in.getStartReadout());
        // 1139 minutes is 18 * 60 + 59, giving "18:59".
        assertEquals("18:59", BufferWriter.formatTime(1139));

        CommSettings eth = new CommSettings(7, AlphaModel.AL820_ETH);
        // Only the address is given, with the first flag false and the other three arguments null.
        // The packet still has to carry the address bytes.
        eth.setNetwork(false, (Inet4Address) Inet4Address.getByName("192.168.10.200"), null, null, null);
        int[] packet = eth.buildPacket(16);
        Message2 reply = new Message2(64, 0, packet.length, packet, false);
        // readIpv4(2) takes the four bytes from offset 2 of packet 16, so the address must be
        // written there in network order.
        assertArrayEquals(new byte[] {(byte) 192, (byte) 168, 10, (byte) 200}, reply.readIpv4(2).getAddress());
        int[] position = new int[8];
        BufferWriter.writeInt32(position, 4, -481234567);
        // readFixedPoint divides the stored integer by 10^7: -481234567 becomes -48.1234567, and
        // the tolerance 1e-9 allows only floating-point rounding.
        assertEquals(-48.1234567, new Message2(64, 0, 8, position, false).readFixedPoint(4), 1e-9);
    }
}
