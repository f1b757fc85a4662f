package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import device.link.Device;
import device.link.IntRingBuffer;
import device.link.LinkResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;

/** Wrapper for Bluetooth communication with a paired device */
public class BluetoothConnection implements Device {

    private static final Logger log = LoggerFactory.getLogger(BluetoothConnection.class);

    /**
     * Holds one of the STATE_* values; starts at STATE_INVALID so the first getDeviceNames() call
     * runs isAvailable() itself.
     */
    public int state = 0;

    /**
     * Standard Serial Port Profile UUID, used when creating the RFCOMM socket.
     */
    private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Not initialized yet */
    private static final int STATE_INVALID = 0;
    /** Not connected to anything */
    private static final int STATE_IDLE = 1;
    /** Active connection to a remote device */
    private static final int STATE_CONNECTED = 2;
    /** Bluetooth is unusable on this device or the last connect failed */
    private static final int STATE_DISABLED = 3;

    /** Bluetooth Adapter */
    BluetoothAdapter adapter;

    /** Selected device */
    BluetoothDevice remoteDevice;

    /** Bluetooth communication socket */
    BluetoothSocket socket;

    /** Outgoing data */
    OutputStream outputStream;

    /** Incoming data */
    InputStream inputStream;

    /** The connect/disconnect receivers are registered */
    boolean receiversRegistered;

    /** The connection is in the process of closing */
    boolean closing;

    /** Buffer for outgoing data while bluetooth device is connected */
    private IntRingBuffer writeBuffer = new IntRingBuffer(4096);

    /** An ACL connection was reported by the connect broadcast and not yet by the disconnect broadcast */
    boolean connected;

    /** Thread sending buffered data to the remote device */
    private Thread writeThread;

    /** Thread reading incoming data from the remote device */
    private Thread readThread;

    /** Receives bluetooth connect broadcasts */
    private BroadcastReceiver connectReceiver;

    /** Receives bluetooth disconnect broadcasts */
    private BroadcastReceiver disconnectReceiver;

    /**
     * Set only by registerReceivers(); unregisterReceivers() uses it only for receivers that are
     * still non-null.
     */
    private Context context;

    /** Receives incoming data */
    private IntRingBuffer listener;

    /**
     * The local Bluetooth adapter of this device is initialized.
     *
     * @return True if a Bluetooth adapter is available
     */
    @Override
    public boolean isAvailable() {
        log.info("Initialize");

        // Looked up again on every call; the result overwrites any earlier state, including
        // STATE_CONNECTED.
        adapter = BluetoothAdapter.getDefaultAdapter();

        if (adapter != null) {
            state = STATE_IDLE;
        } else {
            state = STATE_DISABLED;
        }

        return state == STATE_IDLE;
    }

    @Override
    public boolean isConnected() {
        // Returns true regardless of state, socket or the ACL flag.
        return true;
    }

    /**
     * Get the List of Bluetooth-devices which have been bonded/paired by the user
     *
     * @return Bluetooth-Addresses and names of the paired devices, NULL if Bluetooth-Adapter is not
     *     usable or available
     */
    @Override
    public String[] getDeviceNames() {

        if (state == STATE_INVALID) {
            isAvailable();
        }

        if (state != STATE_IDLE) {
            // failed to initialize or already connected
            return null;
        }

        /* Get a set of currently paired devices and append to string */
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        int pairedDevicesSize = pairedDevices.size();

        // add devices to the array
        if (pairedDevicesSize > 0) {
            // Entries are "address|name", e.g. "00:11:22:33:44:55|Sensor"; receive() keeps only
            // the part before the first '|'.
            String[] devices = new String[pairedDevicesSize];
            int i = 0;
            for (BluetoothDevice device : pairedDevices) {
                devices[i++] = device.getAddress() + "|" + device.getName();
            }
            return devices;
        }

        // An empty bonded set yields null, not an empty array.
        return null;
    }

    /**
     * Shut everything down that is related to Bluetooth communication
     * Similar to disconnect.
     */
    @Override
    public void close() {
        log.info("BT close");
        disconnect();
    }

    /**
     * Sends a single zero value to the remote device.
     */
    @Override
    public void open() {
        // Dropped silently unless the write thread is running.
        writeByte(0);
    }

    @Override
    public LinkResult receive(String deviceName, IntRingBuffer listener) {
        log.info("BT connect");

        // Only an idle link may connect, so a second receive() while connected returns
        // CONNECTIONDEVICE_NOT_AVAILABLE.
        if (state != STATE_IDLE) {
            log.info("BT not initialized");
            return LinkResult.CONNECTIONDEVICE_NOT_AVAILABLE;
        }

        this.listener = listener;

        String[] parts = deviceName.split("\\|");
        // A bare address without '|' also works, since split then returns the whole string.
        deviceName = parts[0];

        // select and connect to the bluetooth device
        findRemoteDevice(deviceName);

        if (remoteDevice == null) {
            log.info("BT remote device not in list");
            state = STATE_DISABLED;
            closing = false;
            return LinkResult.REMOTE_DEVICE_NOT_IN_LIST;
        }

        // This local shadows the field that the ACL receivers update.
        boolean connected;
        try {
            // attempt to connect to the bluetooth socket
            connected = connectSocket();
            if (connected) {

                // this may throw but is not expected
                outputStream = socket.getOutputStream();

                // this may throw but is not expected
                inputStream = socket.getInputStream();

                // The streams must be assigned before the threads start, because both threads use
                // them at once.
                startThreads();
                state = STATE_CONNECTED;
            } else {
                // without exception but connectSocket() returned false
                state = STATE_DISABLED;
            }
        } catch (IOException e) {
            state = STATE_DISABLED;
        }

        log.info("Bluetooth state " + state);

        // Reset here so that a later disconnect() is not ignored as nested.
        closing = false;

        if (state != STATE_CONNECTED) {
            return LinkResult.REMOTE_DEVICE_NOT_FOUND;
        }

        return LinkResult.OK;
    }

