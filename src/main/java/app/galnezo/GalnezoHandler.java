package app.galnezo;

import device.link.BufferWriter;
import device.link.Device;
import device.link.IntRingBuffer;
import device.link.LinkResult;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * Class to communicate over galnezo. <br>
 * It uses a device object to send and receive data.
 */
public class GalnezoHandler implements Observer {

	// states of the protocol parser 
    private static final int SYNC = 0;
    private static final int ACK = 1;
    private static final int PAYLOAD = 2;
    private static final int CHECKSUM = 3;
    private static final int CHECKSUM2 = 4;
    /**
     * States for frames starting with 0x55 0xaa; values 0 to 4 parse frames starting with 0xa5.
     */
    private static final int SYNC2 = 11;
    private static final int HEADER2 = 12;
    private static final int PAYLOAD2 = 13;
    
    /**
     * Payload length of a successful 0xa5 reply, indexed by the command last sent. A command
     * outside the table, or with entry 0, goes straight to the checksum.
     */
    private static final int[] PAYLOAD_SIZES =
        new int[] { 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 36, 24, 0, 2, 0, 0, 2,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 49, 256, 0, 0, 0, 11, 0, 0, 0, 133, 363, 363, 0, 16, 64, 0, 0, 0, 0,
                    54, 31, 0, 0, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 50, 256, 0, 0, 0, 0, 0, 0, 0
        };
    private static final org.slf4j.Logger LOG = 
            org.slf4j.LoggerFactory.getLogger(GalnezoHandler.class);
    
    // parser state
    private int command; 
    private int payloadLength; 
    private int parseState; 
    private int byteIndex; 
    private int remaining;
    private int ack;
    private int headerCrc;
    private int dataCrc;
    /**
     * Reply payload length for command 0x40, taken from byte 7 of its request payload in
     * sendFrame.
     */
    private int extraLength;
    /** received payload */
    private int[] rxData; 
    /** header bytes of a frame starting with 0x55 0xaa */
    private int[] headerBuf; 
    private String portName;
    private ProtocolListener listener;

    private CommTask commTask;
    private CommStarter commStarter;

    /**
     * While true, CommTask takes nothing new from the queue. It is cleared by a reply or when
     * retries give up.
     */
    private boolean awaitingReply;

    private ArrayDeque<QueuedCommand> queue;
    private ConnState connState = ConnState.DISCONNECTED;
    private QueuedCommand current;
    /**
     * Integer.MAX_VALUE disables the response watchdog in CommTask.
     */
    private int timeoutMillis = Integer.MAX_VALUE;
    /** Number of broke or exhausted attempts. */
    private int retries;
    private long lastSendTime;
    /**
     * Pause of the CommTask loop in milliseconds: 400 normally, 50 with fast polling.
     */
    private int defaultTimeout = 400;
    private boolean rawMode;
    /** While true, CommTask sends the wake-up byte (device.open) on each idle pass. */
    private boolean wakeupActive = true;
    Device device;
    private Message2 lastMessage = null;
    private int repeatCount = 0;
    /**
     * Replaced on each connect and handed to device.receive in CommStarter.
     */
    IntRingBuffer rxBuffer;

    public enum ReceiveState {
        /** continue tries to receive packet */
        cont, 
        command, 
        testCommand, 
        crcErrorHeader, 
        crcErrorData, 
        /** handle raw byte stream */
        rawByte, 
        disconnected
    };

    /**
     * Create a single connection handler.
     * @param device The connection device driver instance. 
     */
    public GalnezoHandler(Device device) {
        this.device = device;
        device.isConnected();
        this.headerBuf = new int[8];
        // Grown in HEADER2 when a 0x55 0xaa frame announces more payload plus CRC than fits.
        this.rxData = new int[512];
        // 16 is only the initial capacity; the deque grows as needed.
        this.queue = new ArrayDeque<QueuedCommand>(16);
    }

    /**
     * Set transfer times for watch dog.
     */
    private void markSent(int timeoutMillis) {
        // CommTask compares the time elapsed since this instant against timeoutMillis.
        lastSendTime = System.currentTimeMillis();
        this.timeoutMillis = timeoutMillis;
    }

    private void clearTimeout() {
        // disable watch dog
        timeoutMillis = Integer.MAX_VALUE;
    }

