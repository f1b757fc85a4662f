/*
 * Simulates the logger's side of the USB serial link on a background thread. Calling attach starts
 * that thread: it waits for the app's read request, then polls the app's writes one byte at a
 * time, checks each frame's CRC, and silently skips frames that fail. Frames that pass go to
 * handle, and the replies are written back and flushed. The thread runs handle under the object
 * lock, as do received and answer, which act on the same state directly without USB. Calling
 * unplug clears running, and the read loop and poll then end by way of InterruptedException.
 */
package host.nbiot;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.os.Parcelable;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for an NB-IoT logger (a device) on the phone's USB port, for Robolectric runs: a
 * CDC-ACM serial device in Robolectric's UsbManager. It reads the app's frames
 * [type][len][payload][CRC-16 low byte first] from the bulk OUT data of Robolectric's
 * UsbDeviceConnection shadow and answers through the shadow's incoming data (what a UsbRequest on
 * the bulk IN endpoint receives), each reply computed from the logger's own state: clock, network
 * parameters, credentials, time zone and contact settings, log, sleep mode and firmware.
 * <p>
 * Replies carry the command's type with bit 7 set. Reads: info 0x2e (serial, battery, version,
 * errors, status, task, uptime, flags), server settings 0x68, credentials 0x48, time zone settings
 * 0x7b, log 0x6c (records of 18 bytes in 0x2f frames, then an empty 0x6c frame; 0x30 rewinds the
 * log to its start). Writes, each answered by an empty frame: alive 0x64, time 0x6a, parameters
 * 0x67, credentials 0x49, time zone and contact settings 0x7c, sleep 0x7a. Firmware: 0x73 (chunk
 * size, image size) and 0x72 ([offset][data]) are answered by 0x3d frames with the next offset
 * wanted; the image is installed once it is complete: its first two bytes are the new version
 * (major*10+minor, patch) and its last two the CRC-16 of the rest, and an image whose CRC fails
 * is dropped.
 * <p>
 * Robolectric's UsbRequest blocks until its buffer is full (the port reads one byte per request).
 * Its pipe shows a waiting reader new data only on a flush, or else after up to a second, so the
 * logger flushes that pipe after each reply.
 */
public class NbIotLogger {
    /** The intent action of the app's permission request, answered here as the system would. */
    private static final String USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private static final int STAT_SLEEPING = 1;
    private static final int STAT_WAITING_NEXT_TASK = 2;
    private static final int LOG_INFO = 6;
    private static final int LOG_ERROR = 3;
    private static final int MODULE = 1;
    private static final int RECORDS_PER_FRAME = 10;

    private final int serialNumber;
    private final UsbDevice device;
    private int version;
    private int patch;
    private int battery = 87;
    private int status = STAT_WAITING_NEXT_TASK;
    private long bootMillis = System.currentTimeMillis();
    /** Local time in seconds minus the system clock's seconds; 0 until the time is set. */
    private long clockOffset;
    private boolean timeSet;
    private final byte[] serverSettings = new byte[124];
    private final byte[] credentials = new byte[124];
    private final byte[] settings = new byte[50];
    private boolean serverSet;
    private boolean credentialsSet;
    private boolean settingsSet;
    private final List<byte[]> log = new ArrayList<>();
    private int logReadPosition;
    private byte[] image;
    private int received;

    private volatile boolean running;
    private Thread thread;

    public NbIotLogger(int serialNumber, int versionMajor, int versionMinor, int patch) {
        this.serialNumber = serialNumber;
        this.version = versionMajor * 10 + versionMinor;
        this.patch = patch;
        this.device = buildDevice();
    }