    @Override
    public synchronized void send(int[] message, int offset, int length) {

        // Without a live write thread the data is dropped silently.
        if (writeThread == null) {
            return;
        }

        if (!writeThread.isAlive()) {
            return;
        }

        for (int i = offset; i < length + offset; i++) {
            writeBuffer.add(message[i]);
        }
        // notify writeThread and signal data available:
        synchronized (writeThread) {
            writeThread.notify();
        }
    }

    /** Closes the connection and stops the communication threads, ignoring nested calls */
    public synchronized void disconnect() {

        log.info("BT disconnect");

        if (!closing) {
            // Set before closing the socket, so the read thread's IOException counts as expected
            // and it does not call stopCommunication() again.
            closing = true;
            stopCommunication(true /* join read thread */);
        } else {
            log.info("ignoring nested disconnect");
        }
    }

    /**
     * Connect reliably to a bluetooth RFcomm socket.
     *
     * @return True if the connection to the socket was established with success.
     */
    boolean connectSocket() {

        // An ongoing discovery slows down a connect attempt.
        adapter.cancelDiscovery();

        try {
            // Get a BluetoothSocket on the selected device
            socket = remoteDevice.createInsecureRfcommSocketToServiceRecord(sppUuid);
        } catch (IOException e) {
            log.warn(e.getMessage());
            return false; // failure
        }

        // Waits up to 20 s for a prior ACL link to drop. If the receivers were never registered,
        // the flag stays false and this passes at once.
        if (!waitTillDisconnected2()) {
            log.error("could not connect because still connected");
            return false;
        }

        // try connecting up to 10 times
        boolean connectSucceeded = false;
        // Up to 10 attempts with a 1 s pause after each failure, including the last, so a failed
        // connect takes at least 10 s.
        for (int attempt = 0; attempt < 10 && !connectSucceeded; attempt++) {
            try {
                if (socket != null) {
                    socket.connect(); // blocks until connected or failed
                    log.info("connected");
                    connectSucceeded = true;
                }
            } catch (IOException connectException) {
                log.warn(connectException.getMessage());
                connectSucceeded = false;
            }

            // in case the connection failed: wait
            if (!connectSucceeded) {
                log.info("connect attempt {} failed", attempt + 1);
                synchronized (this) {
                    try {
                        // wait() releases this monitor during the pause, so synchronized methods
                        // can run meanwhile; interrupts only cut the pause short.
                        this.wait(1000);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }

        return connectSucceeded;
    }

    /** Register receiver for bluetooth connect/disconnect broadcasts */
    public synchronized void registerReceivers(Context context) {

        if (receiversRegistered) {
            return;
        }

        receiversRegistered = true;

        this.context = context;

        // Create a BroadcastReceiver for connect
        connectReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // Only ACL connects of remoteDevice set the flag; a disconnect of any device clears it.
                        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)
                                && device != null && device.equals(remoteDevice)) {
                            connected = true;
                            log.info("BT receiver: connected");
                        }
                    }
                };

