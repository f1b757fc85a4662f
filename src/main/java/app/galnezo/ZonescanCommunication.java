/*
 * Drives a galnezo link: it turns calls into byte payloads queued on the GalnezoHandler in comm,
 * receives replies through the ProtocolListener callbacks and reports results to listeners through
 * the LinkEventDispatcher. onPacket is the entry for replies; while busy it offers them to the
 * firmware update handlers first, otherwise it routes by command number, and replies to request 64
 * by lastCommand, because sendCommand wraps device commands in request 64. Logger synchronization
 * is a state machine in syncStep that runSyncStep advances once per completed reply, falling
 * through steps that need no request. Startup is a chain: onOpen may send request 1, its reply
 * triggers 54, that reply leads to 45, and the 45 reply starts a readout whose reply 21 ends
 * calibrating so a later 45 reply reports READY. Connection tests, monitoring, sound transmit and
 * wakeup progress keep their own flags and counters in shared fields read by onPacket and the two
 * Timer tasks.
 */
package app.galnezo;

import app.device.AlphaModel;
import app.audio.adpcm.ImaAdpcmPredictor;
import device.link.BufferWriter;
import device.link.Device;
import device.link.LinkResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives link events through onOpen, onClose, onRequest and onPacket once connectTo has passed
 * this object to comm.connect.
 */
