package eu.alvavan.zonescan.install.nbiot.communication;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import app.core.common.protocol.FrameCrc;
import app.protocol.Message2;

import b.b.b.b_2;
import b.b.b.h;
import b.b.b.i;
import b.b.b.j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Bound service that holds one USB serial connection at a time and posts each complete,
 * CRC-checked inbound frame to the handler as message 1.
 */
public class UsbService extends Service {
    /**
     * Static flag that is true between onCreate and onDestroy.
     */
    public static boolean serviceRunning = false;
    private final Logger logger = LoggerFactory.getLogger(UsbService.class);
    private Context context;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private j serialPort;
    private IBinder binder = new LocalBinder();
    private UsbManager usbManager;
    private boolean connected;
    private Handler handler;
    /**
     * Holds at most 256 bytes. writePos counts the valid bytes and is reset to 0 after every frame
     * attempt.
     */
    private byte[] inBuffer = new byte[256];
    private byte[] readBuffer = new byte[256];   // just holds bytes moved into inBuffer
    private int writePos = 0;
    private h inputStream;
    private i outputStream;
    private ReadThread readThread;

    /*
     * Different notifications from OS will be received here (USB attached, detached, permission responses...)
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            // Both checks return early, so a broadcast without extras is ignored, including attach
            // and detach.
            if (receivedIntent.getAction() == null) {
                return;
            }
            if (receivedIntent.getExtras() == null) {
                return;
            }
            switch (receivedIntent.getAction()) {
                case "com.android.example.USB_PERMISSION":
                    boolean granted = receivedIntent.getExtras().getBoolean(UsbManager.EXTRA_PERMISSION_GRANTED);
                    if (granted) // User accepted our USB connection. Try to open the device as a serial port
                    {
                        Intent intent = new Intent("com.felhr.usbservice.USB_PERMISSION_GRANTED");
                        context.sendBroadcast(intent);
                        // Uses the device field chosen by findSerialPortDevice2. The grant
                        // broadcast goes out before the port is opened, and opening runs on
                        // ConnectThread, off the main thread.
                        connection = usbManager.openDevice(device);
                        new ConnectThread().start();
                    } else // User not accepted our USB connection. Send a broadcast about it
                    {
                        Intent intent = new Intent("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
                        context.sendBroadcast(intent);
                    }
                    break;
                case "android.hardware.usb.action.USB_DEVICE_ATTACHED":
                    if (!connected) {
                        findSerialPortDevice2();
                    }
                    break;
                case "android.hardware.usb.action.USB_DEVICE_DETACHED":
                    // Usb device was disconnected. send a broadcast about it
                    Intent intent = new Intent("com.felhr.usbservice.USB_DISCONNECTED");
                    context.sendBroadcast(intent);
                    // Only a connected port has a read thread to stop, but connected is cleared
                    // either way.
                    if (connected) {
                        serialPort.t();
                        readThread.setRunning(false);
                    }
                    connected = false;
                    break;
            }
        }
    };

    /*
     * Find the supported USB device among all USB devices in the Android device.
     */
    private void findSerialPortDevice2() {
        // On an empty list, device keeps whatever value it had before.
        HashMap<String, UsbDevice> usbDevices = usbManager.getDeviceList();
        if (usbDevices.isEmpty()) {
            logger.debug("findSerialPortDevice() usbManager returned empty device list.");
            Intent intent = new Intent("com.felhr.usbservice.NO_USB");
            sendBroadcast(intent);
            return;
        }
        // Logging pass only; the next loop reassigns device from scratch.
        for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
            device = entry.getValue();
            logger.debug(String.format("USBDevice.HashMap (vid:pid) (%X:%X)-%b class:%X:%X name:%s",
                    device.getVendorId(), device.getProductId(),
                    j.k(device),
                    device.getDeviceClass(), device.getDeviceSubclass(),
                    device.getDeviceName()));
        }
        for (Map.Entry<String, UsbDevice> entry : usbDevices.entrySet()) {
            device = entry.getValue();
            int deviceVID = device.getVendorId();
            int devicePID = device.getProductId();
            if (j.k(device)) // There is a supported device connected - request permission for it.
            {
                requestUserPermission2();
                break; // only the first supported one
            } else {
                connection = null;
                device = null;
            }
        }
        // After a break, device holds the chosen one; it is null here only when no entry
        // qualified.
        if (device == null) // There are no supported USB devices connected (but usb host were listed). Send a broadcast about it.
        {
            Intent intent = new Intent("com.felhr.usbservice.NO_USB");
            sendBroadcast(intent);
        }
    }

    /*
     * Request user permission. The response will be received in the BroadcastReceiver
     */
    private void requestUserPermission2() {

        logger.debug(String.format("requestUserPermission(%X:%X)", device.getVendorId(), device.getProductId()));
        // This action must match the one registered in registerUsbReceiver, or the answer never
        // reaches onReceive.
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.android.example.USB_PERMISSION"), 0);
        usbManager.requestPermission(device, mPendingIntent); // Ask the user for permission through a Dialog that returns response to it via a BroadcastReceiver.
    }

    private void registerUsbReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.example.USB_PERMISSION");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_DETACHED");
        filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
        registerReceiver(usbReceiver, filter);
    }

    /*
     * Given a full response packet, extract the payload and send it to the listening main thread.
     */
    private void readFrame() {
        try {
            readIntoBuffer();
            if (writePos > 0) {
                int typeByte;
                int payloadLengthFromProtocol;
                int payloadSizeIncludingCRC;
                final int protocolHeaderSize = 4;   // 1 for TYPE, 1 for LENGTH byte, 2 for CRC
                long timeout = 25;              // wait up to 25 millis for the header
                long timeWaitingForHeader2 = 0;
                long timeSinceLastCharReceived = 0;
                long lastTime = System.currentTimeMillis();
                // Poll every 1 ms, for up to 25 ms, until type, length and two more bytes are
                // buffered.
                while ((protocolHeaderSize > writePos) && (timeWaitingForHeader2 < timeout)) {
                    readIntoBuffer();
                    Thread.sleep(1);
                    timeWaitingForHeader2 = System.currentTimeMillis() - lastTime;
                }
                if (protocolHeaderSize > writePos) // not enough bytes arrived
                {
                    writePos = 0;   // there never may have been enough bytes to even fill the header at all, so clear bytesRead
                    return;
                }
                // Frame layout is [type][length][payload of length bytes][2 CRC bytes]. For length
                // 10, payloadSizeIncludingCRC is 12, the whole frame is 14 bytes and the copy
                // starts at index 2.
                int typeByteUnmasked = inBuffer[0] & 0xFF;
                typeByte = typeByteUnmasked;      // may not be all of the type needed : use signbit as clue to need for extra
                payloadLengthFromProtocol = inBuffer[1] & 0xFF;
                // Only types with the high bit set that Message2 accepts as data are parsed;
                // anything else is drained and dropped.
                if ((typeByte & 0x80) == 0x80 && Message2.isDataType(typeByte)) {
                    payloadSizeIncludingCRC = payloadLengthFromProtocol + 2;
                    int protocolFrameSizeIncludingCRC = payloadSizeIncludingCRC + 2;   // plus the TYPE and LENGTH bytes
                    if (writePos < protocolFrameSizeIncludingCRC) // not all bytes arrived yet
                    {
                        int previous;
                        // The timeout counts from the last new byte, not from the start, so a
                        // steadily arriving frame may take longer than 20 ms in total.
                        timeout = 20;      // wait up to 20 millis for rest of packet
                        lastTime = System.currentTimeMillis();
                        do {
                            previous = writePos;
                            Thread.sleep(2);
                            readIntoBuffer(); // this is not only the timed wait, it also calls read()
                            if (previous == writePos) {
                                timeSinceLastCharReceived = System.currentTimeMillis() - lastTime;
                            } else {
                                lastTime = System.currentTimeMillis();
                            }
                        } while ((writePos < protocolFrameSizeIncludingCRC) && (timeSinceLastCharReceived < timeout));
                    }
                    if (writePos >= protocolFrameSizeIncludingCRC) {
                        logger.info("received inBoundWritePos " + writePos);
                        logger.info("received payloadSizeIncludingCRC " + payloadSizeIncludingCRC);
                        byte[] toReceive = new byte[payloadSizeIncludingCRC];
                        System.arraycopy(inBuffer, protocolHeaderSize - 2, toReceive, 0, payloadSizeIncludingCRC);
                        // A frame failing the CRC is dropped by the reset below, with no notice.
                        if (FrameCrc.verify(typeByte, payloadLengthFromProtocol, toReceive)) {
                            writePos = 0;
                            logger.info("received inBoundWritePos " + writePos);
                            Message2 response = new Message2(typeByte, toReceive, payloadLengthFromProtocol);
                            // we have a full packet. post it to the handler
                            if (handler != null) {
                                handler.obtainMessage(1, response).sendToTarget();
                            }
                        }
                    }
                } else {
                    // not a data frame: wait a little, read what is left and discard it
                    Thread.sleep(5);
                    readIntoBuffer();
                }
                writePos = 0; // clear the buffer for the next frame
            } else {
                // no typebyte arrived yet, so wait a little bit
                Thread.sleep(3);
            }

        } catch (InterruptedException e) {
            // Only logged; ReadThread keeps looping while its flag is set.
            logger.error(e.getMessage());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Service is told to start -- allocate and initialize resources.
     */
    @Override
    public void onCreate() {
        this.context = this;
        connected = false;
        serviceRunning = true;
        registerUsbReceiver();
        // usbManager must be assigned before findSerialPortDevice2 uses it. The receiver is
        // registered first so the permission reply is caught.
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        findSerialPortDevice2();
    }

    /**
     * Release resources
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (readThread != null) {
            readThread.setRunning(false);
        }
        if (serialPort != null) {
            serialPort.e();
        }
        unregisterReceiver(usbReceiver);
        serviceRunning = false;
    }

    public boolean isConnected() {
        return connected;
    }

    void readIntoBuffer() {
        int bytesRead = inputStream.read(readBuffer);
        if (bytesRead > 0) {
            // A read that would pass 256 bytes discards both the buffered bytes and the new ones.
            if (writePos + bytesRead > 256) {
                writePos = 0;   // something went absurdly wrong, so get rid of whatever bytes were in the buffer at the time
            } else {
                System.arraycopy(readBuffer, 0, inBuffer, writePos, bytesRead);
                writePos += bytesRead;   // advance inBuffer write position for the next time
            }
        }
    }

    /*
     * Writes a command frame through the serial port
     */
    public void sendCommand(Message2 command) {
        if (command != null) {
            byte[] dataInput = command.toBytes();
            byte[] commandCRC = FrameCrc.compute(dataInput);
            // Integer arithmetic: for length 10, 11000 * 12 / 19200 = 6 (truncated), plus 2 gives
            // 8. The 19200 is the same value passed to serialPort.n in ConnectThread; change both
            // together.
            int estimatedRESTdelay = (11000 * (command.length + 2) / 19200) + 2;   // delay for sending the rest of the packet
            writeFrame(dataInput, commandCRC, estimatedRESTdelay);

            logger.info("onCommand sent " + command.type);
        }
    }

    /*
     * Set the handler of the main thread in order to receive the responses
     */
    public void setHandler(Handler mHandler) {
        this.handler = mHandler;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }


    /**
     * Writes a frame and its CRC to the serial port.
     *
     * @param bytes   data
     * @param CRC     crc data
     * @param IFDelay delay handed to the output stream before the frame is written
     */
    private void writeFrame(byte[] bytes, byte[] CRC, int IFDelay) {
        // Commands are dropped silently until ConnectThread has assigned outputStream.
        if (outputStream != null) {
            outputStream.a(IFDelay);
            outputStream.write(bytes);
            outputStream.write(CRC);
        }
    }

    /*
     * A simple thread to open a serial port.
     * Although it should be a fast operation. moving usb operations away from UI thread is a good thing.
     */
    private class ConnectThread extends Thread {
        @Override
        public void run() {
            serialPort = j.f(device, connection);
            if (serialPort != null) {
                if (serialPort.u()) {
                    // connected turns true before the streams are assigned, so a sendCommand in
                    // that window is still dropped.
                    connected = true;
                    serialPort.n(19200);
                    serialPort.o(8);
                    serialPort.r(1);
                    serialPort.q(0);
                    serialPort.p(0);
                    inputStream = serialPort.h();
                    outputStream = serialPort.i();
                    inputStream.b(5);
                    readThread = new ReadThread();
                    readThread.start();
                    Intent intent = new Intent("com.felhr.connectivityservices.USB_READY"); // Notify to UI
                    context.sendBroadcast(intent);
                } else // Serial port could not be opened, maybe an I/O error or if CDC driver was chosen, it does not really fit
                {
                    if (serialPort instanceof b_2) {
                        Intent intent = new Intent("com.felhr.connectivityservices.ACTION_CDC_DRIVER_NOT_WORKING");
                        context.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("com.felhr.connectivityservices.ACTION_USB_DEVICE_NOT_WORKING");
                        context.sendBroadcast(intent);
                    }
                }
            } else // No driver for given device, even generic CDC driver could not be loaded
            {
                Intent intent = new Intent("com.felhr.usbservice.USB_NOT_SUPPORTED");
                context.sendBroadcast(intent);
            }
        }
    }

    /*
     * A simple thread to read incoming data.
     */
    private class ReadThread extends Thread {
        /**
         * Atomic because setRunning is called from the receiver's thread while run reads it here.
         */
        private AtomicBoolean running = new AtomicBoolean(true);

        public void setRunning(boolean isRunning) {
            running.set(isRunning);
        }

        @Override
        public void run() {
            while (running.get()) {
                // Exits at once if the streams were never assigned.
                if (inputStream == null) {
                    break;
                }
                // readFrame sleeps on every path without a frame, so this loop does not spin.
                readFrame();    // will do the Thread sleep while waiting for data
            }
        }
    }

    public class LocalBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }
}