        // Create a BroadcastReceiver for disconnect
        disconnectReceiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String action = intent.getAction();
                        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                            connected = false;
                            log.info("BT receiver: disconnected");
                        }
                    }
                };

        // Register receivers
        context.registerReceiver(connectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
        context.registerReceiver(disconnectReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
    }

    /**
     * Selects the remote device based on its bluetooth address.
     *
     * @param bluetoothAddress The bluetooth address from a prior select result.
     */
    void findRemoteDevice(String bluetoothAddress) {

        /* Get a set of currently paired devices and append to string */
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
        // Stays null when no bonded device matches; the address must be non-null.
        remoteDevice = null;

        if (pairedDevices.size() > 0) {
            // Loop through paired devices and keep the actually selected one
            for (BluetoothDevice device : pairedDevices) {
                // The comparison ignores case, and if several devices match, the last one wins.
                if (bluetoothAddress.equalsIgnoreCase(device.getAddress())) {
                    remoteDevice = device;
                }
            }
        }
    }

    /** Method called when any thread of communication return or is expected to return */
    synchronized void stopCommunication(boolean joinReadThread) {

        log.info("BT stop communication. JoinReadThread: " + joinReadThread);

        // The write thread stops first. Closing the socket then makes the blocked read() in
        // ReadThread throw, which ends that thread.
        stopWriteThread();

        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // ignore
            }
            socket = null;

            // The state returns to idle only if a socket was open.
            state = STATE_IDLE;
        }

        // The read thread calls this itself with false. A thread joining itself would wait
        // forever, hence the identity check.
        if (joinReadThread && (readThread != null) && (readThread != Thread.currentThread())) {
            try {
                // wait() releases this monitor, so the read thread can still enter
                // stopCommunication() while it ends.
                while (readThread.isAlive()) {
                    this.wait(100);
                }
            } catch (InterruptedException e) {
                // interrupted: ignore
            }
        }

    }

    public synchronized void unregisterReceivers() {
        // un-register receiver for connect/disconnect broadcasts
        if (connectReceiver != null) {
            context.unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
        if (disconnectReceiver != null) {
            context.unregisterReceiver(disconnectReceiver);
            disconnectReceiver = null;
        }
        receiversRegistered = false;
    }

    /**
     * Starts the Bluetooth communication threads.
     */
    private void startThreads() {
        // Start the thread to manage the connection and perform transmissions
        log.info("Start Threads");
        writeThread = new WriteThread();
        writeThread.start();

        // Started after the write thread. Incoming data can therefore arrive only once sending is
        // possible.
        readThread = new ReadThread();
        readThread.start();
    }

    /**
     * Stops the write thread and waits for it to return.
     */
    private void stopWriteThread() {
        log.info("Stop write thread");
        if (writeThread != null) {
            // Interrupt wakes the wait() in WriteThread; the thread drains pending data before it
            // exits. writeThread is not cleared, so later sends see a dead thread and drop data.
            writeThread.interrupt();
            try {
                writeThread.join();
            } catch (InterruptedException e) {
                // intentionally ignore
            }
        }
    }

    /** Actively wait in a loop until the disconnect broadcast is received. */
    boolean waitTillDisconnected2() {
        /** wait periods: 500 ms */
        final int PERIOD_TIME = 500;

        /** wait for maximum milliseconds */
        final int MAX_TIMEOUT = 20000;

        /** the maximum count of loop-steps */
        final int LOOP_STEPS = MAX_TIMEOUT / PERIOD_TIME;

        // 20000 / 500 = 40 checks, about 20 s at most.
        for (int i = 0; i < LOOP_STEPS; i++) {
            if (!connected) {
                return true; // we are disconnected
            } else {
                // sleep for 500 ms
                synchronized (this) {
                    try {
                        this.wait(PERIOD_TIME);
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            }
        }
        log.warn("waitTillDisconnected() failed");
        return false;
    }

    public synchronized void writeByte(int message) {

        // Same rules as send(): data is dropped unless the write thread is alive.
        if (writeThread == null) {
            return;
        }

        if (!writeThread.isAlive()) {
            return;
        }

        writeBuffer.add(message);
        // notify writeThread and signal data available:
        synchronized (writeThread) {
            writeThread.notify();
        }
    }

    /** This thread runs during a connection and forwards incoming data to the listener. */
    class ReadThread extends Thread {

        @Override
        public void run() {
            byte[] buffer = new byte[1024]; // buffer store for the stream
            int length; // bytes returned from read
            int[] data; // read data as ints

            setName("BT read");

            // Keep listening to the InputStream while connected
            try {
                while (true) {

                    length = inputStream.read(buffer);
                    data = new int[length];
                    for (int i = 0; i < length; i++) {
                        // Converts the signed byte to 0..255, e.g. byte -16 becomes 240.
                        data[i] = buffer[i] & 0xff;
                    }
                    listener.addAll(data);

                }
            } catch (IOException e) {
                log.info("ReadThread " + e.getMessage());
                // expected when disconnecting:
                if (!closing) {
                    // -1 never occurs as a data value, so it marks the lost link for the listener.
                    listener.add(-1);
                    // False because this thread cannot join itself.
                    stopCommunication(false /* join thread */);
                }
            }
        }
    }

    /** This thread runs during a connection to send out data. */
    class WriteThread extends Thread {

        @Override
        public void run() {
            int[] datas;
            byte[] data;

            // Keep sending buffered data until interrupted
            while (!isInterrupted()) {

                synchronized (this) {
                    // No data: wait for something to arrive
                    if (writeBuffer.size() == 0) {
                        try {
                            this.wait();
                        } catch (InterruptedException e) {
                            // Catching InterruptedException clears the flag; re-setting it lets
                            // the loop condition see the stop request.
                            interrupt();
                        }
                    }
                }

                // Runs even after an interrupt, so buffered data is still written before the
                // thread ends.
                while (writeBuffer.size() > 0) {
                    datas = writeBuffer.drain();
                    if (datas != null) {
                        data = new byte[datas.length];
                        for (int i = 0; i < datas.length; i++) {
                            // Keeps only the low 8 bits, e.g. 255 becomes byte -1 and 256 becomes
                            // 0.
                            data[i] = (byte) datas[i];
                        }
                        try {
                            // Write data to the outputStream
                            outputStream.write(data);
                        } catch (IOException e) {
                            // Ignore that the write failed
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
