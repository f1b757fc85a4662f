/*
 * Opens a CDC-ACM serial port by claiming a communication-class interface, or the data interface
 * when there is none, and then the data interface. It builds the streams on that data interface's
 * bulk endpoints, turns DTR and RTS on, and sends the line coding. Each setter stores its value,
 * resends the whole coding and drops the result.
 */
package b.b.b;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

/**
 * Stand-in for the USB-serial library's CDC-ACM driver (obfuscated as b.b.b.b_2): claims the
 * device's interfaces and sets the line coding (SET_LINE_CODING: baud rate, stop bits, parity, data
 * bits) and DTR/RTS with class requests to the communication interface.
 */
public class b_2 extends j {
    private static final int REQUEST_TYPE = UsbConstants.USB_TYPE_CLASS | 0x01; // host to interface
    private static final int SET_LINE_CODING = 0x20;
    private static final int SET_CONTROL_LINE_STATE = 0x22;
    private static final int TIMEOUT = 1000;

    private UsbInterface controlInterface;
    private UsbInterface dataInterface;
    private int baudRate = 9600;
    private int dataBits = 8;
    private int stopBits = 1;
    private int parity = 0;

    b_2(UsbDevice device, UsbDeviceConnection connection) {
        super(device, connection);
    }

    @Override
    public boolean u() {
        dataInterface = dataInterface(device);
        for (int n = 0; n < device.getInterfaceCount(); n++) {
            if (device.getInterface(n).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) {
                controlInterface = device.getInterface(n);
            }
        }
        if (controlInterface == null) {
            controlInterface = dataInterface;
        }
        if (controlInterface != dataInterface && !connection.claimInterface(controlInterface, true)) {
            return false;
        }
        if (!connection.claimInterface(dataInterface, true)) {
            return false;
        }
        h input = new h(connection, endpoint(dataInterface, UsbConstants.USB_DIR_IN));
        if (!input.isOpen()) {
            return false;
        }
        inputStream = input;
        outputStream = new i(connection, endpoint(dataInterface, UsbConstants.USB_DIR_OUT));
        // DTR and RTS on, then the current line coding
        connection.controlTransfer(REQUEST_TYPE, SET_CONTROL_LINE_STATE, 0x03, controlInterface.getId(), null, 0, TIMEOUT);
        return setLineCoding();
    }

    private boolean setLineCoding() {
        // stop bits: 0 = 1, 1 = 1.5, 2 = 2
        int charFormat = stopBits == 1 ? 0 : stopBits == 2 ? 2 : 1;
        byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) charFormat, (byte) parity, (byte) dataBits};
        return connection.controlTransfer(REQUEST_TYPE, SET_LINE_CODING, 0, controlInterface.getId(),
                coding, coding.length, TIMEOUT) == coding.length;
    }

    @Override
    public void n(int baudRate) {
        this.baudRate = baudRate;
        setLineCoding();
    }

    @Override
    public void o(int dataBits) {
        this.dataBits = dataBits;
        setLineCoding();
    }

    @Override
    public void r(int stopBits) {
        this.stopBits = stopBits;
        setLineCoding();
    }

    @Override
    public void q(int parity) {
        this.parity = parity;
        setLineCoding();
    }

    /**
     * CDC-ACM has no flow control setting, so there is nothing to send.
     */
    @Override
    public void p(int flowControl) {
    }

    @Override
    public void t() {
        if (inputStream != null) {
            inputStream.close();
        }
        connection.releaseInterface(dataInterface);
        if (controlInterface != dataInterface) {
            connection.releaseInterface(controlInterface);
        }
        connection.close();
    }
}