    /**
     * Get the next packet from message.
     * This runs on parser thread.
     * @return state of reading the packet
     */
    private ReceiveState readPacket() {
        // read from buffer until any error or command detected
        ReceiveState result = ReceiveState.cont;  
        // Stops at the first finished frame, error or raw byte, so update handles one result per
        // call; the remaining bytes are read on a later call.
        while (rxBuffer.size() > 0 && 
                result == ReceiveState.cont) {
            int b = rxBuffer.pop();
            // -1 from the buffer marks a closed link.
            if (b == -1) {
                return ReceiveState.disconnected;
            }
            // parse received bytes
            switch (parseState) {
                case SYNC :
                    // 0xa5 starts a frame even in raw mode; any other byte in raw mode is
                    // delivered alone.
                    if (b == 0xa5) {
                        parseState = ACK;
                    } else if (rawMode) {
                        lastSendTime = System.currentTimeMillis();
                        rxData[0] = b;
                        result = ReceiveState.rawByte;
                    } else if (b == 0x55) {
                        parseState = SYNC2;
                    }
                    break;

                case SYNC2 :
                    // The sync pair is stored so headerBuf holds all 8 header bytes; the header
                    // CRC starts at offset 2 with length 4.
                    if (b == 0xaa) {
                        parseState = HEADER2;
                        headerBuf[0] = 0x55;
                        headerBuf[1] = 0xaa;
                        byteIndex = 2;
                        remaining = 6;
                    } else
                        parseState = SYNC;
                    break;
                    
                case ACK :
                    // A non-zero ack is an error reply: no payload, only the two checksum bytes.
                    ack = b;
                    byteIndex = 0;
                    if (b != 0) {
                        payloadLength = 0;
                    } else {
                        // The length comes from the command last sent, not from the frame, so
                        // sendFrame or setCommand must have set it.
                        payloadLength = command >= 0 && command < PAYLOAD_SIZES.length
                                ? PAYLOAD_SIZES[command]
                                : 0;
                        // 0x40 replies use the length captured from the request in sendFrame.
                        if (command == 0x40) {
                        	payloadLength = extraLength;
                        }
                    }
                    remaining = payloadLength;
                    if (remaining == 0) {
                        parseState = CHECKSUM;
                    } else {
                        parseState = PAYLOAD;
                    }
                    break;
                    
                case HEADER2 :
                    // Bytes 2 to 7: command, ack, little-endian payload length, little-endian
                    // header CRC.
                    headerBuf[byteIndex++] = b;
                    if (--remaining == 0) {
                        command = headerBuf[2];
                        ack = headerBuf[3];
                        
                        // Little-endian: the bytes 0x10 0x01 give 272.
                        payloadLength = headerBuf[4] + headerBuf[5] * 0x100;
                        headerCrc = headerBuf[6] + headerBuf[7] * 0x100;
                        if (headerCrc != BufferWriter.crc16(headerBuf, 2, 4)) {
                            result = ReceiveState.crcErrorHeader;
                            parseState = SYNC;
                        } else if (payloadLength == 0) {
                            result = ReceiveState.testCommand;
                            parseState = SYNC;
                        } else { 
                            // receive payload section of frame
                            remaining = payloadLength + 2;
                            // rxData only grows: a 1000-byte payload needs 1002 slots and replaces
                            // the 512-entry array.
                            if (remaining > rxData.length) {
                                rxData = new int[remaining];
                            }
                            byteIndex = 0;
                            parseState = PAYLOAD2;
                        }
                    }
                    break;
                    
                case PAYLOAD :
                    rxData[byteIndex++] = b;
                    if (--remaining == 0) {
                        parseState = CHECKSUM;
                    }
                    break;
                    
                case CHECKSUM :
                    dataCrc = b;
                    parseState = CHECKSUM2;
                    break;
                    
                case CHECKSUM2 :
                    // The expected value is the payload CRC plus the ack value, masked to 16 bits.
                    int expectedCrc = (BufferWriter.crc16(rxData, 0, payloadLength) + ack) & 0xFFFF; 
                    // The checksum arrives low byte first.
                    dataCrc += (b * 256);
                    parseState = SYNC;
                    if (dataCrc == expectedCrc) {
                        result = ReceiveState.command;
                    } else {
                    	result = ReceiveState.crcErrorData;
                    }
                    break;
                    
                case PAYLOAD2 :
                    rxData[byteIndex++] = b;
                    if (--remaining == 0) {
                        // The CRC is the last two stored bytes, low byte first; they lie outside
                        // payloadLength.
                        dataCrc = rxData[byteIndex - 2] + rxData[byteIndex - 1] * 256;
                        parseState = SYNC;
                        int crc2 = BufferWriter.crc16(rxData, 0, payloadLength);
                        if (dataCrc == crc2) {
                            result = ReceiveState.testCommand;
                        } else {
                        	result = ReceiveState.crcErrorData;
                        }
                    }
                    break;
            }
        }
        // Any finished result, including errors, raw bytes and disconnect, stops the watchdog.
        if (result != ReceiveState.cont) {
        	clearTimeout();
        }
        return result;
    }
    
