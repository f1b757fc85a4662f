/*
 * Drives GalnezoHandler and ZonescanCommunication against a fake link box. FakeLink captures the
 * frames the code sends, and replies are built by hand and pushed straight into the handler's
 * rxBuffer, so framing, CRCs, retries and reply routing are checked without a socket. Received
 * packets and listener callbacks land in blocking queues that the tests read with a five-second
 * limit. The tests run under Robolectric with a plain Application.
 */
package app.galnezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.device.AlphaModel;
import device.link.BufferWriter;
import device.link.Device;
import device.link.IntRingBuffer;
import device.link.LinkResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Frames between the app and the link box as GalnezoHandler builds and parses them, and wrapped
 * device commands as ZonescanCommunication sends them and routes their replies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LinkFrameTest {

    /**
     * JUnit makes a new test instance for each test, so every test starts with its own empty frame
     * queue.
     */
    private final FakeLink link = new FakeLink();
    /**
     * Each test assigns this so that closeLink shuts the handler down even when an assertion fails
     * partway through.
     */
    private GalnezoHandler handler;

    @After
    public void closeLink() {
        if (handler != null) {
            handler.close(true);
        }
    }

    @Test
    public void requestAndReplyFramesCarryCcittCrc() throws Exception {
        int[] digits = "123456789".chars().toArray();
        // These are CRC-16 values over the ASCII digits 1 to 9, once with the default start value
        // and once starting from 0xFFFF. The frame CRCs in both tests come from this same crc16
        // routine.
        assertEquals(0x31C3, BufferWriter.crc16(digits, 0, 9));
        assertEquals(0x29B1, BufferWriter.crc16(digits, 0, 9, 0xFFFF));

        handler = new GalnezoHandler(link);
        Packets packets = new Packets();
        handler.connect("00:11:22:33:44:55", packets);
        handler.setFastPolling(true);

        // logger status request: A5, command, id 123456, CRC over command and payload
        handler.queueWithResponseTimeout(0x14, 4, new int[] {0x40, 0xE2, 0x01, 0x00}, false);
        // 123456 is 0x01E240, sent low byte first as 40 E2 01 00; the last two bytes are the CRC.
        assertArrayEquals(new int[] {0xA5, 0x14, 0x40, 0xE2, 0x01, 0x00, 0xA0, 0x1E}, link.next());
        // stray bytes are skipped; the reply length (36) follows from the command sent
        int[] status = new int[36];
        BufferWriter.writeInt32(status, 0, 123456);
        // These bytes arrive before the reply, so the parser must hunt for the A5 start byte. The
        // 0x55 is skipped too, because no AA follows it to make a raw-frame start.
        handler.rxBuffer.addAll(new int[] {0x00, 0x55, 0x13});
        // The reply frame carries the ack rather than the command, so the packet's id 0x14 comes
        // from the pending request.
        link.reply(handler, 0, status);
        Message2 reply = packets.next();
        assertEquals(0x14, reply.id);
        assertEquals(0, reply.status);
        assertEquals(36, reply.length);
        assertEquals(123456, reply.readInt32(0));
        assertFalse(reply.isNotification());

        // an error ack has no payload and its CRC is the ack itself
        handler.queueWithResponseTimeout(0x14, 4, new int[] {0x40, 0xE2, 0x01, 0x00}, false);
        link.next();
        // Status 8 ends the frame right after its CRC even though the command expects 36 payload
        // bytes, so the packet reports length 0.
        handler.rxBuffer.addAll(new int[] {0xA5, 0x08, 0x08, 0x00});
        reply = packets.next();
        assertEquals(8, reply.status);
        assertEquals(0, reply.length);

        // raw frame: 55 AA, 16-bit command and length with their CRC, payload and its CRC
        handler.queueRawFront(3, 2, new int[] {12, 128}, 1000);
        // Command 3 and length 2 go out as 03 00 02 00, BE FD is their CRC, and E5 D4 is the CRC
        // of the payload 0C 80.
        assertArrayEquals(new int[] {0x55, 0xAA, 0x03, 0x00, 0x02, 0x00, 0xBE, 0xFD, 0x0C, 0x80, 0xE5, 0xD4},
                link.next());
        int[] header = {0x55, 0xAA, 0x03, 0x00, 0x00, 0x00, 0, 0};
        // A raw header with length 0 is accepted with no payload CRC after it. Its header CRC
        // covers bytes 2 to 5, just as on the sending side.
        BufferWriter.writeInt16(header, 6, BufferWriter.crc16(header, 2, 4));
        handler.rxBuffer.addAll(header);
        reply = packets.next();
        assertEquals(3, reply.id);
        // Unlike A5 replies, a raw frame from the box is delivered as a notification, with the
        // command taken from its own header.
        assertTrue(reply.isNotification());

        // a reply with a wrong CRC is asked for again, and the third failure closes the link
        handler.queueRequest(45);
        int[] request = link.next();
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Each time this frame arrives, the handler sends the identical request again; the
            // check compares every resend with the first copy.
            handler.rxBuffer.addAll(new int[] {0xA5, 0x00, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 0x12, 0x34});
            if (attempt < 3) {
                assertArrayEquals(request, link.next());
            }
        }
        // After the third bad frame, onClose fires, and no packet was ever delivered for request
        // 45.
        assertTrue(packets.closed);
        assertEquals(0, packets.queue.size());
    }

    @Test
    public void wrappedCommandsAreRoutedByTheCommandSent() throws Exception {
        ZonescanCommunication zonescan = new ZonescanCommunication(link);
        Events events = new Events();
        zonescan.addListener(events);
        // Taken from ZonescanCommunication so that closeLink shuts it down after this test too.
        handler = zonescan.comm;
        // The address carries the name part that FakeLink reports. zonescan itself is the protocol
        // listener that turns packets into listener events.
        handler.connect("00:11:22:33:44:55|LINK1", zonescan);

        // test mail: command 9 wrapped in 0x40 (id, timeout 200, length + 1, reply length, command)
        zonescan.sendMeasureStart(1234567);
        // 1234567 is 0x12D687 (87 D6 12 00) and C8 00 is 200. The wrapped command 09 sits at frame
        // index 10, and 39 0A is the CRC.
        assertArrayEquals(new int[] {0xA5, 0x40, 0x87, 0xD6, 0x12, 0x00, 0xC8, 0x00, 0x01, 0x00, 0x09, 0x39, 0x0A},
                link.next());
        // An empty ack-0 reply to the test mail reaches the listeners as onDone.
        link.reply(handler, 0);
        assertEquals("done", events.next());

        // antenna search: command 37, whose reply reaches the listeners as channel data 37
        zonescan.sendAlphaQuery(1234567);
        // Index 10 is the wrapped command byte: A5, 0x40, four id bytes, two timeout bytes,
        // length, reply length, then the command.
        assertEquals(37, link.next()[10]);
        link.reply(handler, 0);
        assertEquals(37, ((ChannelDataEvent) events.next()).getIndex());

        // alpha state: the reply length (16) is the request's byte 7; the time is local seconds
        zonescan.startConnect(1234567, AlphaModel.AL820_GSM);
        int[] frame = link.next();
        // 2 + 7 skips A5 and 0x40 to reach the payload's reply-length byte; the payload's byte 8
        // is the command, which is 1 here.
        assertEquals(16, frame[2 + 7]);
        assertEquals(1, frame[2 + 8]);
        long now = System.currentTimeMillis();
        int[] state = new int[16];
        BufferWriter.writeInt32(state, 0, 1234567);
        // Local time is UTC milliseconds plus the zone offset at that instant, cut to whole
        // seconds. The decoded time can therefore lag now by up to 999 ms, which the 1000 ms
        // tolerance allows.
        BufferWriter.writeInt32(state, 4, (int) ((now + java.util.TimeZone.getDefault().getOffset(now)) / 1000));
        // The raw value 2048 at offset 12 must decode to 3.106 V, and 236 at offset 14 is the
        // version.
        BufferWriter.writeInt16(state, 12, 2048);
        BufferWriter.writeInt16(state, 14, 236);
        link.reply(handler, 0, state);
        AlphaState alpha = ((AlphaStateEvent) events.next()).getState();
        assertEquals(1234567, alpha.getAlphaNumber());
        assertEquals(now, alpha.getAlphaTime().getTime(), 1000);
        assertEquals(3.106, alpha.getBatteryVoltage(), 0.001);
        assertEquals(236, alpha.getVersion());

        // GPS state: command 70 answered with the standard satellite layout
        zonescan.requestSatelliteStatus(1234567);
        // 97 is the reply length the request announces, the size of the satellite layout.
        assertEquals(97, link.next()[2 + 7]);
        int[] gps = new int[97];
        // Latitude and longitude are signed 32-bit values in units of 1e-7 degrees at offsets 81
        // and 85: 525000000 gives 52.5 and -15000000 gives -1.5.
        BufferWriter.writeInt32(gps, 81, 525000000);
        BufferWriter.writeInt32(gps, 85, -15000000);
        link.reply(handler, 0, gps);
        SatelliteStatus position = ((ProfileEvent) events.next()).getPayload();
        assertEquals(52.5, position.getLatitude(), 1e-9);
        assertEquals(-1.5, position.getLongitude(), 1e-9);

        // a device that does not answer (ack 8) is reported as not reached
        zonescan.sendSetAddress(1234567, 600);
        link.next();
        // Here the ack alone decides the outcome: 8 with no payload leads to onReset instead of a
        // result event.
        link.reply(handler, 8);
        assertEquals("reset", events.next());
    }

    /** The link box side of a Bluetooth socket: records the frames sent to it. */
    static class FakeLink implements Device {
        final BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();

        int[] next() throws InterruptedException {
            // A timed poll waits for a frame that has not been sent yet, and fails the test
            // instead of hanging if none comes.
            int[] frame = frames.poll(5, TimeUnit.SECONDS);
            assertNotNull("no frame sent", frame);
            return frame;
        }

        /** A5, ack, payload, then the payload CRC plus the ack. */
        void reply(GalnezoHandler handler, int ack, int... payload) {
            // The four extra bytes are the start byte, the ack and two CRC bytes. The payload CRC
            // plus the ack is written as one 16-bit value after the payload.
            int[] frame = new int[payload.length + 4];
            frame[0] = 0xA5;
            frame[1] = ack;
            System.arraycopy(payload, 0, frame, 2, payload.length);
            BufferWriter.writeInt16(frame, payload.length + 2,
                    BufferWriter.crc16(payload, 0, payload.length) + ack);
            // The frame skips receive and goes straight into the handler's buffer, as if it had
            // come off the socket.
            handler.rxBuffer.addAll(frame);
        }

        @Override
        public void open() {
        }

        @Override
        public void close() {
        }

        @Override
        public LinkResult receive(String deviceAddress, IntRingBuffer ringBuffer) {
            // Reports success without reading anything; replies reach the handler only through
            // reply.
            return LinkResult.OK;
        }

        @Override
        public boolean isConnected() {
            return true;
        }

        @Override
        public boolean isAvailable() {
            return true;
        }

        @Override
        public void send(int[] sendBuffer, int offset, int size) {
            // Copied so that later writes into the same send buffer cannot alter a frame already
            // recorded.
            frames.add(Arrays.copyOfRange(sendBuffer, offset, offset + size));
        }

        @Override
        public String[] getDeviceNames() {
            // Matches the address the second test connects with.
            return new String[] {"00:11:22:33:44:55|LINK1"};
        }
    }

    /**
     * Collects the decoded packets and records whether the handler closed the link.
     */
    static class Packets implements ProtocolListener {
        final BlockingQueue<Message2> queue = new LinkedBlockingQueue<>();
        /**
         * Volatile so the test thread sees a value written by a callback running on another
         * thread.
         */
        volatile boolean closed;

        Message2 next() throws InterruptedException {
            Message2 message = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no packet", message);
            return message;
        }

        @Override
        public void onRequest(LinkResult result) {
        }

        @Override
        public void onPacket(Message2 message) {
            queue.add(message);
        }

        @Override
        public void onOpen() {
        }

        @Override
        public void onClose() {
            closed = true;
        }
    }

    /**
     * Turns ZonescanCommunication callbacks into queue entries, so tests can assert them in order:
     * strings for onDone and onReset, and the event objects themselves for the rest.
     */
    static class Events extends ListenerAdapter {
        final BlockingQueue<Object> queue = new LinkedBlockingQueue<>();

        Object next() throws InterruptedException {
            Object event = queue.poll(5, TimeUnit.SECONDS);
            assertNotNull("no event", event);
            return event;
        }

        @Override
        public void onDone() {
            queue.add("done");
        }

        @Override
        public void onReset() {
            queue.add("reset");
        }

        @Override
        public void onChannelData(ChannelDataEvent event) {
            queue.add(event);
        }

        @Override
        public void onAlphaState(AlphaStateEvent event) {
            queue.add(event);
        }

        @Override
        public void onProfile(ProfileEvent event) {
            queue.add(event);
        }
    }
}
