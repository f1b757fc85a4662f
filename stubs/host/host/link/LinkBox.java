package host.link;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;


import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the link box (a device): the Bluetooth box that the app's BluetoothConnection,
 * GalnezoHandler and ZonescanCommunication talk to, for Robolectric runs. It is a bonded device in
 * Robolectric's BluetoothAdapter; the {@link Socket} shadow (add it to {@code @Config(shadows)})
 * hands each connected RFCOMM socket to the box of its address, which reads the app's request
 * frames {@code A5 cmd payload crc16} from the socket's outgoing pipe (stray bytes, such as the
 * lone 00 the app sends between frames, are skipped) and writes replies {@code A5 ack payload
 * crc16+ack} into its incoming pipe, one thread per connection that ends when the socket closes.
 * <p>
 * Each reply is computed from the box's own state: its firmware version and clock (set by command
 * 2), its firmware cache (27 erase, 44 address, 43 write, 23 CRC, 30 install, then it restarts and
 * drops the link), and the devices it reaches by radio ({@link Node}: loggers, repeaters and
 * alpha devices with their serials, clocks, settings and readings). Logger commands carry the
 * serial first: 0x14 status, 0x33 histograms, 0x31 distributions, 0x51 signal header, 0x52 signal
 * blocks, 53 counters, 52/42/38/61 settings, 0x10 time, 8 lock, 0x15 readout, 24/26/25 the copy of
 * the cached firmware to a logger; 5/50/6 search for any reachable logger; 62 wake up (answered
 * when the wake-up ends). The box is a version 2.40 link, so the app sends none of the older
 * link's commands (3, 39, 40, 0x29). Command 0x40 wraps a command to a device, whose reply has the
 * length the request names: state (1, 32), clock (2), settings blocks (reads 3, 15, 17, 19, 21,
 * 28, 30 return what writes 4, 16, 18, 20, 22, 29, 31 stored), test mail 9, install mode 36,
 * antenna search 37, modem table 0x23, GPS 70, log 71, connection test 23/0x18, firmware 50/55/52/53
 * and 60/61/62. A device the box cannot reach is answered with ack 8.
 */
public class LinkBox {
    private static final Map<String, LinkBox> BOXES = new ConcurrentHashMap<>();
    /** Request payload lengths by command; 0x40 names its own. Other commands are not answered. */
    private static final int[] REQUEST_LENGTH = new int[100];

    static {
        Arrays.fill(REQUEST_LENGTH, -1);
        int[] pairs = {1, 0, 2, 7, 5, 1, 6, 0, 8, 8, 0x10, 4, 0x14, 4, 0x15, 6, 23, 0, 24, 4, 25, 6, 26, 4,
                27, 0, 30, 2, 0x31, 5, 0x33, 4, 38, 8, 42, 11, 43, 32, 44, 2, 45, 0, 50, 0, 0x51, 4, 52, 12,
                0x52, 9, 53, 20, 54, 0, 61, 35, 62, 2};
        for (int i = 0; i < pairs.length; i += 2) {
            REQUEST_LENGTH[pairs[i]] = pairs[i + 1];
        }
    }

    public final String address;
    public final String name;
    /** False: the box is switched off and no connection succeeds. */
    public volatile boolean powered = true;
    public int major = 2;
    public int minor = 40;
    public int build = 17;
    public int battery = 85;
    /** The box's clock: local seconds minus those of this machine. */
    public long clockOffset = -7200;
    public boolean clockSet;
    public int wakeups;
    public final Map<Integer, Node> nodes = new ConcurrentHashMap<>();
    private final int[] cache = new int[0x10000];
    private int cachePointer;
    private int cacheLow = 0x10000;
    /** Ack of the request being answered: 0 done, 8 device not reached, others refused. */
    private int ack;
    private final Set<Integer> reported = new HashSet<>();

    public LinkBox(String address, String name) {
        this.address = address;
        this.name = name;
        Arrays.fill(cache, 0xff);
    }

    /**
     * Switches on the phone's Bluetooth, lets the app use it and pairs this box, as the user does
     * in the system settings.
     */
    public void pair(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.enable();
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        BOXES.put(address, this);
    }