    /**
     * Shorten repeated log output of same command.
     * @param response the response message to save or log
     */
    private void logResponse(Message2 response) {
    	if (response.ack != 0) {
        	// error responses are always logged
    		LOG.warn(response.toString());
    	} else {
    		// limit responses except error are logged
    		switch (response.command) {
    			// Replies 45 and 50 count as repeats while command, ack and length match; only the
    			// first and every 10th repeat are logged.
    			case 45:
    			case 50:
    				if (lastMessage != null 
    						&& response.command == lastMessage.command
    						&& response.ack == lastMessage.ack
    						&& response.length == lastMessage.length) {
    					repeatCount++;
    				} else {
    					repeatCount = 1;
    				}
    				// log first response and every 10th repetition
    				if (repeatCount == 1) {
    					LOG.info(response.toString());
    				} else if (repeatCount % 10 == 0) {
    					logRepeated(response);
    				}
                    break;
                case 59:                    
                	// Reply 59 only flushes a pending repeat count of 45 or 50; it is never logged
                	// itself.
                	if (lastMessage != null 
                			&& (45 == lastMessage.command || 50 == lastMessage.command)
                			&& repeatCount > 1) {
    					logRepeated(lastMessage);
    				}
                    // no more log on
                    break;
                default:
                	// Any other reply first flushes a pending repeat count, then is logged.
                	if (lastMessage != null 
                			&& (45 == lastMessage.command || 50 == lastMessage.command)
                			&& repeatCount > 1) {
    					logRepeated(lastMessage);
    				}
                    LOG.info(response.toString());
                    break;
    		}
    	}

    	// Stored for error replies too, so an error ends a repeat run.
    	lastMessage = response;
    }
    
    /** Log the repeat count of a response. */
    private void logRepeated(Message2 lastMessage) {
        LOG.info("received " + repeatCount + "x (data may vary) " 
        		+ lastMessage.toString());
    }

    /**
     * Queue command at the end or the front of the list
     * @param command The link command
     * @param length Length of payload
     * @param data Payload data
     * @param commandTimeout Command specific time out in milliseconds
     * @param defaultTimeout Minimum wait time between commands
     * @param sendFirst True: send first in queue
     */
    public boolean queueCommand(
            int command, int length, int[] data, int commandTimeout, 
            int defaultTimeout, boolean sendFirst) {
        return queueEntry(command, length, data, 
                commandTimeout, defaultTimeout, sendFirst, false);
    }

    /**
     * Queue generic command with determined payload data at the queues front
     * or end.
     */
    public boolean queueEntry(int command, int length, int[] data, 
            int commandTimeout, int defaultTimeout, boolean sendFirst, boolean rawMode) {
		// ArrayDeque offers of a non-null element always return true.
		QueuedCommand next = new QueuedCommand(
				command, commandTimeout, defaultTimeout, length, data, rawMode);
        // Same lock that CommTask holds when polling.
        synchronized (queue) {
        	if (sendFirst) {
        		return queue.offerFirst(next);
        	} else {
        		return queue.offerLast(next);
        	}
        }
    }
    
    public boolean queueWithTimeout(int command, int length, int[] data, 
            int commandTimeout, boolean sendFirst) {
        return queueCommand(command, length, data, commandTimeout, 
                defaultTimeout, sendFirst);
    }
    