public class ZonescanCommunication implements
        ProtocolListener {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(
            ZonescanCommunication.class);
    /**
     * A failed status or histogram read during sync is re-sent while the incremented retryCount
     * stays below this; with retryCount starting at 0, the third failure gives up and moves to
     * LOGGERLOCK.
     */
    private static final int REPEAT_COUNT = 3;
    /**
     * Data bytes per block in sendUpdateBlock and sendAlphaBlock; each frame has four header
     * values ahead of them, so frames are 68 values long, and a CRC mismatch on reply 55 rewinds
     * writePosition by this amount.
     */
    private static final int FIRMWARE_BLOCK_SIZE = 64;
    /**
     * Direct request numbers; their replies come back with the same command number and are routed
     * in onPacket. CMD_SET_WAKEUP is decimal 62 and shares a case with the fixed wakeup request
     * 39.
     */
    private static final int CMD_SET_TIME = 0x10;
    private static final int CMD_GET_LOGGER_STATUS = 0x14;
    private static final int CMD_START_READOUT = 0x15;
    private static final int CMD_SET_LOGGER_FLAGS = 0x08;
    private static final int CMD_READ_CORR_SIGNAL = 0x29;
    private static final int CMD_GET_AMP_DIST = 0x31;
    private static final int CMD_READ_HISTOGRAM = 0x33;
    private static final int CMD_GET_SPI_DATA = 0x51;
    private static final int CMD_QUEUE_READ_SPI = 0x52;
    private static final int CMD_SET_WAKEUP = 62;
    /**
     * While true, onPacket offers each reply to handleTransferReply before its normal routing;
     * startUpdate sets it and completion or an error clears it.
     */
    private boolean busy;
    /**
     * CRC16 of the last full frame sent by sendUpdateBlock or sendAlphaBlock, header included;
     * reply 55 returns a CRC that is compared against it.
     */
    private int lastCrc;
    private int deviceAddress;
    /**
     * Offset added to writePosition for request 44: 40960 when the image is at most 24576 bytes,
     * else 24576, chosen in startUpdate.
     */
    private int chunkSize;
    private TransferState transferState;
    private TargetType targetType;
    /**
     * CRC of the image in cacheData, compared with the cache CRC returned by replies 23 and 26.
     */
    private int expectedCrc;
    private MemoryDump cacheData;
    private int dataSize;
    /**
     * Byte offset into cacheData of the next block to send; handlers rewind it on a CRC mismatch
     * or when a device reports fewer bytes written.
     */
    private int writePosition;
    /**
     * Last position sent with request 44; transferToGalnezo writes data only once it equals
     * writePosition + chunkSize.
     */
    private int sentPosition;
    /**
     * Set when request 25 fails and the logger is searched again; afterwards status replies report
     * the new version and the version reply goes straight to releasing the logger.
     */
    private boolean resuming;
    /**
     * Current step of runSyncStep; onPacket also forces it to LOGGERLOCK on failed replies and
     * checks for SETCOMMLINKTIME on reply 2.
     */
    private SyncStep syncStep;
    /**
     * Seconds of the running wakeup, used as the percentage base by WakeupProgressTask; zero makes
     * the task cancel itself on its next tick.
     */
    private int wakeupTotal;
    private int wakeupTicks;
    private Timer timer;
    /**
     * Seconds counted by CountdownTask since startWakeupTimerTask; countdownSeconds is the length
     * computed in sendWakeupSchedule.
     */
    private int countdownElapsed;
    private int countdownSeconds;
    /**
     * Chosen by connectTo; when true onOpen sends request 1, whose reply starts the calibration
     * chain, otherwise onOpen only turns on fast polling.
     */
    private boolean mustUpdate;
    private int loggerId;
    private int deviceId;
    private TransmitState transmitState;
    /**
     * Device addressed by transmit and pending-command requests; set by startTransmit, and by
     * connectDevice only when a pending command is given.
     */
    private int targetId;
    /**
     * Last level index reported; set to -1 on the switch to level reading so the first reply is
     * always reported.
     */
    private int lastLevel;
    /**
     * Logger ids still to synchronize, taken from syncParams at STARTSYNC; in search-all mode,
     * successfully handled ids are removed.
     */
    private ArrayList<Integer> syncList;
    /**
     * Position in syncList when loggers are walked one by one; advanced after each LOGGERLOCK.
     */
    private int loggerIndex;
    /**
     * True between startSync and the runSyncStep call that returns false; onPacket drives sync
     * steps only while it is set.
     */
    private boolean syncActive;
    /**
     * When set, runSyncStep ends the run at the next step it reaches, sending request 6 first in
     * search-all mode.
     */
    private boolean syncFinishing;
    /**
     * Set by startSync while a finishing run is still active; when that run ends, runSyncStep
     * starts pendingSync.
     */
    private boolean restartPending;
    /**
     * Counts failures in two places: logger searches during firmware updates, capped at six tries,
     * and status or histogram reads during sync, capped by REPEAT_COUNT.
     */
    private int retryCount;
    /**
     * While set, wrapped replies are handled by the connection test in onSyncCommand and status
     * replies go to handleStatus.
     */
    private boolean testing;
    /**
     * While set and no sync runs, every status reply queues another search of deviceId, so the
     * status is polled continuously.
     */
    private boolean connectTest;
    private LoggerInfo loggerInfo;
    private LogItemList logItems;
    /**
     * Command byte of the last wrapped request from sendCommand; wrapped replies arrive as command
     * 64 and are routed by this value.
     */
    private int lastCommand;
    /**
     * Index of the last amplitude distribution requested; index 0 arrives inside the histogram
     * reply itself.
     */
    private int ampIndex;
    private ConnectionTest status;
    /**
     * Block index into corrSignal, reset to -1 at GETCORRSETTINGS and incremented before each
     * block request.
     */
    private int corrIndex;
    private CorrSettings syncParams;
    private String linkName = null;
    /**
     * Command byte last sent through sendWakeupPayload; onCounterReply decodes counters only when
     * it was 13.
     */
    private int lastCounterCmd;
    /**
     * Set by each sendCommand call; onSyncCommand reports a wrapped reply as unhandled unless this
     * is true.
     */
    private boolean expectingReply;
    private SyncEvent.SyncOutcome syncResult;
    /**
     * One record per logger day, newest first, built by parseLoggerData; null when histograms are
     * not read.
     */
    private DailyRecord histograms[];
    /**
     * Set by a non-zero remote logger state; it lowers the delay per version unit in
     * sendWakeupSchedule from 11000 to 1200.
     */
    private boolean remoteLogging;
    /**
     * Header and sample blocks of the correlation signal; created from reply 40 or 0x51 and filled
     * by replies 0x29 or 0x52.
     */
    private DataHeader corrSignal;
    /**
     * Whether the current logger belongs to syncList; only such loggers are reported at
     * LOGGERLOCK.
     */
    private boolean loggerInSyncList;
    /**
     * When set at SETRADIOPARAMS, the logger gets its time or correlation set; it starts from
     * isSetTime and is forced on by a clock drift above 60 seconds.
     */
    private boolean syncRestart;
    private int testId;
    /**
     * Mode of the last satellite request, read by notifyDeviceState to choose the report for reply
     * 70.
     */
    private int switchMode;
    private LinkEventDispatcher listener = new LinkEventDispatcher();
    /**
     * Settings of the device read or written by the wrapped request chains; while null both chains
     * stop at once.
     */
    private CommSettings alphaDevice;
    /**
     * Action run by finishPendingCommand after the reply to wrapped command 1; reset to NONE once
     * handled.
     */
    PendingCommand pendingCommand;
    private Calibration calibration;
    /**
     * Connection state last reported; compared before reporting so READY and INITIALIZING go out
     * only on change.
     */
    private ConnState connState = ConnState.DISCONNECTED;
    private CorrSettings pendingSync;
    /**
     * Set by connectTo and by reply 1; while set, replies 54 and 21 feed calibration instead of
     * listeners, and reply 21 clears it.
     */
    private boolean calibrating;
    /**
     * Shared timer for WakeupProgressTask instances, created here, while timer for CountdownTask
     * is created on first use.
     */
    private Timer wakeupTimer;

    public GalnezoHandler comm;
    /**
     * status, syncList and loggerInfo stay null until a connection test, a sync or a status reply
     * sets them.
     */
    public ZonescanCommunication(Device device) {

        calibration = new Calibration();

        comm = new GalnezoHandler(device);
        wakeupTimer = new Timer();
        log.info("ZonescanCommunication");

    }

    /**
     * Handles a status reply during a connection test: status 8 repeats the search of the master
     * device, any other result is recorded in status and the wakeup schedule goes to the tested
     * logger.
     */
    private void handleStatus(Message2 resp) {
        if (resp.status == 8) {
            sendSearch(deviceId);
            return;
        }
        status.skipResponse(resp);
        sendWakeupSchedule();
    }

    /**
     * Wrapped command 24 (0x18) with option 0x24; its reply returns with lastCommand 24, so in
     * test mode onSyncCommand passes it to onRemoteLoggerState. Timeout 333 gives a galnezo wait
     * of 10656 ms.
     */
    private void requestReset() {
        sendCommand(deviceId, 0x18, 0, 0x24, null, 333, true);
    }

    /**
     * Starts a new signal from the header reply, dropping any signal of a previous logger.
     */
    private void onDataBlock(Message2 resp) {
        corrSignal = new DataHeader();
        corrSignal.parseHeader(resp);
    }

    /**
     * Example: version 2 without remote logging gives 22000, so countdownSeconds is 23 and the
     * sent timeout is 22000 / 33 = 666, which sendCommand turns into a galnezo wait of 21312 ms.
     */
    private void sendWakeupSchedule() {

        int delay = (remoteLogging ? 1200 : 11000) * status.getVersion();
        // Whole seconds with one second extra, e.g. 22000 gives 23.
        countdownSeconds = (delay + 1000) / 1000;
        // Tested logger id in bytes 0-3, the scaled delay in bytes 4-5 and the test mode in byte
        // 6; the reply with lastCommand 23 starts the countdown.
        int payload[] = newPayload(testId, 7);
        delay /= 33;
        writeInt16(payload, 4, delay);
        payload[6] = status.getMode();
        sendCommand(deviceId, 23, 0x7, 0, payload, delay, true);
    }

    private void forwardData(Message2 resp) {
        // Copies one sample block into the signal whose header was parsed earlier, at block
        // corrIndex.
        corrSignal.readBlock(resp, corrIndex);
    }

    /**
     * Sends the host clock as request 2: day in byte 0, month 1-12 in byte 1, year in bytes 2-3,
     * minutes of the day in bytes 4-5 and seconds in byte 6.
     */
    private void sendClockSync() {
        int[] payload = new int[7];
        Calendar now = new GregorianCalendar();
        payload[0] = now.get(Calendar.DATE);
        payload[1] = now.get(Calendar.MONTH) + 1;
        writeInt16(payload, 2, now.get(Calendar.YEAR));
        // Minutes since midnight fit in 16 bits, e.g. 14:30 gives 870.
        writeInt16(payload, 4, 60 * now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE));
        payload[6] = now.get(Calendar.SECOND);

        comm.queueWithResponseTimeout(2, payload.length, payload, true);
    }

    /**
     * Reply 50 to sendSearchEnd: bytes 0-3 hold the found logger id, 0 for none. The id is stored
     * even when unlisted, so SEARCHLOGGER can lock that logger; only listed loggers have their
     * data parsed.
     */
    private void onCorrelationReply(Message2 resp) {
        loggerId = resp.readInt32(0);
        if (loggerId != 0 && isInSyncList(loggerId)) {
            parseLoggerData(resp);
        }
    }

    /**
     * Runs the action left by connectDevice after wrapped command 1 succeeds. Only
     * READ_MODEMINITRESULT has one, wrapped command 0x23 to targetId; false makes onSyncCommand
     * report the reply as an AlphaState instead.
     */
    private boolean finishPendingCommand() {
        boolean success = true;
        switch (pendingCommand) {
            case READ_MODEMINITRESULT:
                sendCommand(targetId, 0x23, 0, 0x20, null, 200, true);
                break;
            default:
                success = false;
        }
        // Cleared in both branches so the action runs once.
        pendingCommand = PendingCommand.NONE;
        return success;
    }

    /**
     * Fills the DailyRecord whose date matches the one in the reply. Replies 50 and 0x33 carry the
     * date at offset 230 after the logger data, reply 0x31 at offset 0; other commands and dates
     * not in data are ignored.
     */
    private void dispatchHistogram(Message2 resp, DailyRecord[] data) {
        int dataOffset;

        if (resp.command == 50 || resp.command == CMD_READ_HISTOGRAM) {
            dataOffset = 230;
        } else if (resp.command == CMD_GET_AMP_DIST) {
            dataOffset = 0;
        } else {
            return;
        }
        // correlate measurement to measurement date
        int day = resp.readUInt8(dataOffset + 0);
        int month = resp.readUInt8(dataOffset + 1);
        int year = resp.readUInt16(dataOffset + 2);
        DailyRecord histo = null;
        // Linear search; the first record with the date wins.
        for (DailyRecord item : data) {
            if (item.matchesDate(year, month, day)) {
                histo = item;
                break;
            }
        }
        if (histo == null) {
            return;
        }
        histo.readValues(resp, dataOffset);
    }

    /**
     * Keeps a polling loop: each successful level reply queues the next read, until the transmit
     * state leaves TRANSMITTING_LEVEL or a reply fails.
     */
    private void onLevelReply(Message2 resp) {
        if (transmitState == TransmitState.TRANSMITTING_LEVEL && resp.status == 0) {
            // The level is the square root of the 32-bit value divided by 1024, e.g. 1048576 gives
            // 32; it is reported only when the index in bytes 4-5 changes.
            int index = resp.readUInt16(4);
            if (index != lastLevel) {
                lastLevel = index;
                listener.onLevel(this,
                        (int) Math.sqrt(resp.readUInt32(0) / 1024.0), index);
            }
            sendReadLevel(deviceId);
        }
    }

    /**
     * Collects log items block by block: bytes 0-1 hold the block length plus two, bytes 2-3 the
     * block number. A block with data is appended and the next one is requested by that number; a
     * length field of 2 or less ends the transfer and hands the list to listeners. Example: 34
     * copies 32 bytes from offsets 4 to 35.
     */
    private void onSoundReply(Message2 resp) {
        if (resp.length < 4) {
            return;
        }
        int blockCount = resp.readUInt16(0);
        int blockLength = 0;
        if (blockCount >= 2) {
            blockLength = blockCount - 2;
        }

        int blockNumber = resp.readInt16(2);
        if (blockLength > 0) {
            logItems.addBytes(resp.copyRange(4, blockLength + 4));
            sendTransmitTime(blockNumber);
        } else {
            listener.onLogItems(this, logItems);
        }
    }

    /**
     * Reply 21 to a readout. The first successful one while calibrating fills calibration and ends
     * calibrating; later ones go to listeners raw. Failed replies are dropped.
     */
    private void onCalibrationReply(Message2 resp) {
        if (resp.status != 0) return;
        if (resp.status == 0 && calibrating) {
            calibrating = false;
            calibration.parse(resp);
            log.info("Calibration: " + calibration.getDescription());
        } else {
            listener.onCalibrationData(this, resp.getData());
        }
    }

    /**
     * Builds loggerInfo and, when histograms are wanted and days exist, one DailyRecord per day.
     * Days run backwards from the date at offset 36, six bytes each from offset 40, so day 2 uses
     * offsets 52 to 57.
     */
    private void parseLoggerData(Message2 resp) {
        loggerInfo = new LoggerInfo(resp);
        if (syncParams.readHistograms && loggerInfo.dayCount > 0) {
            histograms = new DailyRecord[loggerInfo.dayCount];
            Date time = resp.readDate(36);
            Calendar cal = new GregorianCalendar();
            cal.setTime(time);
            // This local shadows the calibration field inside the method.
            int calibration = resp.readUInt16(20);
            int zero = resp.readUInt16(22);
            int gain = resp.readUInt8(24);
            int methodeDiff = resp.readUInt8(25);
            for (int i = 0; i < loggerInfo.dayCount; i++) {
                // Byte 1 of each day is halved, byte 2 goes through toVoltage and bytes 3 and 4
                // through toTemperature; the values from offsets 20-25 are shared by all days.
                histograms[i] = new DailyRecord(cal.get(Calendar.YEAR),
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
                        calibration, zero, gain, methodeDiff,
                        resp.readUInt8(40 + i * 6),
                        resp.readUInt8(41 + i * 6) / 2.0,
                        toVoltage(resp.readUInt8(42 + i * 6)),
                        toTemperature(resp.readUInt8(43 + i * 6)),
                        toTemperature(resp.readUInt8(44 + i * 6)),
                        resp.readUInt8(45 + i * 6));
                // Steps one day back; Calendar handles month and year changes.
                cal.add(Calendar.DAY_OF_MONTH, -1);
            }
            // The first amplitude distribution rides in the same reply, so it is filled now and
            // GETAMPDIST starts its requests at index 1.
            if (loggerInfo.ampDistCount > 0) {
                dispatchHistogram(resp, histograms);
            }
        } else {
            histograms = null;
        }
    }

    /**
     * Reply 53 to sendWakeupPayload. Only command 13, sent at the sync step reading counters, is
     * decoded: two 32-bit counters at offsets 0 and 4, two 16-bit values at 8 and 10.
     */
    private void onCounterReply(Message2 resp) {

        if (resp.status != 0) {
            return;
        }

        if (lastCounterCmd == 13) {
            listener.onCounters(this,
                    loggerId,
                    resp.readUInt32(0), resp.readUInt32(4), resp.readUInt16(8), resp.readUInt16(10));
            log.info("Counters RXSearch: " + resp.readUInt32(0) + " RXCount: " + resp.readUInt32(4)
                    + " corr: " + resp.readUInt16(8) + " listen: " + resp.readUInt16(10));
        }
    }

    /**
     * Wrapped command 71 to targetId with the number in two little-endian bytes; -1 from
     * startTransmit becomes 0xff, 0xff. onSoundReply sends each following number.
     */
    private boolean sendTransmitTime(int number) {
        int[] payload = new int[2];
        payload[0] = number & 0xff;
        payload[1] = (number >> 8) & 0xff;
        return sendCommand(targetId, 71, payload.length, 0x44, payload, 200, true);

    }

    /**
     * Handles the reply to requestReset in test mode: publishes the result, waits two seconds,
     * then sends the next wakeup schedule, so the test repeats until testing is cleared.
     */
    private void onRemoteLoggerState(Message2 resp) {
        int state = (int) resp.readUInt32(0);
        log.info("remoteLoggerState: " + state);
        // A zero state clears remoteLogging only after the schedule is sent, so that schedule
        // still uses the previous value.
        if (state != 0) {
            remoteLogging = true;
        }
        status.parseResponse(resp);
        status.setState(ConnectionTest.TestState.RESULT);
        listener.onConnectionTest(this, status);

        try {
            // Blocks the thread delivering this reply for two seconds; an interrupt just ends the
            // wait early.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
        }
        sendWakeupSchedule();
        if (state == 0) {
            remoteLogging = false;
        }

    }

    /**
     * Drives logger and galnezo firmware updates while busy. The logger sequence runs as follows:
     */
    private boolean handleTransferReply(Message2 resp) {
        // Logger update order: 23 checks the galnezo cache CRC; a mismatch erases with 27 and
        // rewrites through 44 and 43 before 23 again; a match searches the logger with 0x14, whose
        // reply starts readout 0x15, answered by 21. A different version sends 24 in raw mode,
        // then 26 checks the logger cache and 25 updates; a failed 25 resumes with a new search,
        // and the next 21 releases the logger with flags request 8, whose reply completes.
        boolean success = true;
        // try to handle errors generical and by re-try
        if (resp.command == 64) {
            handleUpdateReply(resp);
            return true;
        }
        // A failed status reply is retried: retryCount 1 to 5 each search again and report
        // retryCount * 100 / 6, e.g. 3 gives 50; the sixth failure ends with ERROR. Failures of
        // other commands end the update.
        if (resp.status != 0) {
            switch (resp.command) {
                case CMD_GET_LOGGER_STATUS:
                    retryCount++;
                    if (retryCount < 6) {
                        sendSearch(deviceAddress);
                        listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState),
                                retryCount * 100 / 6);

                    } else {
                        busy = false;
                        listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, TransferState.ERROR), -1);
                    }
                    break;
                case 25:
                    // continue with request
                    resuming = true;
                    retryCount = 0;
                    transferState = TransferState.SEARCH_LOGGER_AFTER_UPDATE;
                    sendSearch(deviceAddress);
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                    break;
                default:
                    busy = false;
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, TransferState.ERROR), -1);
            }
            return true;
        }
        switch (resp.command) {
            // The flags reply ends the update; progress 100 is reported only after a resumed
            // update.
            case 8:
                busy = false;
                listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, TransferState.COMPLETED),
                        resuming ? 100 : -1);
                break;
            // Reply 500 carries a progress percent in byte 0.
            case 500:
                listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState),
                        resp.readUInt8(0));
                break;
            // The logger status carries its version in the channelCount and unit fields; it is
            // reported as current before the update and as new after resuming. Readout flags 61440
            // then lead to the version reply 21.
            case CMD_GET_LOGGER_STATUS: {
                LoggerInfo info = new LoggerInfo(resp);
                FirmwareUpdateStatus status = new FirmwareUpdateStatus(deviceAddress, transferState);
                if (resuming) {
                    status.setNewMajorVersion(info.channelCount);
                    status.setNewMinorVersion(info.unit);
                } else {
                    status.setCurrentMajorVersion(info.channelCount);
                    status.setCurrentMinorVersion(info.unit);
                }
                listener.onUpdateProgress(this, status, -1);
                startReadout(deviceAddress, 61440);
                break;
            }
            // Version bytes 1 and 2 and the build in bytes 3-4 are compared with the image; equal
            // values, or a resumed run, skip the upload and release the logger with flags 2.
            case 21: {
                int major = resp.readUInt8(1);
                int minor = resp.readUInt8(2);
                int build = resp.readUInt16(3);
                listener.onVersion(this, deviceAddress, -1, -1, major, minor, build);
                if (resuming) {
                    sendLoggerFlags(deviceAddress, 2, false, false, false);
                } else if (cacheData.getVersionMajor() == major && cacheData.getVersionMinor() == minor
                        && cacheData.getSerialNo() == build) {
                    sendLoggerFlags(deviceAddress, 2, false, false, false);
                } else {
                    log.info("Updating logger");
                    // Request 24 gets an 11 s timeout and raw mode is turned on right after
                    // queueing; reply 24 turns it off.
                    comm.queueWithTimeout(24, 4, buildIdPayload(deviceAddress), 11000, true);
                    comm.setRawMode(true);
                    transferState = TransferState.TRANSFER_TO_LOGGER;
                }
                break;
            }
            case 23:
                // A matching cache CRC skips the upload. Loggers go on to the search, and the
                // galnezo updates itself through request 30 carrying the CRC.
                if (expectedCrc == resp.readUInt16(0)) {
                    if (targetType == TargetType.LOGGER) {
                        transferState = TransferState.SEARCH_LOGGER;
                        retryCount = 0;
                        sendSearch(deviceAddress);
                        listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                    } else if (targetType == TargetType.GALNEZO) {
                        transferState = TransferState.UPDATE_GALNEZO;
                        int payload[] = new int[2];
                        writeInt16(payload, 0, expectedCrc);
                        comm.queueRequestFull(30, payload.length, payload, 1000);
                        listener.onUpdateProgress(this, new FirmwareUpdateStatus(-1, transferState), -1);
                    }
                } else {
                    // On a mismatch the cache is erased first; reply 27 then starts the upload
                    // from position 0.
                    comm.queueRequest(27);
                    transferState = TransferState.ERASE_GALNEZO_CACHE;
                }
                break;
            case 24:
                comm.setRawMode(false);
                comm.queueRequestFull(26, 4, buildIdPayload(deviceAddress), 5000);
                transferState = TransferState.GET_LOGGER_CACHE_CRC;
                listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                break;
            // The logger cache CRC must equal the image CRC before request 25 carries that CRC in
            // bytes 4-5 with a 10 s timeout; otherwise the update fails.
            case 26:
                if (resp.readUInt16(0) == expectedCrc) {
                    int[] payload = newPayload(deviceAddress, 6);
                    writeInt16(payload, 4, expectedCrc);
                    comm.queueRequestFull(25, 6, payload, 10000);
                    transferState = TransferState.UPDATE_LOGGER;
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                } else {
                    busy = false;
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, TransferState.ERROR), -1);
                }
                break;
            // Erase done: both positions reset, so the first transferToGalnezo call sends request
            // 44 for the first non-erased block.
            case 27:
                transferState = TransferState.TRANSFER_TO_GALNEZO;
                writePosition = 0;
                sentPosition = 0;
                comm.setFastPolling(true);
                transferToGalnezo();
                break;
            // Reply 43 acknowledges 32 written bytes; advancing both positions together keeps
            // sentPosition equal to writePosition + chunkSize, so the next block goes out without
            // another 44.
            case 43:
                writePosition += 32;
                sentPosition += 32;
                transferToGalnezo();
                break;
            // Reply 44 acknowledges the position; the next call finds it matching and sends data.
            case 44:
                transferToGalnezo();
                break;
            // Unknown commands return false so onPacket routes them normally.
            default:
                success = false;
                break;
        }
        return success;
    }

    /**
     * Shows the test countdown: publishes WAITING with the full delay, then CountdownTask ticks
     * once per second, starting after one second. The timer is created once and reused.
     */
    private void startWakeupTimerTask() {
        if (timer == null) {
            timer = new Timer();
        }
        countdownElapsed = 0;
        status.setDelay(countdownSeconds);
        status.setState(ConnectionTest.TestState.WAITING);
        listener.onConnectionTest(this, status);
        timer.schedule(new CountdownTask(), 1000, 1000);
    }

    /**
     * Handles wrapped replies of an Alpha update, routed by lastCommand: 1 finds the device, 60 or
     * 50 prepares it, blocks go out with 61 or 55, then 62, or 52 and 53, finish. A failure after
     * 62 or 53 with status 8 still counts as completed; any other failure ends with ERROR.
     */
    private void handleUpdateReply(Message2 resp) {

        if (resp.status != 0) {
            if ((lastCommand == 62
                    || lastCommand == 53) && resp.status == 8) {
                transferState = TransferState.COMPLETED;
                busy = false;
            } else {
                transferState = TransferState.ERROR;
                busy = false;
            }
            listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
            return;
        }
        switch (lastCommand) {
            case 1:
                // ALPHAV2 gets command 60 with two fixed bytes, ALPHA_GSM command 50; other types
                // send nothing further here.
                if (targetType == TargetType.ALPHAV2) {
                    int[] payload = {0xc4, 0xec};
                    sendCommand(deviceAddress, 60, 0x2, 0, payload, 200, true);
                } else if (targetType == TargetType.ALPHA_GSM) {
                    sendCommand(deviceAddress, 50, 0, 0, null, 200, true);
                }
                break;
            // Both preparation replies start a transfer at position 0 with fast polling; after 50
            // the blocks use command 55, after 60 command 61.
            case 50:
                dataSize = cacheData.getSize();
                writePosition = 0;
                transferState = TransferState.TRANSFER_TO_ALPHA;
                comm.setFastPolling(true);
                sendUpdateBlock();
                break;
            case 60:
                dataSize = cacheData.getSize();
                writePosition = 0;
                transferState = TransferState.TRANSFER_TO_ALPHA;
                comm.setFastPolling(true);
                sendAlphaBlock();
                break;
            case 52:
                // The device's cache CRC in bytes 0-1 must equal the image CRC before command 53
                // carries that CRC little-endian.
                if (resp.readUInt16(0) == cacheData.getCrc()) {
                    log.info("CrC Cache OK (" + resp.readUInt16(0) + "). Send Alpha Update Command");
                    transferState = TransferState.UPDATE_ALPHA;
                    int[] payload = {cacheData.getCrc() & 0xff, (cacheData.getCrc() >> 8) & 0xff};
                    sendCommand(deviceAddress, 53, payload.length, 0, payload, 200, true);
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                } else {
                    transferState = TransferState.ERROR;
                    busy = false;
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                }
                break;
            case 61:
                // The reply counts 4-byte words written; a device behind writePosition rewinds it,
                // e.g. 256 with 48 words gives 192 and resends from there. A device ahead does not
                // move it forward.
                int elapsed = resp.readInt32(0) * 4;
                if (writePosition != elapsed)
                    if (writePosition > elapsed)
                        writePosition = elapsed;
                // After the last block, fast polling ends and command 62 finishes the update.
                if (!sendAlphaBlock()) {
                    comm.setFastPolling(false);
                    transferState = TransferState.UPDATE_ALPHA;
                    sendCommand(deviceAddress, 62, 0, 2, null, 500, true);
                    listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                }
                break;
            case 53:
                transferState = TransferState.COMPLETED;
                busy = false;
                listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                break;
            case 62:
                transferState = TransferState.COMPLETED;
                busy = false;
                listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
                break;
            case 55:
                // A CRC that differs from the last frame rewinds one block so the same block is
                // sent again.
                if (resp.readUInt16(0) != lastCrc) {
                    writePosition -= FIRMWARE_BLOCK_SIZE;
                    log.warn("Update CrC wrong Updatepos: " + writePosition);
                }
                // When no block remains, command 52 asks for the cache CRC.
                if (!sendUpdateBlock()) {
                    comm.setFastPolling(false);
                    sendCommand(deviceAddress, 52, 0, 2, null, 200, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Uploads cacheData to the galnezo in 32-byte steps, skipping erased ranges. Each call does
     * one of three things: at the end it sends request 23 to check the CRC in handleTransferReply,
     * when sentPosition is stale it sends request 44, otherwise it writes the next 32 bytes with
     * request 43.
     */
    private void transferToGalnezo() {
        log.debug("UpdateTransferToGalnezo");
        // Erased 32-byte runs are skipped, so only written data is sent.
        while (writePosition < dataSize && cacheData.isErased(writePosition, 32)) {
            writePosition += 32;
        }
        if (writePosition == dataSize) {
            // done -  end sequence
            comm.setFastPolling(false);
            comm.queueRequest(23);
        } else if (sentPosition != writePosition + chunkSize) {
            // The position is writePosition plus chunkSize in two bytes, e.g. 0 + 40960 gives
            // 0x00, 0xa0.
            sentPosition = writePosition + chunkSize;
            int args[] = {sentPosition & 0xff, (sentPosition >> 8) & 0xff};
            comm.queueRequestWithPayload(44, args.length, args);
        } else {
            //read 32 bytes and write to galnezo, 2 seconds reply timeout
            int[] data = cacheData.getData(writePosition, 32);
            comm.queueWithTimeout(43, 32, data, 2000, true);
            // Progress counts the block being sent, e.g. position 96 of 960 bytes gives 13.
            listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState),
                    (writePosition + 32) * 100 / dataSize);
        }
    }

    /**
     * Sends the next 64-byte block with command 55, or returns false when none remain. Progress is
     * reported first and capped at 100. Erased blocks are skipped; the frame starts with the
     * address writePosition + 0x5c00 in four little-endian bytes, e.g. 128 gives 0x80, 0x5c, 0, 0.
     */
    private boolean sendUpdateBlock() {
        int pos = writePosition * 100 / dataSize;
        if (pos > 100) pos = 100;
        listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), pos);
        while (writePosition < dataSize && cacheData.isErased(writePosition, FIRMWARE_BLOCK_SIZE))
            writePosition += FIRMWARE_BLOCK_SIZE;
        if (writePosition >= dataSize)
            return false;
        int address = writePosition + 0x5c00;
        int data[] = new int[4 + FIRMWARE_BLOCK_SIZE];
        data[0] = address & 0xff;
        data[1] = (address >> 8) & 0xff;
        data[2] = (address >> 16) & 0xff;
        data[3] = (address >> 24) & 0xff;
        int[] bytes = cacheData.getData(writePosition, FIRMWARE_BLOCK_SIZE);
        System.arraycopy(bytes, 0, data, 4, FIRMWARE_BLOCK_SIZE);
        // CRC over the whole 68-value frame, matched against the reply to command 55.
        lastCrc = BufferWriter.crc16(data, 0, data.length);
        writePosition += FIRMWARE_BLOCK_SIZE;
        sendCommand(deviceAddress, 55, data.length, 2, data, 200, true);
        return true;
    }

    /**
     * Sends the next 64-byte block with command 61; unlike sendUpdateBlock it sends erased blocks
     * too. The frame is 0x43, then the word address writePosition / 4 in three bytes, e.g. 256
     * gives 64, 0, 0.
     */
    private boolean sendAlphaBlock() {
        int pos = writePosition * 100 / dataSize;
        if (pos > 100) pos = 100;
        listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), pos);
        if (writePosition >= dataSize)
            return false;
        int address = writePosition / 4;
        int data[] = new int[4 + FIRMWARE_BLOCK_SIZE];
        data[0] = 0x43;
        data[1] = address & 0xff;
        data[2] = (address >> 8) & 0xff;
        data[3] = (address >> 16) & 0xff;
        int[] bytes = cacheData.getData(writePosition, FIRMWARE_BLOCK_SIZE);
        System.arraycopy(bytes, 0, data, 4, FIRMWARE_BLOCK_SIZE);
        lastCrc = BufferWriter.crc16(data, 0, data.length);
        writePosition += FIRMWARE_BLOCK_SIZE;
        // Option 4 and timeout 400, a galnezo wait of 12800 ms.
        sendCommand(deviceAddress, 61, data.length, 4, data, 400, true);
        return true;
    }

    /**
     * Decodes sound reply 59. Failed replies are passed on as -status; status 8 keeps the transmit
     * state and is handled like a final block, any other failure turns transmit off.
     */
    private void onTransmitState(Message2 resp) {
        int value = 0;
        if (resp.status != 0) {
            if (resp.status != 8) {
                transmitState = TransmitState.OFF;
            }
            listener.onSound(this, -resp.status, 0, null);
            if (resp.status != 8) {
                return;
            }
        }
        if (resp.status == 0) {
            int item = resp.readUInt16(0);
            // The top nibble minus one is the value passed with the sound, e.g. 0x2123 gives 1 and
            // item 0x123; a top nibble of 0 gives Integer.MAX_VALUE, so only a top nibble of 1
            // gives 0, which triggers the state change below.
            value = ((item >> 12) & 0xf) - 1;
            if (value < 0) {
                value = Integer.MAX_VALUE;
            }
            item = item & 0xfff;
            // Predictor and step index from bytes 2-5 seed the IMA ADPCM decoder; each following
            // byte gives two samples, low nibble first, so length bytes give twice as many
            // samples.
            int predictor = resp.readInt16(2);
            int stepIndex = resp.readUInt16(4);
            int length = resp.length - 6;
            if (length < 1) {
                return;
            }
            int buffer[] = new int[length * 2];
            int nibbles = resp.readUInt8(6);
            ImaAdpcmPredictor decoder = new ImaAdpcmPredictor();

            // The first nibble goes through nextSample to load predictor and step index; later
            // nibbles continue from the decoder state.
            buffer[0] = decoder.nextSample(nibbles & 0xf, predictor, stepIndex);
            buffer[1] = decoder.decodeNibble((nibbles >> 4) & 0xf);
            for (int i = 1; i < length; i++) {
                nibbles = resp.readUInt8(i + 6);
                buffer[i * 2] = decoder.decodeNibble(nibbles & 0xf);
                buffer[i * 2 + 1] = decoder.decodeNibble((nibbles >> 4) & 0xf);
            }
            listener.onSound(this, item, value, buffer);
        }
        // A final block moves TRANSMITTING_SOUND to level polling; while waiting to stop, it turns
        // transmit off, so stopTransmit then sends request 84.
        if (value == 0) {
            switch (transmitState) {
                case TRANSMITTING_SOUND:
                    log.info("Start reading level");
                    transmitState = TransmitState.TRANSMITTING_LEVEL;
                    lastLevel = -1;
                    sendReadLevel(deviceId);
                    break;
                case WAITING_FOR_STOP_TRANSMITTING:
                    transmitState = TransmitState.OFF;
                    stopTransmit();
                    break;
                default:
                    break;
            }
            listener.onSoundFinished();
        }
    }

    /**
     * Routes wrapped replies outside updates. In test mode only replies to 23 and 24 matter;
     * otherwise a failure is reported as a remote error, the even settings commands continue the
     * write chain and the odd ones the read chain.
     */
    private void onSyncCommand(Message2 resp) {

        // replies during a connection test
        if (testing) {
            switch (lastCommand) {
                case 23:
                    startWakeupTimerTask();
                    break;
                case 24:
                    onRemoteLoggerState(resp);
                    break;
                default:
            }
            return;
        }

        boolean handled = true;
        if (expectingReply) {
            if (resp.status != 0) {
                listener.onRemoteError();
                return;
            }
            switch (lastCommand) {
                case 1:
                    // With no pending action, the reply is reported as AlphaState.
                    if (!finishPendingCommand())
                        listener.onAlphaState(this, new AlphaState(resp));
                    break;
                case 2:
                case 4:
                case 16:
                case 18:
                case 20:
                case 22:
                case 29:
                    // Each write reply sends the next command of sendAlphaRequestDetailed; reply
                    // 31 ends the chain with onSettingsWritten.
                    sendAlphaRequestDetailed(lastCommand);
                    break;
                case 3:
                case 15:
                case 17:
                case 19:
                case 21:
                case 28:
                case 30:
                    // Each read reply is parsed and the next read queued; reply 30 ends the chain
                    // with onAlphaSettings.
                    onAlphaReply(resp);
                    break;
                case 9:
                    listener.onMeasureStarted(this);
                    break;
                case 36:
                    listener.onAddressSet(this);
                    break;
                case 70:
                    notifyDeviceState(resp);
                    break;
                case 71:
                    onSoundReply(resp);
                    break;
                case 31:
                    listener.onSettingsWritten(this);
                    break;
                default:
                    handled = false; // handle below
            }
        } else {
            handled = false;
        }
        if (!handled) {
            listener.onUnhandledReply(this, lastCommand, resp.getData(), resp.status);
        }
    }

    /**
     * Uses the mode of the last satellite request: off and switching-on report a fixed state, the
     * status request decodes the reply, other modes report nothing.
     */
    private void notifyDeviceState(Message2 resp) {
        switch (switchMode) {
            case 2:
                listener.onSatelliteStatus(this, new SatelliteStatus(SatelliteStatus.PowerState.OFF));
                break;
            case 3:
                listener.onSatelliteStatus(this, new SatelliteStatus(resp));
                break;
            case 6:
                listener.onSatelliteStatus(this, new SatelliteStatus(SatelliteStatus.PowerState.SWITCHING_ON));
                break;
        }
    }

    /**
     * Listeners get the settings once sendAlphaRequest returns false, which happens after command
     * 30 or when queueing fails.
     */
    private void onAlphaReply(Message2 resp) {
        alphaDevice.parseResponse(lastCommand, resp);
        if (!sendAlphaRequest(lastCommand)) {
            listener.onAlphaSettings(this, alphaDevice);
        }
    }

    private void onHistogramReply(Message2 resp) {
        dispatchHistogram(resp, histograms);
    }

    /**
     * Handles reply 45: parses calibration, starts readout 1 once calibration is complete while
     * calibrating, sets the galnezo clock when it is over 60 s off or flagged wrong, and while
     * transmit is off queues 45 again, so 45 replies poll continuously. The state goes to READY
     * after calibrating ends with complete data, and to INITIALIZING while data is incomplete.
     */
    private void onVersionReply(Message2 resp) {
        if (resp.status != 0) return;
        calibration.parse(resp);
        if (calibrating && calibration.isComplete()) {
            // Readout flags are 6144 for calibration type 1, else 4096; reply 21 then ends
            // calibrating.
            int state = calibration.getType() == 1 ? 6144 : 4096;
            startReadout(1, state);
        }
        long diff = Math.abs(new Date().getTime() - calibration.getTime().getTime());
        log.debug("TimeDiff " + diff + " TimeOK: " + calibration.isTimeOk());
        if (transmitState == TransmitState.OFF) {
            if (diff > 60 * 1000 || !calibration.isTimeOk())
                sendClockSync();
            sendStopLogger();
        }
        listener.onCalibration(this, calibration);
        if (!calibrating /* calibration session */
                && calibration.isComplete() /* complete calibration*/
                && connState != ConnState.READY) {
            connState = ConnState.READY;
            listener.onConnectionState(this, connState, linkName);
        }
        if (!calibration.isComplete() /* incomplete calibration*/
                && connState != ConnState.INITIALIZING) {
            connState = ConnState.INITIALIZING;
            listener.onConnectionState(this, connState, linkName);
        }
    }

    /**
     * Read chain: 0 sends 3, then 15, 17, 19, 21, 28 and 30, each chosen from the previous
     * command. Options vary per step and the first uses timeout 360 instead of 200. Returns false
     * after 30, for other commands, without a device, or when queueing fails.
     */
    private boolean sendAlphaRequest(int cmd) {
        int request;
        int option = 64;
        int timeout = 200;

        if (alphaDevice == null)
            return false;

        switch (cmd) {
            case 0:
                option = 84;
                request = 3;
                timeout = 360;
                break;
            case 3:
                option = 82;
                request = 15;
                break;
            case 15:
                request = 17;
                break;
            case 17:
                option = 108;
                request = 19;
                break;
            case 19:
                request = 21;
                break;
            case 21:
                option = 108;
                request = 28;
                break;
            case 28:
                option = 60;
                request = 30;
                break;
            default:
                return false;
        }
        return sendCommand(alphaDevice.getLoggerNumber(), request, 0, option, null, timeout, true);
    }

    /**
     * Stores the flag from reply 54 and continues calibration with request 45.
     */
    private void setTimeOffset(int offset) {
        calibration.setFlag(offset);
        sendStopLogger();
    }

    /**
     * Write chain: 0 sends 2, then 4, 16, 18, 20, 22, 29 and 31, each with data from buildPacket;
     * a null packet stops the chain without a report.
     */
    private boolean sendAlphaRequestDetailed(int cmd) {
        int request;
        int timeout = 200;

        if (alphaDevice == null)
            return false;

        switch (cmd) {
            case 0:
                request = 0x02;
                timeout = 360;
                break;
            case 2:
                request = 0x04;
                break;
            case 4:
                request = 0x10;
                break;
            case 16:
                request = 0x12;
                break;
            case 18:
                request = 0x14;
                break;
            case 20:
                request = 0x16;
                break;
            case 22:
                request = 0x1d;
                break;
            case 29:
                request = 0x1f;
                break;
            default:
                return false;
        }

        int[] data = alphaDevice.buildPacket(request);
        if (data == null) {
            return false;
        }

        return sendCommand(alphaDevice.getLoggerNumber(), request, data.length, 0, data, timeout, true);
    }

    /**
     * True when the four correlation settings equal the logger's values; otherwise request 52
     * writes them before SETLOGGERPARAMS.
     */
    boolean settingsMatch(CorrSettings src, LoggerInfo dst) {
        return src.corrThreshold == dst.type && src.corrMethod == dst.channel
                && src.corrFlags == dst.level && src.corrOption == dst.alarm;
    }

    /**
     * True when radio channel and power equal the logger's; with the default window a mismatch
     * sends request 38.
     */
    boolean radioMatch(CorrSettings src, LoggerInfo dst) {
        return src.radioChannel == dst.mode && src.radioPower == dst.version;
    }

    /**
     * Connects with mustUpdate set, so onOpen sends request 1 and starts the calibration chain.
     */
    public void connect(String deviceAddress) {
        connectTo(deviceAddress, true);
    }

    boolean isInSyncList(int id) {
        return syncList.contains(id);
    }

    /**
     * Test loop: search the master, schedule the tested logger's wakeup (23), count down, send 24,
     * publish the remote state, then schedule again. It runs until stopTimer, startMonitoring,
     * resumeConnection or startSync clears testing.
     */
    public void startConnectionTest(int deviceId, int loggerId, int mode) {
        this.deviceId = deviceId;
        testId = loggerId;
        testing = true;
        status = new ConnectionTest();
        status.setMode(mode);
        status.setState(ConnectionTest.TestState.SEARCHING_MASTER);
        listener.onConnectionTest(this, status);
        connectTest = false;
        remoteLogging = false;
        log.info("Connection Test " + loggerId + " via " + deviceId);
        sendSearch(this.deviceId);
    }

    /**
     * Polls deviceId by searching again on each status reply while no sync runs; clearTestFlag or
     * resumeConnection stops it.
     */
    public void startMonitoring(int deviceId) {
        this.deviceId = deviceId;
        testing = false;
        connectTest = true;
        sendSearch(deviceId);
    }

    /**
     * Advances synchronization until a request is queued (break with result true) or the run ends
     * (result false). Steps without work fall through to the next case, and continue restarts the
     * switch on the changed step. success tells LOGGERLOCK whether the last reply succeeded.
     */
    synchronized boolean runSyncStep(boolean success) {
        boolean result = true;
        loop:
        while (true) {
            // While finishing, any step but LOGGERLOCK ends at once; LOGGERLOCK still reports the
            // logger, then ends because result is false.
            if (syncFinishing) {
                if (syncStep == SyncStep.SEARCHLOGGER && syncParams.searchAll)
                    sendStopSync();
                if (syncStep != SyncStep.LOGGERLOCK) {
                    result = false;
                    break;
                }
                result = false;
            }
            switch (syncStep) {
                // Every run starts at the first logger of the list.
                case STARTSYNC:
                    log.info("STARTSYNC");
                    loggerIndex = 0;
                    syncList = syncParams.getLoggerIds();
                    loggerInSyncList = true;
                    // Without a clock set this falls through to the wakeup check. With one, the
                    // galnezo reply 2 resumes the run; onPacket counts reply 2 only in
                    // SETCOMMLINKTIME.
                    if (syncParams.isSetTime()) {
                        sendClockSync();
                        syncStep = SyncStep.SETCOMMLINKTIME;
                        break loop;
                    }
                case SETCOMMLINKTIME:
                    if (syncParams.wakeupSeconds > 0) {
                        syncStep = SyncStep.WAKEUP;
                        startWakeup(syncParams.wakeupSeconds);
                        listener.onSyncProgress(this, MeasurementStatus.WAKEUP, 0, 0, 0);
                        break loop;
                    }
                // Reached by fall-through or by the completed wakeup reply 39 or 62.
                case WAKEUP:
                    log.info("WAKEUP");
                    // no break here
                case STARTNEXTLOGGERSYNC:
                    // Per-logger data is cleared so a logger without histograms or signal is not
                    // reported with the previous one's.
                    histograms = null;
                    corrSignal = null;
                    syncRestart = syncParams.isSetTime();
                    log.info("STARTNEXTLOGGERSYNC");
                    if (syncFinishing) {
                        if (syncParams.searchAll)
                            sendStopSync();
                        listener.onSyncProgress(this, MeasurementStatus.SYNC_FINISHED, 0, 0, 0);

                    } else if (syncList.size() == 0) {
                        listener.onSyncProgress(this, MeasurementStatus.SYNC_FINISHED, 0, 0, 0);
                    } else {
                        syncResult = SyncEvent.SyncOutcome.NOT_FOUND;
                        // With searchAll, the galnezo looks for any reachable logger, which is
                        // then matched against the list; otherwise the list is walked by
                        // loggerIndex. Search mode is 2 when histograms are to be read, else 0.
                        if (syncParams.searchAll) {
                            syncStep = SyncStep.SEARCHLOGGER;
                            loggerId = 0;
                            comm.setFastPolling(false);
                            sendSearchMode(syncParams.readHistograms);
                            if (loggerInSyncList)
                                listener.onSyncProgress(this, MeasurementStatus.SEARCHREACHABLE, 0, 0, 0);
                            break loop;
                        } else {
                            if (loggerIndex < syncList.size()) {
                                loggerId = syncList.get(loggerIndex);
                                loggerInSyncList = true;
                                syncStep = SyncStep.GETLOGGERSTATE;
                                retryCount = 0;
                                if (syncParams.readHistograms) {
                                    sendReadHistogram(loggerId);
                                } else {
                                    sendSearch(loggerId);
                                }
                                listener.onSyncProgress(this, MeasurementStatus.SEARCHSPECIFIC, loggerId, 0, 0);
                                break loop;
                            } else {
                                listener.onSyncProgress(this, MeasurementStatus.SYNC_FINISHED, 0, 0, 0);
                            }
                        }
                    }
                    result = false;
                    break loop;
                // Entered after reply 5 with loggerId 0, which queues request 50; reply 50 sets
                // loggerId and re-enters here. A result of 0 asks again, an unlisted logger is
                // locked with lockMode and skipped, a listed one goes on to GETLOGGERSTATE.
                case SEARCHLOGGER:
                    if (loggerId == 0) {
                        if (syncFinishing) {
                            if (syncParams.searchAll)
                                sendStopSync();
                            listener.onSyncProgress(this, MeasurementStatus.SYNC_FINISHED, 0, 0, 0);
                            result = false;
                            break loop;
                        } else {
                            sendSearchEnd();
                            break loop;
                        }
                    } else {
                        loggerInSyncList = isInSyncList(loggerId);
                        log.info("Logger found: " + loggerId + " in sync list: " + loggerInSyncList);
                        if (!loggerInSyncList) {
                            syncStep = SyncStep.LOGGERLOCK;
                            sendLoggerFlags(loggerId, syncParams.lockMode, false, false, false);
                            break loop;
                        } else {
                            comm.setFastPolling(true);
                            syncStep = SyncStep.GETLOGGERSTATE;
                        }
                    }
                // loggerInfo comes from reply 0x14 or 0x33, or from reply 50 in search-all mode. A
                // clock drift over 60 s forces the time set later. The outcome is set to error
                // here and becomes success only when the flags reply 8 succeeds.
                case GETLOGGERSTATE:
                    log.info("GETLOGGERSTATE");
                    syncResult = SyncEvent.SyncOutcome.ERROR_WHILE_SYNCHRONIZING;
                    if (Math.abs(new Date().getTime() - loggerInfo.time.getTime()) / 1000 > 60) {
                        syncRestart = true;
                    }
                    int progress = -1;
                    if (histograms != null) {
                        // Progress here is the unit seconds of the newest day, or -1 without
                        // histograms.
                        progress = histograms[0].getUnitSeconds();
                    }
                    listener.onSyncProgress(this, MeasurementStatus.FOUND, loggerId, progress, 0);
                    syncStep = SyncStep.GETAMPDIST;
                    ampIndex = 0;
                // Example: ampDistCount 3 requests indexes 1 and 2, each reply returning here,
                // then moves on.
                case GETAMPDIST:

                    log.info("GETAMPDIST " + ampIndex);
                    if (syncParams.readHistograms && loggerInfo.ampDistCount > ampIndex + 1) {
                        ampIndex++;
                        log.info("Get AmpDist " + loggerId + " " + (ampIndex + 1) + "/" + loggerInfo.ampDistCount);
                        sendReadAmpDist(loggerId, ampIndex);
                        listener.onSyncProgress(this, MeasurementStatus.READING_HISTOGRAM, loggerId, ampIndex,
                                loggerInfo.ampDistCount);
                        break loop;
                    } else {
                        if (syncParams.readCorrSignal && loggerInfo.hasCorrSignal) {
                            syncStep = SyncStep.GETCORRSETTINGS;
                            // newer firmware has its own request command
                            if (calibration.getVersion() >= 234) {
                                sendGetCorrSignal(loggerId);
                            } else {
                                sendGetCorrSettings(loggerId);
                            }
                            break loop;
                        } else {
                            syncStep = SyncStep.SETLOGGERPARAMS;
                            // Correlation settings are written only if they differ; otherwise
                            // continue re-enters at SETLOGGERPARAMS.
                            if (!settingsMatch(syncParams, loggerInfo)) {
                                sendSetCorrelationSettings(loggerId, syncParams);
                                break loop;
                            }
                            continue loop;
                        }
                    }
                case GETCORRSETTINGS:
                    log.info("GETCORRSETTINGS");
                    corrIndex = -1;
                    syncStep = SyncStep.GETCORRSIGNAL;
                case GETCORRSIGNAL:
                    corrIndex++;
                    log.info("GETCORRSIGNAL " + corrIndex);
                    // The signal is read in blocks of 256 samples, e.g. 1024 samples give four
                    // blocks with progress 25, 50, 75 and 100.
                    if (corrIndex < corrSignal.getSampleCount() / 256) {
                        // Formats 1 to 5 are read through queued SPI reads by sample address with
                        // a flag for more blocks; other formats by block index with request 0x29.
                        if (corrSignal.getFormat() == 1
                                || corrSignal.getFormat() == 2
                                || corrSignal.getFormat() == 5
                                || corrSignal.getFormat() == 3
                                || corrSignal.getFormat() == 4
                                ) {
                            boolean hasMore = corrIndex + 1 < corrSignal.getSampleCount() / 256;
                            queueReadSpi(loggerId, corrIndex * 256, hasMore);
                        } else {
                            sendReadSignal(loggerId, corrIndex);
                        }
                        listener.onSyncProgress(this, MeasurementStatus.READINGSOUNDSIGNAL,
                                loggerId, (corrIndex + 1) * 100 * 256 / corrSignal.getSampleCount(), 0);
                        break loop;
                    } else {
                        syncStep = SyncStep.SETLOGGERPARAMS;
                        if (!settingsMatch(syncParams, loggerInfo)) {
                            sendSetCorrelationSettings(loggerId, syncParams);
                            break loop;
                        }
                        continue loop;
                    }
                case SETLOGGERPARAMS:
                    log.info("SETLOGGERPARAMS");
                    syncStep = SyncStep.SETRADIOPARAMS;
                    // With the default radio window, channel and power are sent only when they
                    // differ; otherwise this falls through to SETRADIOPARAMS. A custom window
                    // needs logger channelCount >= 53 and galnezo version >= 232. Below that,
                    // only channel and power are sent and warning 1 is raised.
                    if (syncParams.radioWindow.isDefault()) {
                        if (!radioMatch(syncParams, loggerInfo)) {
                            sendSetCorrSettings(loggerId, syncParams);
                            break loop;
                        }
                    } else {
                        if (loggerInfo.channelCount >= 53 && calibration.getVersion() >= 232) {
                            sendSetRadioParams(loggerId, syncParams);
                        } else {
                            sendSetCorrSettings(loggerId, syncParams);
                            listener.onCompatibilityWarning(this, 1);
                        }
                        break loop;
                    }
                // The logger gets its correlation (42) when setCorrelation is set, else its time
                // (16) when a restart is due; otherwise this falls through.
                case SETRADIOPARAMS:
                    log.info("SETRADIOPARAMS");
                    syncRestart = syncRestart || syncParams.setCorrelation;
                    if (syncRestart) {
                        if (syncParams.setCorrelation) {
                            syncStep = SyncStep.SETCORRELATION;
                            sendSetCorrelation(loggerId, syncParams);
                            break loop;
                        } else {
                            syncStep = SyncStep.SETTIME;
                            sendSetTime(loggerId);
                            break loop;
                        }
                    }
                case SETTIME:
                case SETCORRELATION:
                    log.info(syncStep + "");
                    // Counters are read through wakeup payload command 0x0d, whose reply 53
                    // publishes them.
                    if (syncParams.readCounters()) {
                        sendWakeupPayload(loggerId, 0x0d, null);
                        syncStep = SyncStep.GETCOUNTERS;
                        log.info("Reading counters");
                        break loop;
                    }
                case GETCOUNTERS:
                    syncStep = SyncStep.LOGGERLOCK;
                    // The closing flags request releases the logger; its successful reply 8 marks
                    // the sync successful.
                    sendLoggerFlags(loggerId, syncParams.lockMode, true, true, true);
                    break loop;
                // Reports the logger only when listed; data goes out only after success and when
                // anything was read. In search-all mode a handled logger is removed so the next
                // search does not pick it again.
                case LOGGERLOCK:
                    log.info("LOGGERLOCK");
                    if (loggerInSyncList) {
                        if (syncParams.searchAll && success)
                            syncList.remove((Integer) loggerId);
                        if (success && (histograms != null || corrSignal != null)) {
                            listener.onLoggerData(this, loggerId, histograms, corrSignal, loggerInfo);
                        }
                        listener.onLoggerFinished(this, MeasurementStatus.LOGGER_FINISHED, loggerId, 0, 0, syncResult);
                    }
                    // result stays true unless finishing, so the loop moves on to the next logger.
                    if (result) {
                        syncStep = SyncStep.STARTNEXTLOGGERSYNC;
                        loggerIndex++;
                        continue loop;
                    }
                    break loop;
                default:
                    break loop;
            }
        }
        // An ended run starts a queued restart at once; otherwise the step becomes SYNCEND and
        // fast polling stops.
        if (!result) {
            syncActive = false;
            if (restartPending) {
                log.info("starting Sync again");
                startSync(pendingSync);
                return true;
            } else {
                syncStep = SyncStep.SYNCEND;
                comm.setFastPolling(false);
                log.info("SYNCEND");
            }
        }
        return result;
    }

    /**
     * Starts a run when none is active and returns true. While a run is finishing, the settings
     * are kept for a restart; while one runs normally, false is returned and nothing changes.
     */
    public synchronized boolean startSync(CorrSettings settings) {
        if (!syncActive) {
            syncParams = settings;
            syncActive = true;
            syncFinishing = false;
            restartPending = false;
            syncStep = SyncStep.STARTSYNC;
            connectTest = false;
            testing = false;
            log.info("Start Synchronization");
            comm.setFastPolling(true);
            runSyncStep(true);
            return true;
        }
        if (syncFinishing) {
            restartPending = true;
            log.info("restarted Sync");
            pendingSync = settings;
            listener.onSyncProgress(this, MeasurementStatus.WAITING_FOR_PREVIOUS_SYNC_TO_END, 0, 0, 0);
            return true;
        }
        return false;

    }

    /**
     * Starts a firmware update: loggers begin by checking the galnezo cache CRC with request 23,
     * Alpha models by searching with wrapped command 1, and other targets by erasing the cache
     * with request 27. For Alpha, timeout 11000 gives a galnezo wait of 352000 ms.
     */
    public void startUpdate(TargetType targetType, MemoryDump data, int deviceId) {
        this.targetType = targetType;
        busy = true;
        resuming = false;
        cacheData = data;
        dataSize = cacheData.getSize();
        // E.g. a 20000-byte image gets 40960, a 30000-byte image 24576.
        chunkSize = dataSize <= 24576 ? 40960 : 24576;
        expectedCrc = cacheData.getCrc();
        deviceAddress = deviceId;
        if (targetType == TargetType.LOGGER) {

            transferState = TransferState.TEST_GALNEZO_CACHE;
            comm.queueRequest(23);
        } else if ((targetType == TargetType.ALPHAV2) || (targetType == TargetType.ALPHA_GSM)
                || (targetType == TargetType.ALPHA_ETHERNET)) {
            transferState = TransferState.SEARCH_ALPHA;
            sendCommand(deviceAddress, 1, 0, 16, null, 11000, true);
        } else {
            transferState = TransferState.ERASE_GALNEZO_CACHE;
            comm.queueRequest(27);

        }
        listener.onUpdateProgress(this, new FirmwareUpdateStatus(deviceAddress, transferState), -1);
    }

    /**
     * Starts reading log items with block number -1.
     */
    public void startTransmit(int deviceId) {
        this.targetId = deviceId;
        logItems = new LogItemList();
        sendTransmitTime(-1);
    }

    /**
     * During sound transmit the stop waits for the final block in onTransmitState; otherwise
     * transmit goes off at once and request 84 is sent for a positive deviceId.
     */
    public void stopTransmit() {
        if (transmitState == TransmitState.TRANSMITTING_SOUND
                || transmitState == TransmitState.WAITING_FOR_STOP_TRANSMITTING) {
            transmitState = TransmitState.WAITING_FOR_STOP_TRANSMITTING;
        } else {
            transmitState = TransmitState.OFF;
            if (deviceId > 0) {
                comm.queueRequestWithPayload(84, 4, buildIdPayload(deviceId));
            }
        }

    }

    /**
     * Starts the read chain with command 3.
     */
    public void createAlphaDevice(int deviceId, AlphaModel alphaModel) {
        alphaDevice = new CommSettings(deviceId, alphaModel);
        sendAlphaRequest(0);
    }

    /**
     * A zero total makes WakeupProgressTask cancel itself on its next tick.
     */
    public void resetPending() {
        wakeupTotal = 0;
        comm.setWakeupActive(false);
    }

    /**
     * Publishes STOP and clears testing so wrapped replies route normally; a running countdown
     * still calls requestReset when it ends.
     */
    public void stopTimer() {
        status.setState(ConnectionTest.TestState.STOP);
        listener.onConnectionTest(this, status);
        testing = false;
    }

    /**
     * Connects to an AL820_GSM and, once wrapped command 1 succeeds, sends 0x23 through
     * finishPendingCommand.
     */
    public void connectAlpha(int deviceId) {
        connectDevice(deviceId, AlphaModel.AL820_GSM, PendingCommand.READ_MODEMINITRESULT);
    }

    /**
     * Stops the status polling started by startMonitoring.
     */
    public void clearTestFlag() {
        connectTest = false;
    }

    /**
     * Maps a failed link request to a connection state, reports it and forgets the link name.
     */
    @Override
    public void onRequest(LinkResult code) {
        switch (code) {
            case CONNECTIONDEVICE_NOT_AVAILABLE:
                connState = ConnState.BLUETOOTH_OFF;
                break;
            case REMOTE_DEVICE_NOT_IN_LIST:
                connState = ConnState.GALNEZO_NOT_PAIRED;
                break;
            case REMOTE_DEVICE_NOT_FOUND:
                connState = ConnState.GALNEZO_NOT_FOUND;
                break;
            default:
                connState = ConnState.DISCONNECTED;
        }
        listener.onConnectionState(this, connState, linkName);
        linkName = null;
    }


    /**
     * Notifications go straight to listeners; during an update, handleTransferReply takes what it
     * handles. Otherwise the command chooses a handler, and complete says whether this reply
     * advances the sync state machine: most handlers clear it, while replies to requests queued by
     * runSyncStep leave it set.
     */
    @Override
    public void onPacket(Message2 msg) {
        boolean complete = true;

        if (msg.isNotification()) {
            listener.onNotification(this, msg);
            return;
        }

        if (busy) {
            if (handleTransferReply(msg)) {
                return;
            }
        }

        switch (msg.command) {
            case 1:
                onGalnezoVersion(msg);
                complete = false;
                break;
            case 2:
                // The galnezo clock reply advances sync only while STARTSYNC waits for it.
                complete = syncStep == SyncStep.SETCOMMLINKTIME;
                break;
            case 5:
            case 16:
            case 38:
            case 42:
            case 52:
            case 61:
                // Replies to requests queued by runSyncStep; they only advance the sync.
                break;
            case 8:
                // A successful flags reply marks the current logger as synchronized.
                if (msg.status == 0)
                    syncResult = SyncEvent.SyncOutcome.SUCCESSFUL;
                break;
            case 45:
                onVersionReply(msg);
                complete = false;
                break;
            case CMD_GET_LOGGER_STATUS:
                // Outside sync the status is published, re-polled in monitoring mode and fed to
                // the test; during sync it is kept for GETLOGGERSTATE.
                if (!syncActive) {
                    LoggerInfo info = new LoggerInfo(msg);
                    listener.onLoggerStatus(this, info);
                    if (connectTest)
                        sendSearch(deviceId);
                    if (testing) {
                        handleStatus(msg);
                    }
                    complete = false;
                } else {
                    loggerInfo = new LoggerInfo(msg);
                }
                break;
            case 21:
                onCalibrationReply(msg);
                complete = false;
                break;
            case 58:
                // Sets comm's command to 59; reply 59 is decoded by onTransmitState.
                comm.setCommand(59);
                complete = false;
                break;
            case 59:
                onTransmitState(msg);
                complete = false;
                break;
            case 39:
            case CMD_SET_WAKEUP: {
                // Zeroing wakeupTotal stops the progress task; outside sync a WAKEUP progress of
                // -1 is published.
                wakeupTotal = 0;
                if (!syncActive) {
                    listener.onSyncProgress(this, MeasurementStatus.WAKEUP, 0, -1, 0);
                }
                break;
            }
            case 40:
            case CMD_GET_SPI_DATA:
                if (msg.status == 0) {
                    onDataBlock(msg);
                }
                break;
            case CMD_READ_CORR_SIGNAL:
            case CMD_QUEUE_READ_SPI:
                if (msg.status == 0) {
                    forwardData(msg);
                }
                break;
            case CMD_GET_AMP_DIST:
                if (msg.status == 0) {
                    onHistogramReply(msg);
                }
                break;
            case 50:
                if (msg.status == 0) {
                    onCorrelationReply(msg);
                }
                break;
            case CMD_READ_HISTOGRAM:
                if (msg.status == 0) {
                    parseLoggerData(msg);
                }
                break;
            case 53:
                onCounterReply(msg);
                break;
            case 54:
                // During calibration, status 5 gives time flag 0, any other status 1.
                if (calibrating) {
                    int flags = msg.status == 5 ? 0 : 1;
                    setTimeOffset(flags);
                } else {
                    SatelliteStatus status = new SatelliteStatus(msg);
                    listener.onSatelliteStatus(this, status);
                }
                complete = false;
                break;
            case 63:
                onLevelReply(msg);
                complete = false;
                break;
            case 64:
                onSyncCommand(msg);
                complete = false;
                break;
            default:
                complete = false;
        }
        // For a failed reply that would advance sync, status and histogram reads are re-sent as
        // request 0x33 until REPEAT_COUNT; other failures jump to LOGGERLOCK, so the logger is
        // released and reported with the current outcome.
        if (msg.status != 0 && syncActive && complete) {
            if ((msg.command == CMD_READ_HISTOGRAM || msg.command == CMD_GET_LOGGER_STATUS)
                    && !syncFinishing) {
                retryCount++;
                if (retryCount < REPEAT_COUNT) {
                    sendReadHistogram(loggerId);
                    complete = false;
                } else {
                    syncStep = SyncStep.LOGGERLOCK;
                }
            } else {
                syncStep = SyncStep.LOGGERLOCK;
            }
        }
        if (complete) {
            if (syncActive) {
                // runSyncStep returns false when the run ends, which stops further sync handling.
                syncActive = runSyncStep(msg.status == 0);
            }
        }
    }

    /**
     * With mustUpdate the calibration chain starts with request 1; otherwise only fast polling is
     * turned on.
     */
    @Override
    public void onOpen() {
        log.info("Galnezo connected");
        if (mustUpdate) {
            sendIdentify();
        } else {
            comm.setFastPolling(true);
        }
        connState = ConnState.CONNECTED;
        listener.onConnectionState(this, connState, linkName);
    }

    /**
     * Reply 1 resets and refills calibration and starts calibrating with request 54. The version
     * prints in hundreds, e.g. 234 gives 2.34.
     */
    private void onGalnezoVersion(Message2 resp) {
        calibration.reset();
        calibration.parse(resp);
        log.info("Galnezo Version: " + calibration.getVersion() / 100 + "." + calibration.getVersion() % 100);
        calibrating = true;
        sendStartGalnezo();
    }

    /**
     * Record listeners are registered apart from regular listeners in the dispatcher.
     */
    public void onRecord(AlphaListener listener) {
        this.listener.addRecordListener(listener);
    }

    public void addListener(AlphaListener listener) {
        this.listener.addListener(listener);
    }

    public void removeListener(AlphaListener listener) {
        this.listener.removeListener(listener);
    }

    @Override
    public void onClose() {
        log.info("Galnezo disconnected");
        connState = ConnState.DISCONNECTED;
        listener.onConnectionState(this, connState, linkName);
        linkName = null;
    }

    /**
     * Wraps a device command in galnezo request 64. The frame holds the device id in bytes 0-3
     * (little-endian) and the device timeout in bytes 4-5. Byte 6 is the payload length plus one
     * for the command byte, byte 7 the option, byte 8 the command, and the payload follows from
     * byte 9. The galnezo wait is timeout * 32, so 200 gives 6400. lastCommand is kept because
     * every reply arrives as command 64 and is routed by it. p must hold at least length values
     * and may be null only when length is 0.
     */
    boolean sendCommand(int deviceId, int command, int length, int option, int p[], int timeout, boolean expectingReply) {
        int datasize = length + 9;
        this.expectingReply = expectingReply;
        int[] data = new int[datasize];
        writeInt32(data, deviceId);
        writeInt16(data, 4, timeout);
        data[6] = length + 1;
        data[7] = option;
        data[8] = command;
        lastCommand = command;
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                data[i + 9] = p[i];
            }
        }
        // The boolean from queueing is passed back, so the request chains stop when queueing
        // fails.
        return comm.queueRequestFull(64, datasize, data, timeout * 32);
    }

    /**
     * Address in two little-endian bytes; the successful wrapped reply 36 triggers onAddressSet.
     */
    public void sendSetAddress(int deviceId, int addr) {
        int data[] = new int[2];
        data[0] = addr & 0xff;
        data[1] = (addr >> 8) & 0xff;
        sendCommand(deviceId, 36, data.length, 0, data, 200, true);
    }

    /**
     * The successful wrapped reply 9 triggers onMeasureStarted.
     */
    public void sendMeasureStart(int deviceId) {
        sendCommand(deviceId, 9, 0, 0, null, 200, true);
    }

    /**
     * No case handles reply 37, so on success it reaches listeners through onUnhandledReply.
     */
    public void sendAlphaQuery(int deviceId) {
        sendCommand(deviceId, 37, 0, 0, null, 200, true);
    }

    /**
     * switchMode is set before sending so notifyDeviceState decodes reply 70; timeout 333 gives
     * 10656 ms.
     */
    public void requestSatelliteStatus(int deviceId) {
        int[] data = {1, 3};
        switchMode = 3;
        sendCommand(deviceId, 70, 2, 97, data, 333, true);
    }

    public void switchSatelliteOn(int deviceId) {
        int[] data = {3, 6, 1, 0};
        switchMode = 6;
        sendCommand(deviceId, 70, 4, 0, data, 333, true);
    }

    public void switchSatelliteOff(int deviceId) {
        int[] data = {1, 2};
        switchMode = 2;
        sendCommand(deviceId, 70, 2, 0, data, 333, true);
    }

    /**
     * Four bytes holding only the id.
     */
    int[] buildIdPayload(int deviceId) {
        return newPayload(deviceId, 4);
    }

    /**
     * Request 5 with mode 2 when the flag is set, else 0; runSyncStep passes readHistograms.
     */
    void sendSearchMode(boolean wakeup) {
        int data[] = new int[1];
        if (wakeup) {
            data[0] = 2;
        } else {
            data[0] = 0;
        }
        comm.queueRequestWithPayload(5, data.length, data);
    }

    /**
     * Id in bytes 0-3 little-endian, the rest zero, e.g. 0x01020304 gives 4, 3, 2, 1.
     */
    int[] newPayload(int loggerId, int length) {
        int[] data = new int[length];
        writeInt32(data, loggerId);
        return data;
    }

    /**
     * Request 6, sent when a search-all run ends.
     */
    void sendStopSync() {
        comm.queueRequest(6);
    }

    /**
     * Leaves test and monitoring modes and searches the device once.
     */
    public void resumeConnection(int deviceId) {
        testing = false;
        connectTest = false;
        sendSearch(deviceId);
    }

    /**
     * Galnezo versions below 236 first get direct command 3 with {12, 128}. Below 233 only the
     * fixed 30 s wakeup (39) exists, so other durations raise warning 2. Newer versions take the
     * seconds with a timeout one second longer, so 60 gives 61000 ms.
     */
    public void startWakeup(int seconds) {
        // Zero or negative durations do nothing.
        if (seconds < 1) return;
        this.wakeupTotal = seconds;
        if (calibration.getVersion() < 236) {
            int data[] = new int[2];
            data[0] = 12;
            data[1] = 128;
            comm.queueRawFront(3, data.length, data, 1000);
        }
        if (calibration.getVersion() < 233) {
            comm.queueRequestWithTimeout(39, 31000);
            if (seconds != 30) {
                listener.onCompatibilityWarning(this, 2);
                // The fixed wakeup lasts 30 s, so progress is based on 30.
                wakeupTotal = 30;
            }
        } else {
            int data[] = new int[2];
            // Seconds in two bytes, so durations above 65535 wrap.
            writeInt16(data, 0, seconds);

            comm.queueRequestFull(CMD_SET_WAKEUP, data.length, data, seconds * 1000 + 1000);
        }

        // Each call schedules another one-second progress task on the shared timer, with ticks
        // starting again at 0.
        wakeupTicks = 0;
        wakeupTimer.schedule(new WakeupProgressTask(), 1000, 1000);
    }

    public boolean isTesting() {
        return testing;
    }

    /**
     * Replaces the settings and starts the write chain with command 2.
     */
    public void setAlphaDevice(CommSettings commSettings) {
        alphaDevice = commSettings;
        sendAlphaRequestDetailed(0);
    }

    /**
     * Twelve bytes: id, threshold and method as 16-bit values, flags and option bytes, then two
     * zero bytes; reply 52 advances sync.
     */
    void sendSetCorrelationSettings(int loggerId, CorrSettings settings) {
        int[] data = newPayload(loggerId, 12);
        writeInt16(data, 4, settings.corrThreshold);
        writeInt16(data, 6, settings.corrMethod);
        data[8] = settings.corrFlags;
        data[9] = settings.corrOption;
        writeInt16(data, 10, 0);

        comm.queueWithResponseTimeout(52, data.length, data, true);
    }

    /**
     * Eleven bytes: id, setting in 4-5, sample factor, blocks, pause in 8-9 and duration factor;
     * reply 42 advances sync.
     */
    void sendSetCorrelation(int loggerId, CorrSettings settings) {
        int[] data = newPayload(loggerId, 11);
        writeInt16(data, 4, settings.correlationSetting);
        data[6] = settings.sampleFactor;
        data[7] = settings.blocks;
        writeInt16(data, 8, settings.blockPause);
        data[10] = settings.durationFactor;
        log.debug("sendSetCorrelation " + BufferWriter.toHex(settings.correlationSetting)
                + " durationFac=" + settings.durationFactor + " sampfact=" + settings.sampleFactor
                + " blockPause=" + settings.blockPause + " blocks=" + settings.blocks);
        comm.queueWithResponseTimeout(42, data.length, data, true);
    }

    /**
     * Writes four little-endian bytes at offset, e.g. 0x1234 at 4 gives 0x34, 0x12, 0, 0.
     */
    void writeInt32At(int data[], int offset, int value) {
        data[offset] = value & 0xFF;
        data[offset + 1] = (value >> 8) & 0xff;
        data[offset + 2] = (value >> 16) & 0xff;
        data[offset + 3] = (value >> 24) & 0xff;
    }

    /**
     * Request 0x10 with just the id; reply 16 advances sync.
     */
    void sendSetTime(int loggerId) {
        comm.queueWithResponseTimeout(CMD_SET_TIME, 4, buildIdPayload(loggerId), true);
    }

    /**
     * Same layout as writeInt32At at offset 0.
     */
    void writeInt32(int[] data, int value) {
        data[0] = value & 0xFF;
        data[1] = (value >> 8) & 0xff;
        data[2] = (value >> 16) & 0xff;
        data[3] = (value >> 24) & 0xff;
    }

    /**
     * Radio channel and power as 16-bit values; reply 38 advances sync.
     */
    void sendSetCorrSettings(int loggerId, CorrSettings settings) {
        int[] data = newPayload(loggerId, 8);
        writeInt16(data, 4, settings.radioChannel);
        writeInt16(data, 6, settings.radioPower);

        comm.queueWithResponseTimeout(38, data.length, data, true);

    }

    /**
     * Keeps only the low 16 bits, e.g. 870 gives 0x66, 0x03.
     */
    void writeInt16(int[] data, int offset, int value) {
        data[offset] = value & 0xFF;
        data[offset + 1] = (value >> 8) & 0xff;
    }

    /**
     * Id plus the first 31 values of the window config, so toBytes must return at least 31; reply
     * 61 advances sync.
     */
    public void sendSetAlphaData(int deviceId, RadioWindowConfig rwc) {
        int[] data = newPayload(deviceId, 35);
        int[] bytes = rwc.toBytes();
        System.arraycopy(bytes, 0, data, 4, 31);

        comm.queueWithResponseTimeout(61, 35, data, true);

    }

    /**
     * No action follows the connect reply, so it is reported as AlphaState.
     */
    public void startConnect(int id, AlphaModel model) {
        connectDevice(id, model, PendingCommand.NONE);
    }

    void sendSetRadioParams(int loggerId, CorrSettings settings) {
        sendSetAlphaData(loggerId, settings.radioWindow);
    }

    /**
     * AL820_ETH is probed with wrapped command 32 and option 64, other models with command 1 and
     * option 16; only reply 1 goes through finishPendingCommand, reply 32 reaches
     * onUnhandledReply.
     */
    public void connectDevice(int id, AlphaModel model, PendingCommand pendingCommand) {
        this.pendingCommand = pendingCommand;
        if (pendingCommand != PendingCommand.NONE) {
            targetId = id;
        }
        if (model == AlphaModel.AL820_ETH) {
            sendCommand(id, 32, 0, 64, null, 333, true);
        } else {
            sendCommand(id, 1, 0, 16, null, 333, true);
        }
    }

    /**
     * Index in byte 4; reply 0x31 carries its date at offset 0.
     */
    void sendReadAmpDist(int loggerId, int unit) {
        int[] data = newPayload(loggerId, 5);
        data[4] = unit;

        comm.queueWithResponseTimeout(CMD_GET_AMP_DIST, data.length, data, true);

    }

    /**
     * Request 54; its reply during calibration gives the time flag.
     */
    void sendStartGalnezo() {
        comm.queueRequest(54);
    }

    /**
     * Request 45; its reply goes to onVersionReply.
     */
    void sendStopLogger() {
        comm.queueRequest(45);
    }

    /**
     * Request 1; its reply starts calibration in onGalnezoVersion.
     */
    void sendIdentify() {
        comm.queueRequest(1);
    }

    /**
     * Request 40, used for galnezo versions below 234; it and 0x51 both return the signal header.
     */
    void sendGetCorrSettings(int loggerId) {
        comm.queueWithResponseTimeout(40, 4, buildIdPayload(loggerId), true);
    }

    void sendGetCorrSignal(int loggerId) {
        comm.queueWithResponseTimeout(CMD_GET_SPI_DATA, 4, buildIdPayload(loggerId), true);
    }

    void sendReadSignal(int loggerId, int unit) {
        int data[] = newPayload(loggerId, 5);
        data[4] = unit;

        comm.queueWithResponseTimeout(CMD_READ_CORR_SIGNAL, data.length, data, true);

    }

    /**
     * Request 50 without payload; its reply names the next reachable logger.
     */
    void sendSearchEnd() {
        comm.queueNoPayload(50, true);
    }

    /**
     * Flags in bytes 4-5; the reply arrives as command 21.
     */
    public void startReadout(int loggerId, int flags) {
        int data[] = newPayload(loggerId, 6);
        writeInt16(data, 4, flags);
        comm.queueRequestWithPayload(CMD_START_READOUT, data.length, data);
    }

    /**
     * Request 0x14 with a 13 s timeout; the reply carries the logger status.
     */
    void sendSearch(int loggerId) {
        comm.queueRequestFull(CMD_GET_LOGGER_STATUS, 4, buildIdPayload(loggerId), 13000);
    }

    /**
     * Request 0x33; the reply carries status, daily values and the first amplitude distribution.
     */
    void sendReadHistogram(int loggerId) {
        comm.queueWithResponseTimeout(CMD_READ_HISTOGRAM, 4, buildIdPayload(loggerId), true);

    }

    /**
     * When comm is open, each port entry is split on '|' and each part is matched against address
     * as a regular expression; a match connects to the whole entry and takes its second part as
     * link name, e.g. entry A|B and address B connect to A|B named B. No ports gives
     * BLUETOOTH_OFF, no match GALNEZO_NOT_PAIRED. When comm is not open, address is used as given
     * and as the name.
     */
    void connectTo(String address, boolean update) {
        this.mustUpdate = update;
        busy = false;
        transmitState = TransmitState.OFF;
        if (comm.isOpen()) {
            String[] deviceList = comm.getPorts();
            if (deviceList == null) {
                connState = ConnState.BLUETOOTH_OFF;
                listener.onConnectionState(this, connState, "");
                return;
            }
            log.info("starting Communication");
            boolean found = false;
            mainLoop:
            for (int i = 0; i < deviceList.length; i++) {
                String[] pairs = deviceList[i].split("\\|");
                for (int j = 0; j < pairs.length; j++) {

                    // String.matches treats address as the pattern and needs the whole part to
                    // match.
                    found = pairs[j].matches(address);

                    if (found) {
                        address = deviceList[i];
                        if (pairs.length >= 2)
                            linkName = pairs[1];
                        break mainLoop;
                    }
                }
            }
            if (!found) {
                log.warn("Link '" + address + "' not found in " + Arrays.toString(deviceList));
                address = null;
            }
        } else {
            linkName = address;
        }

        if (address != null) {
            comm.connect(address, this);
            connState = ConnState.CONNECTING;
            // Calibration starts again with every connect.
            calibrating = true;
            listener.onConnectionState(this, connState, linkName);
        } else {
            connState = ConnState.GALNEZO_NOT_PAIRED;
            listener.onConnectionState(this, connState, linkName);
        }
    }

    /**
     * Request 63; onLevelReply queues the next one.
     */
    void sendReadLevel(int deviceId) {
        comm.queueRequestWithPayload(63, 4, buildIdPayload(deviceId));
    }

    /**
     * Flags in byte 4 and the three booleans as 0 or 1 in bytes 5-7; the reply is command 8.
     */
    void sendLoggerFlags(int loggerId, int flags, boolean p0, boolean p1, boolean p3) {
        int data[] = newPayload(loggerId, 8);
        data[4] = flags;
        data[5] = p0 ? 1 : 0;
        data[6] = p1 ? 1 : 0;
        data[7] = p3 ? 1 : 0;
        comm.queueRequestWithPayload(CMD_SET_LOGGER_FLAGS, data.length, data);
    }

    /**
     * Twenty bytes: id, command in byte 4, then 15 bytes of 85 overwritten by up to 15 payload
     * values; longer payloads are cut. Reply 53 goes to onCounterReply.
     */
    public void sendWakeupPayload(int loggerId, int command, int[] payload) {
        int[] data = newPayload(loggerId, 20);
        data[4] = command;
        lastCounterCmd = command;
        Arrays.fill(data, 5, 20, 85);
        if (payload != null) {
            int length = payload.length;
            System.arraycopy(payload, 0, data, 5, length > 15 ? 15 : length);
        }
        comm.queueWithResponseTimeout(53, 20, data, true);
    }

    /**
     * Sample address in bytes 4-7 and the more-blocks flag in byte 8; reply 0x52 adds the block.
     */
    void queueReadSpi(int loggerId, int address, boolean hasMore) {
        int[] data = newPayload(loggerId, 9);
        writeInt32At(data, 4, address);
        data[8] = hasMore ? 1 : 0;
        log.info("Queue Read SPI");
        comm.queueWithResponseTimeout(CMD_QUEUE_READ_SPI, 9, data, true);
    }

    /**
     * Half-degree steps from -30, e.g. 100 gives 20.0.
     */
    private double toTemperature(int value) {
        return value / 2.0 - 30;
    }

    /**
     * Maps a byte to 3 * (2730 + 10 * value) / 4095, e.g. 0 gives 2.0 and 255 about 3.87.
     */
    private double toVoltage(int value) {
        return 3.0 * (2730 + value * 10.0) / 4095.0;
    }

    /**
     * Action run by finishPendingCommand.
     */
    private enum PendingCommand {
        READ_MODEMINITRESULT, NONE,
    }

    /**
     * onTransmitState moves TRANSMITTING_SOUND to TRANSMITTING_LEVEL on a final block, and
     * WAITING_FOR_STOP_TRANSMITTING to OFF.
     */
    public enum TransmitState {
        OFF, TRANSMITTING_SOUND, TRANSMITTING_LEVEL, WAITING_FOR_STOP_TRANSMITTING
    }

    /**
     * Chooses the update path in startUpdate and the preparation command in handleUpdateReply.
     */
    public enum TargetType {
        LOGGER, GALNEZO, ALPHAV2, ALPHA_GSM, ALPHA_ETHERNET,
    }

    /**
     * The order of runSyncStep's cases, not of these constants, defines the fall-through.
     */
    enum SyncStep {
        STARTSYNC, SETCOMMLINKTIME, WAKEUP, STARTNEXTLOGGERSYNC, SEARCHLOGGER, GETLOGGERSTATE, GETCOUNTERS, GETAMPDIST,
        GETCORRSETTINGS, GETCORRSIGNAL, SETLOGGERPARAMS, SETRADIOPARAMS, SETTIME, SETCORRELATION, LOGGERLOCK, SYNCEND
    }

    /**
     * Publishes wakeup progress once per second, e.g. total 30 at tick 15 gives 50, and cancels at
     * the total or when wakeupTotal is cleared.
     */
    class WakeupProgressTask extends TimerTask {
        @Override
        public void run() {
            if (wakeupTotal == 0) {
                cancel();
                return;
            }
            wakeupTicks++;
            listener.onSyncProgress(this, MeasurementStatus.WAKEUP, 0, wakeupTicks * 100 / wakeupTotal, 0);
            if (wakeupTicks >= wakeupTotal) {
                cancel();
            }
        }
    }

    /**
     * Publishes the remaining test delay each second and at zero sends requestReset; a zero
     * countdownSeconds cancels without sending it.
     */
    class CountdownTask extends TimerTask {
        @Override
        public void run() {
            if (countdownSeconds == 0) {
                cancel();
                return;
            }
            countdownElapsed++;
            status.setDelay(countdownSeconds - countdownElapsed);
            listener.onConnectionTest(this, status);
            if (countdownElapsed >= countdownSeconds) {
                cancel();
                requestReset();

            }
        }
    }

}
