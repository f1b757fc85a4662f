package eu.alvavan.zonescan.install.nbiot.communication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import app.core.common.protocol.FrameCrc;
import app.log.parse.ByteCodec;
import app.log.parse.LogDecoder;
import app.log.parse.LogRecord;
import app.protocol.CredentialsCommand;
import app.protocol.DeviceStatus;
import app.protocol.Message2;
import app.protocol.ReadDataCommand;
import app.protocol.ServerConfig;
import app.protocol.SettingsCommand;
import app.protocol.TimeSyncCommand;
import app.util.bytes.ByteUtils;

import host.nbiot.NbIotLogger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The NB-IoT jobs through UsbService, the USB-serial port and the protocol classes, against the
 * logger stand-in. The screens that drive these sequences (nbiot/ui, nbiot/firmware) are out of
 * the build until resources and storage land, so the tests send what those screens send.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UsbServiceTest {
    private static final String USB_READY = "com.felhr.connectivityservices.USB_READY";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Message2> replies = new LinkedBlockingQueue<>();
    private final NbIotLogger logger = new NbIotLogger(512345678, 2, 3, 1);
    private HandlerThread handlerThread;
    private ServiceController<UsbService> controller;
    private UsbService service;

    @Before
    public void connect() throws InterruptedException {
        logger.plugIn(app);
        controller = Robolectric.buildService(UsbService.class).create();
        service = controller.get();
        logger.grantPermission(app);
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 5000;
        while (!ready() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue("USB port open", service.isConnected() && ready());
        logger.attach(NbIotLogger.connectionOf(service));
        handlerThread = new HandlerThread("replies");
        handlerThread.start();
        service.setHandler(new Handler(handlerThread.getLooper(), msg -> replies.add((Message2) msg.obj)));
    }

    private boolean ready() {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> USB_READY.equals(i.getAction()));
    }

    @After
    public void disconnect() {
        logger.unplug(app);
        shadowOf(Looper.getMainLooper()).idle();
        controller.destroy();
        handlerThread.quit();
    }

    /** Sends a command and returns the first reply of the given type. */
    private Message2 exchange(Message2 command, int replyType) throws InterruptedException {
        service.sendCommand(command);
        Message2 reply;
        do {
            reply = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("reply " + replyType + " to " + command.type, reply);
        } while ((reply.type & 0x7F) != replyType);
        return reply;
    }

    private DeviceStatus readInfo() throws InterruptedException {
        return new DeviceStatus(exchange(new Message2(0x2e, null, 0), 0x2e));
    }

    /** The time frame of the setup screen: local seconds and the rest in 1/32768 s. */
    private Message2 timeCommand(long now) {
        long local = now + TimeZone.getDefault().getOffset(now);
        byte[] payload = new byte[6];
        ByteCodec.writeInt32(payload, 0, (int) (local / 1000));
        ByteCodec.writeInt16(payload, 4, (short) (local % 1000 * 32768 / 1000));
        return new Message2(0x6a, payload, 6);
    }

    @Test
    public void setupSequenceSetsTimeParametersAndCredentials() throws InterruptedException {
        exchange(timeCommand(System.currentTimeMillis()), 0x6a);
        ServerConfig config = new ServerConfig();
        config.serverAddress1 = "gw.example";
        config.serverPort1 = "5683";
        config.pdpContext = "iot.apn";
        exchange(config.toMessage(), 0x67);
        CredentialsCommand credentials = new CredentialsCommand();
        credentials.user = "nbuser";
        credentials.password = "secret";
        exchange(credentials.toMessage(), 0x49);
        SettingsCommand settings = new SettingsCommand();
        settings.tzOffset = 60;
        settings.minuteOfDay = 605;
        exchange(settings.toMessage(), 0x7c);

        // what the setup screen checks before it finishes: network, location and time settings
        DeviceStatus status = readInfo();
        assertTrue(status.isBit1Set() && status.isBit7Set() && status.isBit3Set());
        long later = System.currentTimeMillis();
        assertTrue(Math.abs((later + TimeZone.getDefault().getOffset(later)) / 1000 - logger.localTime()) <= 2);

        // the maintenance screen's configuration reads
        ServerConfig storedConfig = new ServerConfig(exchange(new Message2(104, null, 0), 104));
        assertEquals("gw.example", storedConfig.serverAddress1);
        assertEquals("5683", storedConfig.serverPort1);
        assertEquals("iot.apn", storedConfig.pdpContext);
        CredentialsCommand storedCredentials = new CredentialsCommand(exchange(new Message2(72, null, 0), 72));
        assertEquals("nbuser", storedCredentials.user);
        assertEquals("secret", storedCredentials.password);
        SettingsCommand storedSettings = new SettingsCommand(exchange(new Message2(123, null, 0), 123));
        assertEquals(60, storedSettings.tzOffset);
        assertEquals(605, storedSettings.minuteOfDay);
    }

    @Test
    public void maintenanceReadsStateAndLogThenSleepModeIsSent() throws InterruptedException {
        exchange(timeCommand(System.currentTimeMillis()), 0x6a);

        DeviceStatus status = readInfo();
        assertEquals(512345678, status.serialNumber);
        assertEquals("2.3.01", status.getFirmwareVersion());
        assertEquals(DeviceStatus.StatusType.STAT_WAITING_NEXT_TASK, status.status);

        // the log screen sends 0x30 before 0x6c and collects 0x2f and 0x6c replies
        service.sendCommand(new Message2(0x30, null, 0));
        service.sendCommand(new Message2(0x6c, null, 0));
        LogDecoder decoder = new LogDecoder("{\"ModuleNames\":[],\"MessageDescriptions\":[]}");
        List<LogRecord> records = new ArrayList<>();
        Message2 reply;
        do {
            reply = replies.poll(5, TimeUnit.SECONDS);
            assertNotNull("log data", reply);
            decoder.parse(reply.payload, 0, reply.length, false);
            records.addAll(decoder.getRecords());
        } while ((reply.type & 0x7F) != 0x6c);
        assertEquals(1, records.size());
        assertEquals(0x6a, records.get(0).messageNumber);

        exchange(new Message2(0x7a, null, 0), 0x7a);
        assertTrue(logger.isSleeping());
    }

    @Test
    public void firmwareFileIsTransferredToTheEndAndTheLoggerReportsTheNewVersion() throws Exception {
        byte[] image = new byte[1111];
        new Random(7).nextBytes(image);
        image[0] = 31; // version 3.1
        image[1] = 7;  // patch 07
        byte[] crc = FrameCrc.compute(Arrays.copyOf(image, image.length - 2));
        image[image.length - 2] = crc[0];
        image[image.length - 1] = crc[1];
        File file = File.createTempFile("logger", ".bin");
        Files.write(file.toPath(), image);
        byte[] firmware = Files.readAllBytes(file.toPath());

        // the firmware screen's handshake: size first, then each chunk the logger asks for
        Message2 reply = exchange(new TimeSyncCommand(firmware.length, 250).toMessage(), 61);
        int offset = ByteUtils.readInt(reply.payload, 0);
        int chunks = 0;
        while (offset > -1 && offset < firmware.length) {
            ReadDataCommand data = new ReadDataCommand();
            data.setPayload(firmware, offset, Math.min(firmware.length - offset, 250));
            offset = ByteUtils.readInt(exchange(data.toMessage(), 61).payload, 0);
            chunks++;
        }
        assertEquals(firmware.length, offset);
        assertEquals(5, chunks);
        assertEquals("3.1.07", readInfo().getFirmwareVersion());
    }

    @Test
    public void frameCrcIsCrc16Ccitt() {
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