    /**
     * Queue command with matching command-dependent response timeout.
     */
    public boolean queueWithResponseTimeout(int command, int length, int[] data, 
            boolean sendFirst) {
    	int commandTimeout = responseDelay(command);
        return queueCommand(command, length, data, commandTimeout, 
                defaultTimeout, sendFirst);
    }
    
    public boolean queueNoPayload(int command, boolean sendFirst) {
    	int commandTimeout = responseDelay(command);
    	return queueCommand(command, 0, null, 
                commandTimeout, defaultTimeout, sendFirst);
    }

    /**
     * Queue a command in raw mode.
     * This jumps before the next queue command. Sending has command depending watchdog.
     */
    public boolean queueRawFront(int command, int length, int[] data, int commandTimeout) {
        // Raw commands go to the front of the queue and are sent in the 0x55 0xaa frame.
        return queueEntry(command, length, data, commandTimeout, 
                defaultTimeout, true, true);
    }

    /**
     * Set to use short or default delay.
     */
    public void setFastPolling(boolean isFastPolling) {
        if (isFastPolling) {
            // This also sets the CommTask loop pause; connect resets it to 400.
            defaultTimeout = 50;
        } else {
            defaultTimeout = 400;
        }
    }
    
    public void setWakeupActive(boolean isWakeupActive) {
        this.wakeupActive = isWakeupActive;
    }

    public void setRawMode(boolean isRawMode) {
        this.rawMode = isRawMode;
    }

    /**
     * Set the current command used to parse the response.
     */
    public void setCommand(int command) {
        // Selects which payload length table entry applies to the next 0xa5 reply.
        this.command = command;
    }

    /**
     * Open and indicate the open of the connection. Also run the communication
     * task.
     */
    public boolean connect(String portName, ProtocolListener listener) {
        // The repeat-log state is reset on every call, even one that returns false.
        lastMessage = null;
        repeatCount = 0;
    	// A second call while connecting reports success without starting new threads.
    	if (connState == ConnState.CONNECTING) {
    		return true;
    	} else if (  connState != ConnState.DISCONNECTED
	    		&& connState != ConnState.GALNEZO_NOT_FOUND
	    		&& connState != ConnState.GALNEZO_NOT_PAIRED
	    		&& connState != ConnState.BLUETOOTH_OFF) {
	    		return false;
        }
    	LOG.info("Start Galnezo communication");
        this.listener = listener;
        this.portName = portName;
        // A fresh buffer per connect; with auto-notify, arriving data calls update.
        rxBuffer = new IntRingBuffer(1024);
        rxBuffer.addObserver(this);
        rxBuffer.setAutoNotify(true);
        // reset timing for connection start
        defaultTimeout = 400;
        commTask = new CommTask();
        commTask.start();
        connState = ConnState.CONNECTING;
        commStarter = new CommStarter();
        commStarter.start();
        // Cleared so CommTask may send the first queued command.
        awaitingReply = false;
        return true;
    }

    /**
     * Closes the port.
     * @param emergency Also close without waiting of thread
     */
    public void close(boolean emergency) {
    	// commStarter has to run to the end before all threads
        if (commStarter != null && commStarter.isAlive() && !emergency) {
        	return; 
    	}
        
        if (commTask != null) {
        	// The thread ends only after finishing its current loop pass.
        	commTask.requestStop();
    	}
        if (device != null) {
        	device.close();
        }

        connState = ConnState.DISCONNECTED;
    }

