package b.b.b;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the USB-serial library's input stream (obfuscated as b.b.b.h): reads the bulk IN
 * endpoint through a UsbRequest, one byte per request, so a request never waits for bytes the
 * device has not sent; b sets the read timeout in milliseconds.
 */
public class h {
    private final UsbDeviceConnection connection;
    private final UsbRequest request = new UsbRequest();
    private final ByteBuffer buffer = ByteBuffer.allocate(1);
    private boolean opened;
    private boolean queued;
    private int timeout;

    h(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        opened = request.initialize(connection, endpoint);
    }

    boolean isOpen() {
        return opened;
    }

    public void b(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Returns the number of bytes read into dest: 0 when nothing came within the timeout, -1 when
     * the port is closed.
     */
    public int read(byte[] dest) {
        if (!opened || dest.length == 0) {
            return opened ? 0 : -1;
        }
        try {
            if (!queued) {
                buffer.clear();
                if (!request.queue(buffer)) {
                    return -1;
                }
                queued = true;
            }
            UsbRequest done = timeout > 0 ? connection.requestWait(timeout) : connection.requestWait();
            if (done != request) {
                return 0;
            }
            queued = false;
            int count = buffer.position();
            buffer.flip();
            buffer.get(dest, 0, count);
            return count;
        } catch (TimeoutException e) {
            return 0;
        }
    }

    void close() {
        opened = false;
        request.close();
    }
}
