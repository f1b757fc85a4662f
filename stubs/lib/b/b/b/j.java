package b.b.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * Stand-in for the USB-serial library's serial port (obfuscated as b.b.b.j; no registry serves
 * it): only the members the app calls, over android.hardware.usb. k tells whether a device has a
 * serial data interface, f opens a driver for it (only CDC-ACM, {@link b_2}), u opens the port,
 * n/o/r/q/p set baud rate, data bits, stop bits, parity and flow control, h and i give the
 * streams, t and e close the port.
 */
public abstract class j {
    protected final UsbDevice device;
    protected final UsbDeviceConnection connection;
    protected h inputStream;
    protected i outputStream;

    protected j(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    /**
     * True for a device with a CDC data interface that has a bulk IN and a bulk OUT endpoint.
     */
    public static boolean k(UsbDevice device) {
        return dataInterface(device) != null;
    }

    /**
     * The driver for the device, or null when no driver fits it.
     */
    public static j f(UsbDevice device, UsbDeviceConnection connection) {
        if (device == null || connection == null || !k(device)) {
            return null;
        }
        return new b_2(device, connection);
    }

    static UsbInterface dataInterface(UsbDevice device) {
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            UsbInterface usbInterface = device.getInterface(n);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA
                    && endpoint(usbInterface, UsbConstants.USB_DIR_IN) != null
                    && endpoint(usbInterface, UsbConstants.USB_DIR_OUT) != null) {
                return usbInterface;
            }
        }
        return null;
    }

    static UsbEndpoint endpoint(UsbInterface usbInterface, int direction) {
        for (int n = 0; n < usbInterface.getEndpointCount(); n++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(n);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction) {
                return endpoint;
            }
        }
        return null;
    }

    /**
     * Opens the port; false when the device cannot be claimed.
     */
    public abstract boolean u();

    public abstract void n(int baudRate);

    public abstract void o(int dataBits);

    public abstract void r(int stopBits);

    public abstract void q(int parity);

    public abstract void p(int flowControl);

    /**
     * Closes the port (called when the device is detached).
     */
    public abstract void t();

    /**
     * Closes the port (called when the service ends).
     */
    public void e() {
        t();
    }

    public h h() {
        return inputStream;
    }

    public i i() {
        return outputStream;
    }
}