    /**
     * Sends a frame including the synchronous element.
     * @param command Command to be sent
     * @param length Number of payload bytes
     * @param data Array of values (with padding)
     * @param waitTimeOut Is set as watchdog time
     * @param rawMode Send with 0x55 0xaa header frame instead of 0xa5 envelope
     */
    void sendFrame(int command, int length, int[] data, 
            int waitTimeOut, boolean rawMode) {
        // Set before sending, so CommTask holds the queue until a reply, a give-up or close clears
        // it.
        awaitingReply = true;
        int[] buf;
        int frameLength;
        if (rawMode) {
            // wrap frame with header
            frameLength = length > 0 ? length + 10 : 8;
            buf = new int[frameLength];
            buf[0] = 0x55;
            buf[1] = 0xaa;
            // The command is sent as 16 bits, low byte first.
            buf[2] = command & 0xff;
            buf[3] = (command >> 8) & 0xff;
            buf[4] = length & 0xff;
            buf[5] = (length >> 8) & 0xff;
            int headCrc = BufferWriter.crc16(buf, 2, 4);
            buf[6] = headCrc & 0xff;
            buf[7] = (headCrc >> 8) & 0xff;
            if (length > 0) {
                System.arraycopy(data, 0, buf, 8, length);
                // append payload crc
                int crc16 = BufferWriter.crc16(buf, 8, length);
                buf[8 + length] = crc16 & 0xff;
                buf[9 + length] = (crc16 >> 8) & 0xff;
            }
        } else {
            // wrap frame arround payload
            frameLength = length + 4;
            buf = new int[frameLength];
            buf[0] = 0xa5;
            buf[1] = command & 0xff;
            if (length > 0) {
                System.arraycopy(data, 0, buf, 2, length);
            }
            // The CRC covers command and payload, not the sync byte.
            int crc16 = BufferWriter.crc16(buf, 1, 1 + length);
            buf[2 + length] = crc16 & 0xff;
            buf[3 + length] = (crc16 >> 8) & 0xff;
            // For command 0x40, data must hold at least 8 entries.
            if (command == 0x40) {
            	// get length for response
            	extraLength = data[7];
            }
        }

        this.command = command;
        // The reply to this command is parsed from a clean sync state.
        parseState = SYNC;
        device.send(buf, 0, frameLength);
        // The watchdog starts only after the bytes are handed to the device.
        markSent(waitTimeOut);
    }

    /**
     * Send queued command and set the state to awaiting.
     * @param queuedCommand Extracted queued command
     */
    void sendQueued(QueuedCommand queuedCommand) {
        // Null while nothing has been taken from the queue yet.
        if (queuedCommand == null) {
        	return;
    	}
		sendFrame(queuedCommand.command, queuedCommand.length,
				queuedCommand.data, queuedCommand.timeout, queuedCommand.raw);
    }
    
    public String[] getPorts() {
        return device.getDeviceNames();
    }

    public boolean isOpen() {
    	return device.isAvailable();
    }
        
    /**
     * Called by the receive buffer when data is available.
     */
    @Override
    public void update(Observable o, Object ringBuffer) {
        ReceiveState recvResult = readPacket();
        Message2 message;
        if (recvResult == ReceiveState.command
        		|| recvResult == ReceiveState.testCommand) {
        	// Replies in 0x55 0xaa frames are built as compressed messages.
        	boolean compressed = recvResult == ReceiveState.testCommand; 
            message = new Message2(
            		command, ack, payloadLength, rxData, compressed);
            awaitingReply = false;
            logResponse(message);
            listener.onPacket(message);
        } else if (recvResult == ReceiveState.rawByte) {
            // Raw bytes are delivered one at a time as command 500 with length 1.
            message = new Message2(500, 0, 1, rxData, false);
            LOG.trace("Command " + command + " received. Galnezo Ack:  " + ack);
            listener.onPacket(message);
        } else if (recvResult == ReceiveState.crcErrorData 
        		|| recvResult == ReceiveState.crcErrorHeader) {
            LOG.warn("Receive error recvResult: " + recvResult 
            		+ " (" + retries + " / 3)");
            // CRC errors during command 59 cause neither a retry nor a close.
            if (59 != command) {
            	retries++;
            	// The retry count is shared with timeouts and reset when CommTask takes the next
            	// command.
            	if (retries < 3) {
            		// repeat request 
            		sendQueued(current);
            	} else {                    
            		// session repeated and failed again
            		awaitingReply = false;
            		// close(false) does nothing while CommStarter is still running.
            		listener.onClose();
            		close(false);
            	}
            } else {
            	// Nothing is repeated, so the next queued command may be sent.
            	awaitingReply = false;
            }
        } else if (recvResult == ReceiveState.disconnected) {
        	// Here the port is closed before the listener hears of it.
        	close(false);
            listener.onClose();
        }
        // notify again on next received bytes
        rxBuffer.setAutoNotify(true);
    }

    /**
     * Queue single link request with default payload length and time out.
     * @param linkCommand The request command
     */
    public boolean queueRequest(int linkCommand) {
		return queueCommand(linkCommand, 0, null,
				responseDelay(linkCommand), defaultTimeout, false);
    }

