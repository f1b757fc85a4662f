package b.b.b;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

/**
 * Stand-in for the USB-serial library's output stream (obfuscated as b.b.b.i): writes to the bulk
 * OUT endpoint; a sets the write timeout in milliseconds.
 */
public class i {
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private int timeout;

    i(UsbDeviceConnection connection, UsbEndpoint endpoint) {
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public void a(int timeout) {
        this.timeout = timeout;
    }

    public void write(byte[] data) {
        connection.bulkTransfer(endpoint, data, data.length, timeout);
    }
}