    private UsbDevice buildDevice() {
        UsbEndpoint notify = new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface control = new UsbInterface(0, 0, "serial control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[]{notify});
        UsbInterface data = new UsbInterface(1, 0, "serial data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1209, 0x0001, UsbConstants.USB_CLASS_COMM, 0, 0,
                "stand-in", "NB-IoT logger", "1.00", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return String.valueOf(serialNumber);
                    }
                });
    }

    /**
     * Plugs the logger into the phone: it appears in UsbManager's device list.
     */
    public void plugIn(Context context) {
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(device, true);
    }

    /**
     * The user's answer to the app's permission request, sent as the system sends it.
     */
    public void grantPermission(Context context) {
        // Android answers a permission request by filling in and sending the PendingIntent that
        // the app passed to requestPermission. This method instead broadcasts a new intent with a
        // fixed action, so it reaches the app only if the app's receiver listens for exactly that
        // action.
        context.sendBroadcast(new Intent(USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    /**
     * Starts answering on the connection that the app opened to this logger.
     */
    public synchronized void attach(UsbDeviceConnection connection) {
        ShadowUsbDeviceConnection usb = Shadow.extract(connection);
        running = true;
        thread = new Thread(() -> serve(usb), "nbiot-logger");
        thread.start();
    }

    /**
     * The connection that the app's service holds to the logger, once it is open. Robolectric's
     * UsbManager makes a new connection on each openDevice and the service keeps it private, so
     * it is read from the service's field.
     */
    public static UsbDeviceConnection connectionOf(Object usbService) {
        return ReflectionHelpers.getField(usbService, "connection");
    }

    /**
     * Unplugs the logger: it leaves the device list, the system announces the detach, and the
     * logger stops answering.
     */
    public void unplug(Context context) {
        shadowOf(context.getSystemService(UsbManager.class)).removeUsbDevice(device);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * A write the logger took before this run (as from an earlier setup): handled as if it came
     * over USB, its reply dropped.
     */
    public synchronized void received(int type, byte[] payload) {
        handle(type, payload);
    }

    /**
     * The payload of the logger's answer to a read command (as 0x68 server settings), as the app
     * would receive it.
     */
    public synchronized byte[] answer(int type) {
        byte[] frame = handle(type, new byte[0]).get(0);
        return Arrays.copyOfRange(frame, 2, frame.length - 2);
    }

    public synchronized boolean isSleeping() {
        return status == STAT_SLEEPING;
    }

    /**
     * The logger's clock: local time in seconds.
     */
    public synchronized long localTime() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    private void serve(ShadowUsbDeviceConnection usb) {
        try {
            // The app's port claims its interfaces (each claim makes the shadow a new pipe for
            // the app's writes) before it sets up its read request.
            while (ReflectionHelpers.getField(usb, "dataListener") == null) {
                if (!running) {
                    return;
                }
                Thread.sleep(1);
            }
            InputStream fromApp = usb.getOutgoingDataStream();
            while (running) {
                int type = next(fromApp);
                int length = next(fromApp);
                byte[] rest = new byte[length + 2];
                for (int n = 0; n < rest.length; n++) {
                    rest[n] = (byte) next(fromApp);
                }
                int crc = crc(crc(0xFFFF, new byte[] {(byte) type, (byte) length}, 2), rest, length);
                if ((byte) crc != rest[length] || (byte) (crc >> 8) != rest[length + 1]) {
                    continue;
                }
                for (byte[] reply : handle(type & 0x7F, Arrays.copyOf(rest, length))) {
                    usb.writeIncomingData(reply);
                }
                flush(usb);
            }
        } catch (InterruptedException e) {
            // stopped
        }
    }

    /**
     * Wakes the app's waiting read: the pipe of the shadow's UsbRequest notifies its reader on a
     * flush only. The shadow keeps that pipe private, so it is read from its fields.
     */
    private static void flush(ShadowUsbDeviceConnection usb) {
        Object listener = ReflectionHelpers.getField(usb, "dataListener");
        Object request = listener == null ? null : ReflectionHelpers.getField(listener, "this$0");
        try {
            if (request != null) {
                ((OutputStream) ReflectionHelpers.getField(request, "incomingDataPipedOutputStream")).flush();
            }
        } catch (IOException e) {
            // the port was closed
        }
    }

    /**
     * The next byte from the app. It polls, since a blocking read of the pipe under the shadow
     * notices a write only after up to a second, and fails while the last thread that wrote to it
     * has ended.
     */
    private int next(InputStream in) throws InterruptedException {
        while (running) {
            try {
                if (in.available() > 0) {
                    return in.read();
                }
            } catch (IOException e) {
                // the port was closed
                break;
            }
            Thread.sleep(1);
        }
        throw new InterruptedException();
    }

    private synchronized List<byte[]> handle(int type, byte[] payload) {
        List<byte[]> replies = new ArrayList<>();
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        switch (type) {
            case 0x64: // alive: wakes the logger from sleep mode
                if (status == STAT_SLEEPING) {
                    status = STAT_WAITING_NEXT_TASK;
                    addLog(LOG_INFO, type, 0, 0);
                }
                replies.add(frame(type, new byte[0]));
                break;
            case 0x2e:
                replies.add(frame(type, info()));
                break;
            case 0x6a: // [local seconds][1/32768 s]
                if (payload.length < 6) {
                    break;
                }
                clockOffset = (in.getInt(0) & 0xFFFFFFFFL) - System.currentTimeMillis() / 1000;
                timeSet = true;
                addLog(LOG_INFO, type, in.getInt(0), 0);
                replies.add(frame(type, new byte[0]));
                break;
            case 0x67:
                serverSet = store(payload, serverSettings);
                addLog(LOG_INFO, type, payload.length, 0);
                replies.add(frame(type, new byte[0]));
                break;
            case 0x49:
                credentialsSet = store(payload, credentials);
                addLog(LOG_INFO, type, payload.length, 0);
                replies.add(frame(type, new byte[0]));
                break;
            case 0x7c:
                settingsSet = store(payload, settings);
                addLog(LOG_INFO, type, payload.length, 0);
                replies.add(frame(type, new byte[0]));
                break;
            case 0x68:
                replies.add(frame(type, serverSettings));
                break;
            case 0x48:
                replies.add(frame(type, credentials));
                break;
            case 0x7b:
                replies.add(frame(type, settings));
                break;
            case 0x30:
                logReadPosition = 0;
                break;
            case 0x6c:
                while (logReadPosition < log.size()) {
                    int count = Math.min(RECORDS_PER_FRAME, log.size() - logReadPosition);
                    ByteArrayOutputStream records = new ByteArrayOutputStream();
                    for (int n = 0; n < count; n++) {
                        records.writeBytes(log.get(logReadPosition++));
                    }
                    replies.add(frame(0x2f, records.toByteArray()));
                }
                replies.add(frame(type, new byte[0]));
                break;
            case 0x7a:
                status = STAT_SLEEPING;
                addLog(LOG_INFO, type, 0, 0);
                replies.add(frame(type, new byte[0]));
                break;
            case 0x73: // [chunk size][image size]
                int size = payload.length >= 6 ? in.getInt(2) : 0;
                image = size > 0 ? new byte[size] : null;
                received = 0;
                addLog(LOG_INFO, type, size, 0);
                replies.add(offset(image != null ? 0 : -1));
                break;
            case 0x72: // [offset][data]
                if (image != null && payload.length >= 4 && in.getInt(0) == received
                        && received + payload.length - 4 <= image.length) {
                    System.arraycopy(payload, 4, image, received, payload.length - 4);
                    received += payload.length - 4;
                    if (received == image.length) {
                        install();
                        replies.add(offset(received));
                        break;
                    }
                }
                replies.add(offset(image != null ? received : -1));
                break;
            default:
                addLog(LOG_ERROR, type, payload.length, 0);
        }
        return replies;
    }

    private static boolean store(byte[] payload, byte[] slot) {
        Arrays.fill(slot, (byte) 0);
        System.arraycopy(payload, 0, slot, 0, Math.min(payload.length, slot.length));
        return payload.length > 0;
    }

    private void install() {
        int crc = crc(0xFFFF, image, image.length - 2);
        if (image.length > 4 && (byte) crc == image[image.length - 2] && (byte) (crc >> 8) == image[image.length - 1]) {
            version = image[0] & 0xFF;
            patch = image[1] & 0xFF;
            bootMillis = System.currentTimeMillis();
            addLog(LOG_INFO, 0x72, version, patch);
        } else {
            addLog(LOG_ERROR, 0x72, image.length, 0);
        }
        image = null;
    }

    private byte[] info() {
        int flags = 0x20; // SIM inserted
        flags |= serverSet ? 0x02 : 0;
        flags |= timeSet ? 0x08 : 0;
        flags |= settingsSet ? 0x80 : 0;
        flags |= serverSet && timeSet && settingsSet && credentialsSet ? 0x01 : 0;
        ByteBuffer out = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(serialNumber).put((byte) battery).put((byte) version).put((byte) patch);
        out.put(new byte[4]); // no errors
        out.put((byte) status).put((byte) 0); // no task running
        out.putInt((int) ((System.currentTimeMillis() - bootMillis) / 1000)).putInt(flags);
        return out.array();
    }

    private void addLog(int level, int message, int param0, int param1) {
        ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
        long millis = System.currentTimeMillis();
        record.putInt((int) localTime()).putShort((short) (millis % 1000 * 32768 / 1000));
        record.put((byte) level).put((byte) MODULE).putShort((short) message).putInt(param0).putInt(param1);
        log.add(record.array());
    }

    private static byte[] offset(int offset) {
        return frame(0x3d, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(offset).array());
    }

    private static byte[] frame(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) (type | 0x80);
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        int crc = crc(0xFFFF, frame, payload.length + 2);
        frame[payload.length + 2] = (byte) crc;
        frame[payload.length + 3] = (byte) (crc >> 8);
        return frame;
    }

    /** CRC-16/CCITT (polynomial 0x1021) of the first length bytes, going on from crc. */
    private static int crc(int crc, byte[] data, int length) {
        for (int n = 0; n < length; n++) {
            crc ^= (data[n] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : (crc << 1);
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