    /** Adds a device within the box's radio range. */
    public Node add(int serial) {
        Node node = new Node(serial);
        nodes.put(serial, node);
        return node;
    }

    /**
     * Serves the sockets the app connects to a paired link box; a box that is off, or no box at
     * that address, does not answer.
     */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        @RealObject
        private BluetoothSocket socket;
        private Thread session;

        @Implementation
        @Override
        protected void connect() throws IOException {
            LinkBox box = BOXES.get(socket.getRemoteDevice().getAddress());
            if (box == null || !box.powered) {
                throw new IOException("no answer from " + socket.getRemoteDevice().getAddress());
            }
            super.connect();
            session = new Thread(() -> box.serve(socket, getOutputStreamSink(), getInputStreamFeeder()));
            session.setName("link box " + box.name);
            session.start();
        }

        /**
         * As on a real socket, a read that waits on it ends with an IOException when the socket
         * is closed or the box drops the link.
         */
        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new FilterInputStream(super.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int length) throws IOException {
                    while (isConnected() && session.isAlive() && in.available() == 0) {
                        try {
                            Thread.sleep(2);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    if (!isConnected() || in.available() == 0) {
                        throw new IOException("link closed");
                    }
                    return in.read(b, off, length);
                }
            };
        }
    }

    /** A logger, repeater or alpha device within the box's radio range. */
    public static class Node {
        public final int serial;
        public boolean reachable = true;
        public int major = 53;
        public int minor = 1;
        public int build = 7;
        /** Battery in volts and temperature in degrees. */
        public double battery = 3.6;
        public double temperature = 12.5;
        public long clockOffset;
        /** Noise measurement, state bytes 20-25: start minute, stamps (16 bits each), interval, option. */
        public int[] noise = {120, 0, 240, 0, 30, 0};
        public int windowStart = 1139;
        public int windowEnd = 1140;
        public int sampleFactor = 32;
        /** Days of readings, newest first. */
        public final List<Day> days = new ArrayList<>();
        /** The recorded correlation signal (1024 bytes per block), its format code and its start. */
        public int[] signal;
        public int format = 1;
        public long signalTime;
        public long lockedUntil;
        public int requests;
        /** How its master hears this device in a connection test. */
        public int rssi = -70;
        public int antenna = 1;
        /** The device whose packets this one counts in a connection test, and how many. */
        public int listening;
        public int heard;
        /** Settings blocks of an alpha device, by read command. */
        public final Map<Integer, int[]> settings = new HashMap<>();
        public int testMails;
        public int antennaSearches;
        public long installModeUntil;
        public int[] modemTable = new int[32];
        public final List<int[]> log = new ArrayList<>();
        public boolean gpsOn;
        public double latitude;
        public double longitude;
        public int[] satelliteSnr = {};
        /** Firmware image being received, its size and CRC seed, and the CRC of the one running. */
        public int[] image;
        public int imageSize = 0x10000;
        public int crcSeed;
        public int firmwareCrc;

        Node(int serial) {
            this.serial = serial;
            settings.put(15, text(82, "+CGDCONT=1,\"IP\",\"internet\",\"0.0.0.0\",0,0"));
        }

        public Day addDay(int level, double amplitude) {
            Day day = new Day();
            day.level = level;
            day.amplitude = amplitude;
            days.add(day);
            return day;
        }

        /** Appends a log record stamped with the device's clock. */
        public void log(int severity, int module, int number, int value0, int value1) {
            int[] record = new int[18];
            le(record, 0, (int) (local() + clockOffset), 4);
            record[6] = severity;
            record[7] = module;
            le(record, 8, number, 2);
            le(record, 10, value0, 4);
            le(record, 14, value1, 4);
            log.add(record);
        }

        long clock() {
            return local() + clockOffset;
        }

        /** Status in the layout of the app's LoggerInfo; 36 bytes. */
        int[] status() {
            int[] s = new int[36];
            le(s, 0, serial, 4);
            le(s, 4, (int) clock(), 4);
            s[11] = 1;
            s[13] = 1 | ((major - 10) << 1);
            le(s, 14, (int) Math.round(battery * 4095 / 3.0), 2);
            le(s, 16, (int) Math.round(temperature * 10), 2);
            le(s, 18, 30, 2);
            System.arraycopy(noise, 0, s, 20, 6);
            le(s, 26, windowStart, 2);
            le(s, 28, windowEnd, 2);
            le(s, 30, days.size(), 2);
            le(s, 32, days.size(), 2);
            s[34] = (signal != null ? 0x10 : 0) | (minor & 0x0f);
            return s;
        }

        /** Distribution of day i: day, month, year, base and 127 counts; 133 bytes. */
        int[] distribution(int i) {
            int[] s = new int[133];
            writeDate(s, 0, clock() - clock() % 86400 - i * 86400L);
            Day day = days.get(i);
            le(s, 4, day.base, 2);
            for (int k = 0; k < 127; k++) {
                s[6 + k] = day.distribution[k];
            }
            return s;
        }

        /** Status, the newest day at 36, six bytes a day from 40, distribution 0 at 230. */
        int[] histograms() {
            int[] s = Arrays.copyOf(status(), 363);
            le(s, 36, (int) (clock() - clock() % 86400), 4);
            for (int i = 0; i < days.size() && i < 31; i++) {
                Day day = days.get(i);
                int[] row = {day.level, (int) Math.round(day.amplitude * 2),
                        (int) Math.round((day.battery * 4095 / 3.0 - 2730) / 10),
                        (int) Math.round((day.minTemp + 30) * 2),
                        (int) Math.round((day.maxTemp + 30) * 2), 0};
                System.arraycopy(row, 0, s, 40 + i * 6, 6);
            }
            if (!days.isEmpty()) {
                System.arraycopy(distribution(0), 0, s, 230, 133);
            }
            return s;
        }

        /** Signal header: one channel, sample rate code, blocks of 1024 bytes, the signal's format. */
        int[] signalHeader() {
            int[] s = new int[50];
            int start = (int) (local(signalTime) + clockOffset);
            int blocks = signal.length / 1024;
            le(s, 0, serial, 4);
            le(s, 4, start, 4);
            le(s, 8, blocks, 4);
            le(s, 0x0c, start + 60, 4);
            le(s, 0x10, start + 60, 4);
            le(s, 0x14, start, 4);
            le(s, 0x18, 60, 2);
            s[0x2c] = sampleFactor;
            s[0x2d] = blocks;
            s[0x30] = 1;
            s[0x31] = format;
            return s;
        }

        /** State as wrapped command 1 returns it: serial, clock, battery (12 bits of 6.21 V), version. */
        int[] state() {
            int[] s = new int[16];
            le(s, 0, serial, 4);
            le(s, 4, (int) clock(), 4);
            le(s, 12, (int) Math.round(battery / 6.21 * 4095), 2);
            le(s, 14, major * 100 + minor, 2);
            return s;
        }

        /** GPS state: time, week, twelve satellites (id, SNR), latitude and longitude; 97 bytes. */
        int[] gps() {
            int[] s = new int[97];
            long now = System.currentTimeMillis();
            le(s, 0, (int) (now / 1000), 4);
            le(s, 12, (int) ((now - 315964800000L) / 604800000L), 4);
            for (int i = 0; gpsOn && i < satelliteSnr.length && i < 12; i++) {
                s[20 + i * 5] = i + 1;
                s[21 + i * 5] = satelliteSnr[i];
            }
            le(s, 81, gpsOn ? (int) Math.round(latitude * 1e7) : 0, 4);
            le(s, 85, gpsOn ? (int) Math.round(longitude * 1e7) : 0, 4);
            return s;
        }

        /** Log block b: three records after the two-byte count and the block number. */
        int[] logBlock(int b) {
            int[] s = new int[68];
            int n = 0;
            for (int i = b * 3; i >= 0 && i < log.size() && n < 3; i++, n++) {
                System.arraycopy(log.get(i), 0, s, 4 + n * 18, 18);
            }
            le(s, 0, n * 18 + 2, 2);
            le(s, 2, b, 2);
            return s;
        }
    }

    /** One day of a logger's readings. */
    public static class Day {
        public int level;
        public double amplitude;
        public double battery = 3.0;
        public double minTemp = 8;
        public double maxTemp = 11;
        public int base = 100;
        public int[] distribution = new int[127];
    }

    static long local() {
        return local(System.currentTimeMillis());
    }

    /** Device times count seconds since 1970 in local time. */
    static long local(long millis) {
        return (millis + TimeZone.getDefault().getOffset(millis)) / 1000;
    }

    /** Local seconds from day, month, year16, minute of day16 and seconds. */
    static long fromDate(int[] p, int o) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(p[o + 2] + 256 * p[o + 3], p[o + 1] - 1, p[o], 0, 0, p[o + 6]);
        c.add(Calendar.MINUTE, p[o + 4] + 256 * p[o + 5]);
        return c.getTimeInMillis() / 1000;
    }

    static void writeDate(int[] s, int o, long localSeconds) {
        Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        c.setTimeInMillis(localSeconds * 1000);
        s[o] = c.get(Calendar.DAY_OF_MONTH);
        s[o + 1] = c.get(Calendar.MONTH) + 1;
        le(s, o + 2, c.get(Calendar.YEAR), 2);
    }

    /** A field of length bytes holding the text's first characters, one byte each, then zeros. */
    static int[] text(int length, String text) {
        int[] s = new int[length];
        for (int i = 0; i < text.length() && i < length; i++) {
            s[i] = text.charAt(i) & 0xff;
        }
        return s;
    }

    static int u16(int[] p, int o) {
        return p[o] + 256 * p[o + 1];
    }

    static int u32(int[] p, int o) {
        return u16(p, o) + (u16(p, o + 2) << 16);
    }

    /** Cache content from the start of the image (0x6000 or 0xA000) to the end of memory. */
    private int[] cachedImage() {
        return Arrays.copyOfRange(cache, cacheLow < 0xa000 ? 0x6000 : 0xa000, 0x10000);
    }

    /** CRC-16/CCITT (polynomial 0x1021) of the first length values' low bytes, from seed. */
    private static int crc(int[] data, int length, int seed) {
        int crc = seed;
        for (int i = 0; i < length; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xffff;
        }
        return crc;
    }

    private static int crc(int[] image, int seed) {
        return crc(image, image.length, seed);
    }

    /** The value's count low bytes, low byte first. */
    private static void le(int[] data, int offset, int value, int count) {
        for (int i = 0; i < count; i++) {
            data[offset + i] = (value >> (8 * i)) & 0xff;
        }
    }

    private static int[] crcBytes(int crc) {
        return new int[] {crc & 0xff, crc >> 8};
    }

    /** A firmware info block: major and minor version, build. */
    static int[] info(int major, int minor, int build, int length) {
        int[] s = new int[length];
        s[1] = major;
        s[2] = minor;
        le(s, 3, build, 2);
        return s;
    }

    /** Runs one connection: reads requests and answers them until the socket closes. */
    void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
        try {
            while (socket.isConnected() && powered) {
                int[] request = readFrame(socket, in);
                if (request != null && answer(socket, request, out)) {
                    return;
                }
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the link
        }
    }

    private int readByte(BluetoothSocket socket, InputStream in) throws IOException, InterruptedException {
        while (in.available() == 0) {
            if (!socket.isConnected()) {
                throw new IOException("closed");
            }
            Thread.sleep(2);
        }
        return in.read();
    }

    /** The next request as [cmd, payload...], or null for a stray byte or a broken frame. */
    private int[] readFrame(BluetoothSocket socket, InputStream in) throws IOException, InterruptedException {
        if (readByte(socket, in) != 0xa5) {
            return null;
        }
        int cmd = readByte(socket, in);
        int length = cmd == 0x40 ? 9 : cmd < REQUEST_LENGTH.length ? REQUEST_LENGTH[cmd] : -1;
        if (length < 0) {
            return null;
        }
        int[] frame = new int[1 + length];
        frame[0] = cmd;
        for (int i = 1; i < frame.length; i++) {
            frame[i] = readByte(socket, in);
        }
        if (cmd == 0x40 && frame[7] > 1) {
            frame = Arrays.copyOf(frame, 10 + frame[7] - 1);
            for (int i = 10; i < frame.length; i++) {
                frame[i] = readByte(socket, in);
            }
        }
        int crc = readByte(socket, in) + 256 * readByte(socket, in);
        return crc == crc(frame, 0) ? frame : null;
    }

    private Node reach(int serial) {
        Node node = nodes.get(serial);
        if (node == null || !node.reachable) {
            return null;
        }
        node.requests++;
        return node;
    }

    /** Answers one request [cmd, payload...]; true when the box restarts and drops the link. */
    private synchronized boolean answer(BluetoothSocket socket, int[] r, OutputStream out)
            throws IOException, InterruptedException {
        int cmd = r[0];
        int[] p = Arrays.copyOfRange(r, 1, r.length);
        int[] s = null;
        ack = 0;
        switch (cmd) {
            case 1:
                s = info(major, minor, build, 5);
                break;
            case 2:
                clockOffset = fromDate(p, 0) - local();
                clockSet = true;
                break;
            case 45:
                s = new int[11];
                le(s, 0, (int) (local() + clockOffset), 4);
                s[4] = battery;
                s[5] = clockSet ? 1 : 0;
                break;
            case 54:
                // no GPS receiver of its own
                ack = 5;
                break;
            case 5:
                reported.clear();
                break;
            case 6:
                break;
            case 50:
                s = new int[363];
                for (Node n : nodes.values()) {
                    if (n.reachable && n.lockedUntil < System.currentTimeMillis() && reported.add(n.serial)) {
                        s = n.histograms();
                        break;
                    }
                }
                break;
            case 62:
                for (long end = System.currentTimeMillis() + u16(p, 0) * 1000L; System.currentTimeMillis() < end
                        && socket.isConnected(); ) {
                    Thread.sleep(20);
                }
                wakeups++;
                break;
            case 27:
                Arrays.fill(cache, 0xff);
                cacheLow = 0x10000;
                break;
            case 44:
                cachePointer = u16(p, 0);
                break;
            case 43:
                System.arraycopy(p, 0, cache, cachePointer, 32);
                cacheLow = Math.min(cacheLow, cachePointer);
                cachePointer += 32;
                break;
            case 23:
                s = crcBytes(crc(cachedImage(), 0));
                break;
            case 30:
                if (u16(p, 0) != crc(cachedImage(), 0)) {
                    ack = 1;
                    break;
                }
                major = cache[0xf001];
                minor = cache[0xf002];
                build = u16(cache, 0xf003);
                reply(out, 0, null);
                // restarts with the new firmware
                return true;
            default:
                Node node = reach(u32(p, 0));
                if (cmd == 0x15 && u32(p, 0) == 1) {
                    s = info(major, minor, build, 24);
                } else if (node == null) {
                    ack = 8;
                } else if (cmd == 0x40) {
                    s = Arrays.copyOf(wrapped(node, p[8], Arrays.copyOfRange(p, 9, p.length)), p[7]);
                } else {
                    s = node(node, cmd, p, out);
                }
        }
        reply(out, ack, s);
        return false;
    }

    /** Commands to a logger or repeater, its serial first. */
    private int[] node(Node node, int cmd, int[] p, OutputStream out) throws IOException {
        switch (cmd) {
            case 0x14:
                return node.status();
            case 0x15:
                return info(node.major, node.minor, node.build, 24);
            case 0x33:
                return node.histograms();
            case 0x31:
                if (p[4] < node.days.size()) {
                    return node.distribution(p[4]);
                }
                break;
            case 0x51:
                if (node.signal != null) {
                    return node.signalHeader();
                }
                break;
            case 0x52: {
                int[] s = new int[256];
                for (int i = 0, a = u32(p, 4); i < 256 && a + i < node.signal.length; i++) {
                    s[i] = node.signal[a + i];
                }
                return s;
            }
            case 53: {
                int[] s = new int[16];
                le(s, 0, node.requests, 4);
                le(s, 4, node.requests + node.heard, 4);
                le(s, 8, node.signal != null ? 1 : 0, 2);
                le(s, 10, node.days.size(), 2);
                return s;
            }
            case 52:
                node.noise = Arrays.copyOfRange(p, 4, 10);
                return null;
            case 42:
                node.sampleFactor = p[6];
                return null;
            case 38:
            case 61:
                node.windowStart = u16(p, 4);
                node.windowEnd = u16(p, 6);
                return null;
            case 0x10:
                node.clockOffset = clockOffset;
                return null;
            case 8:
                node.lockedUntil = System.currentTimeMillis() + p[4] * 60000L;
                return null;
            case 24:
                // copies the cached firmware to the logger, reporting progress in raw bytes
                node.image = cachedImage();
                for (int percent = 25; percent <= 100; percent += 25) {
                    out.write(percent);
                }
                return null;
            case 26:
                return crcBytes(node.image == null ? 0 : crc(node.image, 0));
            case 25:
                if (node.image != null && crc(node.image, 0) == u16(p, 4)) {
                    int info = node.image.length - 0x1000;
                    node.major = node.image[info + 1];
                    node.minor = node.image[info + 2];
                    node.build = u16(node.image, info + 3);
                    node.image = null;
                }
                // the logger restarts with its new firmware and does not answer
                break;
            default:
                return null;
        }
        ack = 8;
        return null;
    }

    /** A command to a device wrapped in 0x40 (serial, timeout, length + 1, reply length, command, data). */
    private int[] wrapped(Node node, int cmd, int[] d) {
        switch (cmd) {
            case 1:
            case 32:
                return node.state();
            case 2:
                node.clockOffset = fromDate(d, 0) - local();
                break;
            case 3:
            case 15:
            case 17:
            case 19:
            case 21:
            case 28:
            case 30:
                return node.settings.getOrDefault(cmd, new int[0]);
            case 4:
            case 16:
            case 18:
            case 20:
            case 22:
            case 29:
            case 31:
                node.settings.put(cmd - 1, d);
                break;
            case 9:
                node.testMails++;
                break;
            case 36:
                node.installModeUntil = System.currentTimeMillis() + u16(d, 0) * 1000L;
                break;
            case 37:
                node.antennaSearches++;
                break;
            case 0x23:
                return node.modemTable;
            case 70:
                if (d[1] == 3) {
                    return node.gps();
                }
                node.gpsOn = d[1] == 6;
                break;
            case 71:
                return node.logBlock((short) u16(d, 0) + 1);
            case 23:
                node.listening = u32(d, 0);
                break;
            case 0x18: {
                int[] s = new int[36];
                Node remote = reach(node.listening);
                if (remote != null) {
                    le(s, 0, ++node.heard, 4);
                    le(s, 20, remote.antenna << 12, 2);
                    le(s, 22, remote.antenna, 2);
                    s[24] = remote.rssi & 0xff;
                    s[35] = remote.rssi & 0xff;
                }
                return s;
            }
            case 50:
            case 60:
                node.image = new int[node.imageSize];
                Arrays.fill(node.image, 0xff);
                break;
            case 55:
                System.arraycopy(d, 4, node.image, u32(d, 0) - 0x5c00, 64);
                return crcBytes(crc(d, 68, 0));
            case 61: {
                int word = u32(d, 0) >> 8;
                System.arraycopy(d, 4, node.image, word * 4, 64);
                int[] s = new int[4];
                le(s, 0, word + 16, 4);
                return s;
            }
            case 52:
                return crcBytes(crc(node.image, node.crcSeed));
            case 53:
            case 62:
                if (cmd == 53 && crc(node.image, node.crcSeed) != u16(d, 0)) {
                    ack = 1;
                } else {
                    node.firmwareCrc = crc(node.image, node.crcSeed);
                }
                break;
            default:
                ack = 1;
                break;
        }
        return new int[0];
    }

    private void reply(OutputStream out, int ack, int[] payload) throws IOException {
        int n = ack == 0 && payload != null ? payload.length : 0;
        byte[] frame = new byte[n + 4];
        frame[0] = (byte) 0xa5;
        frame[1] = (byte) ack;
        for (int i = 0; i < n; i++) {
            frame[2 + i] = (byte) payload[i];
        }
        int crc = (crc(payload, n, 0) + ack) & 0xffff;
        frame[n + 2] = (byte) crc;
        frame[n + 3] = (byte) (crc >> 8);
        out.write(frame);
        out.flush();
    }
}