    /**
     * Queue single link request with default payload length and given time out.
     */
    public boolean queueRequestWithTimeout(int linkCommand, int timeOut) {
		return queueCommand(linkCommand, 0, null, timeOut, defaultTimeout, false);
    }

    /**
     * Queue single link request with link payload data and default time out.
     */
    public boolean queueRequestWithPayload(int linkCommand, int payloadLength, int[] payload) {
		return queueCommand(linkCommand, payloadLength, payload,
				responseDelay(linkCommand), defaultTimeout, false);
    }

    /**
     * Queue single link request with link payload data and given time out.
     */
    public boolean queueRequestFull(int linkCommand, int payloadLength, int[] payload, 
    		int timeOut) {
        return queueCommand(linkCommand, payloadLength, payload, timeOut, 
    			defaultTimeout, false);
    }
    
    /**
     * Return the maximum time for waiting of a response to a command.
     */
    private int responseDelay(int linkCommand) {
    	// Milliseconds; unlisted commands wait 3200 ms.
    	int timeOut;
		switch (linkCommand) {
			case 0x3f:
			case 0x54:
			case 0x31:
				timeOut = 11300;
				break;
			case 0x29:
				timeOut = 22500;
				break;
			case 0x33:
				timeOut = 309000;
				break;
			case 0x27:
				timeOut = 35000;
				break;
			default:
				timeOut = 3200;
		}
		return timeOut;
	}
    
    /**
     * Sends queued commands and watches response timeouts in a background thread.
     */
    class CommTask extends Thread {
    	
    	// willing to stop after the current sending
    	private boolean stopRequested;
    	
    	/**
    	 * Commands the task to stop operation.
    	 */
    	public void requestStop() {
    		stopRequested = true;
		}
    	
        @Override
        public void run() {
        	setName("Comm Task");
        	stopRequested = false;
            while (!stopRequested) {
                // A command is taken only when no reply is pending; retries restart at 0 for each
                // new command.
                QueuedCommand next = null;
                synchronized (queue) {
                	// send commands from queue
                    if (!awaitingReply && !queue.isEmpty()) {
                        // get next command
                        current = queue.poll();
                        retries = 0;
                        next = current;
                    }
                }
                // Sent outside the queue lock: a close that holds the device while it waits for
                // the read thread must not block that thread's queueing.
                sendQueued(next);
                // MAX_VALUE means no command awaits a reply.
                if (timeoutMillis < Integer.MAX_VALUE) {
                    long instant = lastSendTime;
                    if (System.currentTimeMillis() - instant > timeoutMillis) {
                        boolean exhausted = true;
                        // command timeout occurred
                        timeoutMillis = Integer.MAX_VALUE;
                        int uplinkCommand = current.command;
                        // Command 0x1e is never repeated: a timeout on it closes the connection at
                        // once.
                        if (uplinkCommand != 0x1e) {
                            // repeat the command
                            retries++;
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                            LOG.warn("Timeout receiving answer from link ("
                            		+ retries + " / 3). Command " + command
                            		+ " sent " + sdf.format(new Date(instant)));
                            // At most three sends in all, the first plus two repeats.
                            if (retries < 3) {
                                sendQueued(current);
                                exhausted = false;
                            }
                        }
                        if (exhausted) {
                        	// give up and close the connection
                            awaitingReply = false;
                            listener.onClose();
                            close(false);
                        }
                    } else if (wakeupActive) {
                        // device.open runs on every pass that did not time out.
                        device.open();
                    }
                } else if (wakeupActive) {
                    device.open();
                }
                synchronized (this) {
		        	try {
						// The pause between passes is 400 ms normally and 50 ms with fast polling.
						wait(defaultTimeout);			
					} catch (InterruptedException e) {
					}
		        }
            }
        }
    };
    
    /**
     * Open port and report the result to the listener.
     */
    class CommStarter extends Thread {
        @Override
        public void run() {
        	setName("Comm Start");
            device.isConnected();
        	// The result decides between onRequest with a close and onOpen.
        	LinkResult result = device.receive(portName, rxBuffer);
        	if (result != LinkResult.OK) {
        	    // connection failed
                LOG.warn("Connection failed!");
            	listener.onRequest(result);
            	// Emergency close is required here, because close(false) returns while this thread
            	// is alive.
            	close(true);
            } else {
        	    LOG.info("Com port opened");
            	listener.onOpen();
            }
        }
    }
}
