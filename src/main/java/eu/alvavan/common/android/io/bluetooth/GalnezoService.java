/*
 * Runs an Android service that owns one Bluetooth link connection, forwards what the link reports
 * to registered clients, and writes synchronized logger data to the database. Each public request
 * method stores its arguments in fields. It then issues the command at once when the link is
 * READY, or records a single pending action and connects. When READY later arrives,
 * onConnectionState replays that action through doWhenConnected. LinkEventHandler turns link
 * callbacks into Messages for every registered Messenger, updates the status notification and
 * hands sync data to a thread pool as DatabaseUpdateTask jobs. A countdown thread stops the
 * service once it is neither bound nor synchronizing.
 */
package eu.alvavan.common.android.io.bluetooth;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import androidx.core.app.NotificationCompat;

import app.resources2.DrawableIds;
import app.data.export.MeasurementConverter;
import app.settings.sync.SyncSettings;
import app.sound.SoundPlayer;
import app.bluetooth.BluetoothConnection;
import app.selection.SelectionManager;
import app.pipe.config.PrefsUtil;
import app.util.AppUtils;
import app.galnezo.AlphaStateEvent;
import app.galnezo.AlphaStatusEvent;
import app.galnezo.ChannelDataEvent;
import app.galnezo.CommSettings;
import app.galnezo.CommSettingsEvent;
import app.galnezo.ConfigHolder;
import app.galnezo.ConnState;
import app.galnezo.ConnectionStateEvent;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.CorrSettings;
import app.galnezo.DailyRecord;
import app.galnezo.DataHeader;
import app.galnezo.LinkStatusEvent;
import app.galnezo.ListenerAdapter;
import app.galnezo.LogListEvent;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerEvent;
import app.galnezo.LoggerInfo;
import app.galnezo.LoggerInfoEvent;
import app.galnezo.MeasurementStatus;
import app.galnezo.MemoryDump;
import app.galnezo.ParameterEvent;
import app.galnezo.ProfileEvent;
import app.galnezo.ProgressEvent;
import app.galnezo.RadioWindowConfig;
import app.galnezo.ReceiveEvent;
import app.galnezo.SyncDataEvent;
import app.galnezo.SyncEvent;
import app.galnezo.TransferState;
import app.galnezo.ZonescanCommunication;
import app.sensor.deployment.Project2;
import app.db.repo.Database;
import app.device.AlphaModel;
import app.operating.OperatingType;
import device.link.BufferWriter;
import datetime.DateFormats;

import eu.alvavan.common.android.model.db.Logger;
import eu.alvavan.common.android.model.db.LoggerDeployment;
import eu.alvavan.common.android.model.db.Measurement;
import eu.alvavan.common.android.model.db.Project;
import eu.alvavan.common.android.model.db.SoundSignal;

import org.slf4j.LoggerFactory;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Clients bind through LocalBinder and call the public methods directly. Only one pending action
 * is kept, so a second request made before the link becomes READY replaces the first one's action,
 * and the replay uses the latest field values.
 */
public class GalnezoService extends Service {

    /**
     * Returned unchanged by every onBind call.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Created by connectLink and set to null by disconnect. Request methods call it without a null
     * check only when connState is READY, and that state is only reached through this object's own
     * events.
     */
    protected ZonescanCommunication zonescan;
    /**
     * Written by onConnectionState from link events and reset by disconnect. Every request method
     * reads it to choose between running now and queuing a pending action.
     */
    protected ConnState connState = ConnState.DISCONNECTED;
    private final BluetoothConnection bluetooth = new BluetoothConnection();
    protected final org.slf4j.Logger log = LoggerFactory.getLogger(GalnezoService.class);
    /**
     * -1 means no battery reading since the last CONNECTING state. showNotification then shows the
     * plain connected text instead of battery and version.
     */
    private int batteryLevel = -1;
    /**
     * Client endpoints that receive a copy of every outgoing Message. A messenger whose send fails
     * is dropped.
     */
    private final ArrayList<Messenger> messengers = new ArrayList<>();
    private int alphaUpdateId;
    /**
     * Built by startSync. Used for a deferred start, for the sound check on sync events and for
     * reconnect retries after the link drops during a sync.
     */
    private CorrSettings syncSettings;
    /**
     * Set by beginSync and cleared on SYNC_FINISHED. While it is true, neither the countdown nor
     * onUnbind stops the service, and a DISCONNECTED state triggers a reconnect.
     */
    private boolean syncActive;
    protected boolean bound;
    /**
     * param1 to param3 hold the logger serial, sampling factor and duration that a deferred logger
     * request replays.
     */
    private int param1;
    private int param2;
    private int param3;
    private int version;
    /**
     * Last firmware image loaded by one of the update methods. onProgress also reads it to decide
     * whether to chain the next logger update.
     */
    private MemoryDump memoryDump;
    /**
     * Serial number replayed by deferred alpha requests. alphaParam2 carries the installation mode
     * for setInstallationMode.
     */
    private int alphaParam;
    private int alphaParam2;
    private AlphaModel alphaModel;
    private CommSettings commSettings;
    private int wakeupTime;
    private CountdownThread countdownThread;
    /**
     * Automatic reconnect attempts during a sync. Reset to 0 on READY and capped at 5 in
     * onConnectionState.
     */
    private int reconnectCount = 0;
    /**
     * Lets hideNotification cancel only a notification that was actually posted.
     */
    private boolean notificationShown;

    /**
     * Futures of submitted DatabaseUpdateTasks. flushDbUpdates waits on all of them and clears the
     * collection when a sync finishes.
     */
    private Collection<Future<Void>> dbUpdates = new LinkedList<>();
    /**
     * Created in onCreate and shut down in onDestroy.
     */
    private ExecutorService executor;

    private PendingAction pendingAction = PendingAction.NOTHING;
    private final LinkEventHandler linkEventHandler = new LinkEventHandler();

    /**
     * Replaced on every startSync with the requested serials. It is wrapped as a synchronized set
     * because it is handed to syncSettings again before each reconnect.
     */
    private Set<Integer> loggerSerials;
    private String linkName;
    /**
     * loggerIds is a private copy of the serials to update, and loggerIndex counts how many
     * updates have been started.
     */
    private int[] loggerIds;
    private int loggerIndex;
    private int projectId;
    /**
     * When true, sync data events are not written and flushDbUpdates is skipped.
     */
    private boolean noDbUpdate;

    private SoundPlayer soundPlayer;


    /**
     * Posts or replaces the status notification under the id that hideNotification cancels. The
     * channel id is the app name, which matches the channel that onCreate creates on API 26 and
     * later.
     */
    private void showNotification() {
        String channelID = AppUtils.getAppName(getApplicationContext());
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Masking with 0xfffffff keeps the low 28 bits of the clock, so the cast to int always
        // gives a non-negative request code.
        PendingIntent intent = PendingIntent.getBroadcast(this, (int) (System.currentTimeMillis() & 0xfffffffL), new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        // With batteryLevel 80 and version 215 the text reads "Galnezo Batt.: 80%  Vers.: 2.15":
        // 215 / 100 = 2 and 215 % 100 = 15, zero-padded to two digits.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channelID)
                .setSmallIcon(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? DrawableIds.alvavan_notify : DrawableIds.ic_notify)
                .setContentTitle(channelID)
                .setContentIntent(intent)
                .setContentText(batteryLevel != -1 ? String.format("Galnezo Batt.: %d%%  Vers.: %d.%02d", batteryLevel, version / 100, version % 100) : "Galnezo connected")
                .setOngoing(false)
                .setColor(Color.parseColor("#0277BD"));
        // The flag is set only after posting, so hideNotification never cancels a notification
        // that was not shown.
        if (manager != null) {
            manager.notify(57843909, notification.build());
            notificationShown = true;
        }
    }

    /**
     * Synchronized so that concurrent callers cannot start two threads. A countdown that is still
     * running is left alone, so its 15-second window is not restarted.
     */
    private synchronized void startCountdown() {
        if (countdownThread == null || !countdownThread.isAlive()) {
            countdownThread = new CountdownThread();
            countdownThread.start();
        }
    }

    /**
     * loggerIndex is incremented before the call, so index - 1 is the update in progress. For ids
     * {7, 9}: the first call moves 0 to 1 and updates 7. After that transfer ends, onProgress
     * calls again, moving 1 to 2 and updating 9. A third call sees 2 >= 2 and returns.
     */
    private void startNextLoggerUpdate() {
        if (loggerIndex >= loggerIds.length) return;
        loggerIndex++;
        zonescan.startUpdate(ZonescanCommunication.TargetType.LOGGER, memoryDump, loggerIds[loggerIndex - 1]);
    }

    /**
     * The first call builds the communication object and registers the handler before connect, so
     * the handler sees the state events of that connect. Later calls reconnect only when the link
     * is neither connected nor connecting.
     */
    public void connectLink(String galnezoName) {
        log.info("connectGalnezo");

        if (this.zonescan == null) {
            log.info("zonescanCommunication == null");
            this.zonescan = new ZonescanCommunication(bluetooth);
            this.zonescan.addListener(linkEventHandler);
            this.zonescan.connect(galnezoName);
        }
        else {
            if (this.connState != ConnState.CONNECTED && this.connState != ConnState.CONNECTING) {
                log.warn("link not connected/connecting");
                this.zonescan.connect(galnezoName);
            }
            // Clients get the stored state immediately with what code 1, the same code
            // onConnectionState uses. That state may still be stale when a reconnect was just
            // started.
            sendMessage(Message.obtain(null, 1, new ConnectionStateEvent(this, this.connState, galnezoName)));

        }

    }

    /**
     * Clears the pending action and the state first, so nothing queued is replayed later. The
     * handler is removed before close, so the close does not feed events back into this service.
     * Setting zonescan to null makes the next connectLink build a fresh object.
     */
    public void disconnect() {
        log.info("disconnectGalnezo");
        pendingAction = PendingAction.NOTHING;
        connState = ConnState.DISCONNECTED;

        if (this.zonescan != null) {
            zonescan.removeListener(linkEventHandler);
            zonescan.resetPending();
            zonescan.comm.close(true);
            zonescan = null;
        }

    }

    /**
     * version holds hundredths. 215 becomes 0.01 * 215 = 2.15, formatted as "2.15", and 200
     * becomes "2" because trailing zeros are dropped. Locale.US forces a dot separator. Returns
     * null when no version has been reported or the link is not in a connected state.
     */
    public String getVersionString() {
        if (version == 0) {
            return null;
        }

        if (connState != ConnState.CONNECTED && connState != ConnState.INITIALIZING && connState != ConnState.READY) {
            return null;
        }

        double ver = 0.01 * version;
        NumberFormat format = NumberFormat.getInstance(Locale.US);
        format.setMaximumFractionDigits(2);
        return format.format(ver);
    }

    public boolean isBound() {
        return bound;
    }

    public boolean isReady() {
        return connState == ConnState.READY;
    }

    public String getLinkName() {
        return linkName;
    }

    public boolean isTesting() {
        return zonescan != null && zonescan.isTesting();
    }

    /**
     * syncActive is set before the sync starts, so a countdown ending meanwhile does not stop the
     * service.
     */
    private void beginSync(CorrSettings settings) {
        syncActive = true;
        zonescan.startSync(settings);
    }

    /**
     * Both bounds are inclusive. The message names the setting and the rejected value, for example
     * "correlation sampling factor 2 is below allowed Minimum".
     */
    private void checkRange(int value, int min, int max, String description) throws SyncException {
        if (value < min) {
            throw new SyncException(description + " " + value + " is below allowed Minimum");
        } else if (value > max) {
            throw new SyncException(description + " " + value + " is above allowed Maximum");
        }
    }

    /**
     * Loads the project's sync settings, validates each value with checkRange and packs everything
     * into syncSettings. It then starts at once or queues SYNCHRONIZE. projectId, noDbUpdate and
     * linkName are assigned before any check, so they keep the new values even when a
     * SyncException is thrown.
     */
    public void startSync(int aProjectId, SearchMode searchMode, int[] serialNumbers, String aLinkName, boolean aNoDbUpdate, boolean startNow) throws SyncException {
        this.projectId = aProjectId;
        this.noDbUpdate = aNoDbUpdate;
        this.linkName = aLinkName;

        Project2<Date> project = SelectionManager.getInstance().getDataProvider().getRangeDao().getProject(aProjectId);
        if (project == null) {
            throw new SyncException("Could not find project " + aProjectId);
        }

        ArrayList<Integer> serials = new ArrayList<>(serialNumbers.length);
        // A new set is created on each call rather than cleared, so the set held by an earlier
        // syncSettings is not changed.
        loggerSerials = Collections.synchronizedSet(new HashSet<Integer>());
        for (int serial : serialNumbers) {
            serials.add(serial);
            loggerSerials.add(serial);
        }

        SyncSettings sett = new SyncSettings();
        sett.loadConfig(project.getId());

        // These defaults are used as they are when the radio window is disabled. Range checks only
        // apply to values read from the settings.
        int radioWindStart = 1139;
        int radioWindEnd = 1140;
        int radioWindInterval = 5;
        int standbyInterval = 30;

        if (sett.isRadioWindowEnabled()) {
            radioWindStart = DateFormats.toMinuteOfDay(sett.getRadioWindowStart());
            radioWindEnd = DateFormats.toMinuteOfDay(sett.getRadioWindowEnd());
            radioWindInterval = sett.getActiveInterval();
            standbyInterval = sett.getStandbyInterval();

            checkRange(radioWindInterval, 5, 10, "radio window interval while active");
            checkRange(standbyInterval, 30, 180, "radio window interval during standby");
            checkRange(radioWindStart, 0, 1439, "radio window start time");
            checkRange(radioWindEnd, 0, 1439, "radio window end time");
        }

        RadioWindowConfig radioWindow = new RadioWindowConfig();
        radioWindow.setRadioWindow(0, radioWindStart, radioWindEnd, radioWindInterval, 0xFF);
        radioWindow.setStandbyInterval(standbyInterval);

        log.info("StartSync isRadioWindowActive " + sett.isRadioWindowEnabled());
        log.info("StartSync Radio " + BufferWriter.formatTime(radioWindStart) + "-" + BufferWriter.formatTime(radioWindEnd) + "  standby interval " + standbyInterval + "s  active interval " + radioWindInterval + "s");

        int noiseStart = 3000;
        int noiseStop = 3000;
        int noiseNumberStamps = 2;
        int noiseInterval = 30;


        // Noise times are minutes of day, and the interval is in seconds because minutes are
        // multiplied by 60. An overnight window from 1320 to 120 gives 120 - 1320 = -1200, plus
        // 1440 = 240 minutes. With a 30-second interval that is 240 * 60 / 30 = 480 stamps.
        if (sett.isNoiseEnabled()) {
            noiseStart = DateFormats.toMinuteOfDay(sett.getNoiseStart());
            noiseStop = DateFormats.toMinuteOfDay(sett.getNoiseEnd());
            noiseInterval = sett.getNoiseInterval();
            int minutes = (noiseStop - noiseStart);

            if (minutes < 0) {
                minutes += 1440;
            }

            noiseNumberStamps = (minutes * 60) / noiseInterval;

            checkRange(noiseStart, 0, 1439, "noise measurement start time");
            checkRange(noiseStop, 0, 1439, "noise measurement end time");
            checkRange(noiseInterval, 1, 65536, "noise measurement interval");
        } else if (AppUtils.isAppOneOf(getApplicationContext(), AppUtils.ProductType.ZONESCAN_SMART)) {
            noiseStop = 121;
            noiseStart = 120;
        }


        log.info("StartSync isNoiseMeasurementActive " + sett.isNoiseEnabled());
        log.info("StartSync Histo " + BufferWriter.formatTime(noiseStart) + "-" + BufferWriter.formatTime(noiseStop) + " interval=" + noiseInterval + " count=" + noiseNumberStamps);

        boolean corrActive = sett.isCorrelationActive();
        // Start time, sampling factor, block count, pause, duration, signal type, lock minutes and
        // wakeup duration are validated even when correlation is inactive.
        int corrStart = DateFormats.toMinuteOfDay(sett.getCorrelationStart());

        checkRange(corrStart, 0, 1439, "correlation start time");

        int corrSamplingFactor = sett.getCorrelationSampleFactor();

        checkRange(corrSamplingFactor, 4, 256, "correlation sampling factor");

        int corrTypes = sett.getCorrelationTypes();

        checkRange(corrTypes, 1, 4, "correlation blocks count");

        int corrPause = sett.getCorrelationPause();

        checkRange(corrPause, 1, 65535, "correlation blocks pause");

        int sampleTime = (int) DataHeader.sampleRateFor(corrSamplingFactor);

        // Integer arithmetic. For a sample time of 4096 and a stored duration of 100, 4096 * 100 /
        // 1024 = 400, which passes the 1..511 check. Any truncation happens before the check.
        int duration = (sampleTime * sett.getCorrelationDuration() / 1024);

        checkRange(duration, 1, 511, "correlation duration");

        int corrSignalType = sett.getSignalType();

        checkRange(corrSignalType, 0, 5, "correlation signal type");

        // The duration is divided by the codec index only when correlation is active. Otherwise
        // the plain duration is sent.
        int signal = corrActive ? duration / DataHeader.toCodecIndex(corrSignalType) : duration;

        int loggerLockMinutes = sett.getLoggerLockMinutes();

        checkRange(loggerLockMinutes, 0, 255, "logger lock minutes");

        int loggerWakeupDuration = sett.getWakeupDuration();

        checkRange(loggerWakeupDuration, 0, 180, "wakeup duration for loggers");

        log.info("StartSync isCorrelationRecordingActive " + sett.isCorrelationActive());
        log.info("StartSync Corr " + BufferWriter.formatTime(corrStart) + " duration=" + sett.getCorrelationDuration() + " sampfact=" + corrSamplingFactor + " type=" + corrSignalType + " blockPause=" + corrPause + " blocks=" + corrTypes);

        boolean wakeupLoggers;
        // LIST never wakes loggers and REACHABLE always does. Any other mode wakes them only for
        // DRIVEBY projects.
        switch (searchMode) {

            case LIST:
                wakeupLoggers = false;
                break;
            case REACHABLE:
                wakeupLoggers = true;
                break;
            default:
                wakeupLoggers = project.getOperatingType() == OperatingType.DRIVEBY;
                break;
        }

        // Waking loggers forces the configured wakeup duration to 0. The log line below shows that
        // forced value.
        if (wakeupLoggers) {
            loggerWakeupDuration = 0;
        }

        log.info("StartSync Wakeup=" + loggerWakeupDuration + " loggerLockMin=" + loggerLockMinutes + " setLinkTime=" + sett.isSetLinkTime());
        this.syncSettings = new CorrSettings(serials, loggerWakeupDuration, wakeupLoggers, !aNoDbUpdate,
                noiseStart, noiseNumberStamps, noiseInterval, 0, radioWindow, corrActive, !aNoDbUpdate,
                corrStart, corrSamplingFactor, corrTypes, corrPause, signal, corrSignalType, loggerLockMinutes);
        this.syncSettings.setWakeupDuration(sett.isSetLinkTime());
        this.syncSettings.setStartNow(startNow);

        // A deferred sync reuses the settings object built here when doWhenConnected runs.
        if (this.connState == ConnState.READY) {
            beginSync(this.syncSettings);
        } else {
            pendingAction = PendingAction.SYNCHRONIZE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(aLinkName);
            }
        }
    }

    public void startLinkUpdate(String updateFile, String linkName) {
        memoryDump = new MemoryDump(updateFile);
        // Only galnezo and easyscanlink dumps that loaded fully are accepted. Anything else
        // returns without queuing an action or sending a message.
        if (memoryDump.getDeviceType() != MemoryDump.DeviceType.GALNEZO && memoryDump.getDeviceType() != MemoryDump.DeviceType.EASYSCANLINK)
            return;
        if (memoryDump.getLoadState() != MemoryDump.LoadState.OK) return;

        if (this.connState == ConnState.READY) {
            startGalnezoUpdate();
        } else {
            pendingAction = PendingAction.START_LINK_UPDATE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * Maps the dump's device type to an update target. Every type other than AlphaV2 and
     * AlphaV1Ethernet is sent as ALPHA_GSM, using the serial stored by startAlphaUpdate.
     */
    public void sendAlphaUpdate() {
        ZonescanCommunication.TargetType alphaType;

        switch (memoryDump.getDeviceType()) {
            case AlphaV2:
                alphaType = ZonescanCommunication.TargetType.ALPHAV2;
                break;
            case AlphaV1Ethernet:
                alphaType = ZonescanCommunication.TargetType.ALPHA_ETHERNET;
                break;
            default:
                alphaType = ZonescanCommunication.TargetType.ALPHA_GSM;
                break;
        }

        zonescan.startUpdate(alphaType, memoryDump, alphaUpdateId);
    }

    /**
     * Only the load state is checked here, so the target comes entirely from sendAlphaUpdate's
     * mapping. alphaUpdateId is stored even when the dump is rejected.
     */
    public void startAlphaUpdate(String updateFile, int alphaId, String linkName) {
        memoryDump = new MemoryDump(updateFile);
        alphaUpdateId = alphaId;
        if (memoryDump.getLoadState() != MemoryDump.LoadState.OK) return;

        if (this.connState == ConnState.READY) {
            sendAlphaUpdate();
        } else {
            pendingAction = PendingAction.START_ALPHA_UPDATE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * Only fully loaded logger dumps are accepted. The id array is cloned so that later changes by
     * the caller do not alter the sequence, and the index restarts at 0 for the new batch.
     */
    public void startLoggerUpdate(int[] loggerIds, String updateFile, String linkName) {
        memoryDump = new MemoryDump(updateFile);
        if (memoryDump.getDeviceType() != MemoryDump.DeviceType.LOGGER) return;
        if (memoryDump.getLoadState() != MemoryDump.LoadState.OK) return;
        this.loggerIndex = 0;
        this.loggerIds = loggerIds.clone();

        if (connState == ConnState.READY) {
            startNextLoggerUpdate();
        } else {
            pendingAction = PendingAction.START_LOGGER_UPDATE;
            if (connState != ConnState.CONNECTING && connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }

    }

    /**
     * Like the other request methods below: arguments go into fields first, so that
     * doWhenConnected can replay the same call once the link is READY. A connect is started only
     * when none is under way.
     */
    public void requestLoggerState(int loggerSerial, String linkName) {
        param1 = loggerSerial;

        if (this.connState == ConnState.READY) {
            zonescan.startMonitoring(loggerSerial);
        } else {
            pendingAction = PendingAction.LOGGER_STATE_CONTINOUS;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * All three values are kept so that a deferred test runs with the same parameters.
     */
    public void startConnectionTest(int loggerSerial, int samplingFactor, int duration, String linkName) {
        param1 = loggerSerial;
        param2 = samplingFactor;
        param3 = duration;

        if (this.connState == ConnState.READY) {
            zonescan.startConnectionTest(loggerSerial, samplingFactor, duration);
        } else {
            pendingAction = PendingAction.CONNECTION_TEST;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * The serial is stored in alphaParam and sent with an alpha query, both now and on replay.
     */
    public void startAntennaSearch(int loggerSerial, String linkName) {

        alphaParam = loggerSerial;
        if (this.connState == ConnState.READY) {
            zonescan.sendAlphaQuery(loggerSerial);
        } else {
            pendingAction = PendingAction.ALPHA_START_ANTENNASEARCH;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * The model is kept alongside the serial because startConnect and createAlphaDevice both need
     * it on replay.
     */
    public void requestAlphaState(int alphaSerial, AlphaModel model, String linkName) {
        alphaParam = alphaSerial;
        alphaModel = model;
        if (this.connState == ConnState.READY) {
            zonescan.startConnect(alphaParam, alphaModel);
        } else {
            pendingAction = PendingAction.ALPHA_STATE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * Assumes memoryDump and zonescan are set, as startLinkUpdate or doWhenConnected ensure before
     * calling it.
     */
    public void startGalnezoUpdate() {
        zonescan.startUpdate(ZonescanCommunication.TargetType.GALNEZO, memoryDump, 0);
    }

    public void readAlphaParameter(int alphaSerial, AlphaModel model, String linkName) {
        alphaParam = alphaSerial;
        alphaModel = model;
        if (this.connState == ConnState.READY) {
            zonescan.createAlphaDevice(alphaSerial, model);
        } else {
            pendingAction = PendingAction.ALPHA_READ_PARAMETER;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    public void readAlphaLogFile(int alphaSerial, AlphaModel model, String linkName) {
        alphaParam = alphaSerial;
        alphaModel = model;
        if (this.connState == ConnState.READY) {
            zonescan.startTransmit(alphaSerial);
        } else {
            pendingAction = PendingAction.ALPHA_READ_LOGFILE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * The whole settings object is stored and written later as it is, so changes made by the
     * caller before READY would be included.
     */
    public void writeParameter(CommSettings settings, String linkName) {
        commSettings = settings;
        if (this.connState == ConnState.READY) {
            zonescan.setAlphaDevice(settings);
        } else {
            pendingAction = PendingAction.ALPHA_WRITE_PARAMETER;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    public void readModemInitResult(int alphaSerial, String linkName) {
        alphaParam = alphaSerial;
        if (this.connState == ConnState.READY) {
            zonescan.connectAlpha(alphaSerial);
        } else {
            pendingAction = PendingAction.ALPHA_READ_MODEMINITRESULT;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * The wakeup value is replayed from wakeupTime by the SEND_WAKEUP action.
     */
    public void sendWakeup(int wakeup, String linkName) {
        wakeupTime = wakeup;
        if (this.connState == ConnState.READY) {
            zonescan.startWakeup(wakeup);
        } else {
            pendingAction = PendingAction.SEND_WAKEUP;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    public void requestGpsState(int alphaSerial, String linkName) {
        alphaParam = alphaSerial;
        if (this.connState == ConnState.READY) {
            zonescan.requestSatelliteStatus(alphaSerial);
        } else {
            pendingAction = PendingAction.ALPHA_GPS_STATE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    public void startGps(int alphaSerial, String linkName) {
        alphaParam = alphaSerial;
        if (this.connState == ConnState.READY) {
            zonescan.switchSatelliteOn(alphaSerial);
        } else {
            pendingAction = PendingAction.ALPHA_START_GPS;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    public void stopGps(int alphaSerial, String linkName) {
        alphaParam = alphaSerial;
        if (this.connState == ConnState.READY) {
            zonescan.switchSatelliteOff(alphaSerial);
        } else {
            pendingAction = PendingAction.ALPHA_STOP_GPS;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    public void sendTestMail(int alphaSerial, String linkName) {
        alphaParam = alphaSerial;
        if (this.connState == ConnState.READY) {
            zonescan.sendMeasureStart(alphaSerial);
        } else {
            pendingAction = PendingAction.ALPHA_SENDTESTMAIL;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * Installation mode goes in alphaParam2, the only request that uses a second alpha field.
     */
    public void setInstallationMode(int serialNo, int installationMode, String linkName) {
        alphaParam = serialNo;
        alphaParam2 = installationMode;
        if (this.connState == ConnState.READY) {
            zonescan.sendSetAddress(serialNo, installationMode);
        } else {
            pendingAction = PendingAction.ALPHA_SET_INSTALLATIONMODE;
            if (this.connState != ConnState.CONNECTING && this.connState != ConnState.CONNECTED) {
                connectLink(linkName);
            }
        }
    }

    /**
     * Both helpers do nothing when no communication object exists, for example after disconnect.
     */
    public void stopTimer() {
        if (zonescan != null) {
            zonescan.stopTimer();
        }
    }

    public void clearTestFlag() {
        if (zonescan != null) {
            zonescan.clearTestFlag();
        }
    }

    /**
     * No duplicate check is made, so a messenger registered twice receives each message twice
     * until one unregister removes one entry.
     */
    public void registerMessenger(Messenger messenger) {
        messengers.add(messenger);
    }

    public void unregisterMessenger(Messenger messenger) {
        messengers.remove(messenger);
    }

    /**
     * Iterates backwards so that removing a failed messenger at i does not shift the ones not yet
     * visited. Each target gets its own copy, because a Message handed to send belongs to the
     * receiving queue and cannot be sent again.
     */
    protected void sendMessage(Message message) {
        for (int i = messengers.size() - 1; i >= 0; --i) {
            try {
                Message msg = new Message();
                msg.copyFrom(message);
                messengers.get(i).send(msg);
            } catch (RemoteException e) {
                messengers.remove(i);
            }
        }
    }

    /**
     * Replays the queued request using the fields saved when it was made. The action is reset to
     * NOTHING afterwards, so a later READY repeats nothing unless a request or the reconnect path
     * sets an action again.
     */
    protected void doWhenConnected() {
        log.info("Galnezo connected doWhenConnected=" + pendingAction);

        switch (pendingAction) {

            case ALPHA_STATE:
                zonescan.startConnect(alphaParam, alphaModel);
                break;

            case ALPHA_READ_PARAMETER:
                zonescan.createAlphaDevice(alphaParam, alphaModel);
                break;

            case ALPHA_WRITE_PARAMETER:
                zonescan.setAlphaDevice(commSettings);
                break;

            case ALPHA_READ_LOGFILE:
                zonescan.startTransmit(alphaParam);
                break;

            case ALPHA_SENDTESTMAIL:
                zonescan.sendMeasureStart(alphaParam);
                break;

            case ALPHA_SET_INSTALLATIONMODE:
                zonescan.sendSetAddress(alphaParam, alphaParam2);
                break;

            case ALPHA_START_ANTENNASEARCH:
                zonescan.sendAlphaQuery(alphaParam);
                break;

            case ALPHA_READ_MODEMINITRESULT:
                zonescan.connectAlpha(alphaParam);
                break;

            case SYNCHRONIZE:
                beginSync(syncSettings);
                break;

            case CONNECTION_TEST:
                zonescan.startConnectionTest(param1, param2, param3);
                break;

            case LOGGER_STATE_CONTINOUS:
                zonescan.startMonitoring(param1);
                break;

            case LOGGER_STATE_SINGLE:
                zonescan.resumeConnection(param1);
                break;

            case START_LINK_UPDATE:
                startGalnezoUpdate();
                break;

            case START_ALPHA_UPDATE:
                sendAlphaUpdate();
                break;

            case START_LOGGER_UPDATE:
                startNextLoggerUpdate();
                break;

            case SEND_WAKEUP:
                zonescan.startWakeup(wakeupTime);
                break;

            case ALPHA_START_GPS:
                zonescan.switchSatelliteOn(alphaParam);
                break;

            case ALPHA_GPS_STATE:
                zonescan.requestSatelliteStatus(alphaParam);
                break;

            case ALPHA_STOP_GPS:
                zonescan.switchSatelliteOff(alphaParam);
                break;

            default:
                break;
        }

        pendingAction = PendingAction.NOTHING;
    }

    /**
     * Sends the info with what code 2. It is protected so a subclass can override it; the empty
     * hooks below receive forwarded handler events in the same way.
     */
    protected void forwardLoggerInfo(LoggerInfo loggerInfo) {
        sendMessage(Message.obtain(null, 2, loggerInfo));
    }

    protected void onLinkStatus(LinkStatusEvent event) {
    }

    protected void onParameter(ParameterEvent event) {
    }

    protected void onTimeout() {
    }

    protected void onSyncEvent(SyncEvent event) {
    }

    /**
     * Sets bound, which the countdown thread reads when its wait ends.
     */
    @Override
    public IBinder onBind(Intent intent) {
        log.info("onBind");
        bound = true;
        return binder;
    }

    /**
     * A fixed pool of one thread per CPU with a 200-slot queue. CallerRunsPolicy makes the
     * submitting thread run a task itself when the queue is full, so no sync data task is
     * rejected, but that caller blocks for the task's duration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        int cpuCount = Runtime.getRuntime().availableProcessors();

        executor = new ThreadPoolExecutor(cpuCount, cpuCount,
                1, TimeUnit.MINUTES,
                new ArrayBlockingQueue<Runnable>(200, false),
                new ThreadPoolExecutor.CallerRunsPolicy());

        bluetooth.registerReceivers(getApplicationContext());

        String channelID = AppUtils.getAppName(getApplicationContext());
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id equals the one showNotification
        // uses, so its notifications land in this channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.setDescription("Acme Notify Channel");
            if (manager != null) {
                manager.createNotificationChannel(notificationChannel);
            }
        }

        soundPlayer = new SoundPlayer(this);
    }

    /**
     * Hides the notification and releases Bluetooth before the pool shuts down. Tasks already
     * submitted still run, because shutdown does not cancel them.
     */
    @Override
    public void onDestroy() {
        log.info("onDestroy");
        hideNotification();

        bluetooth.unregisterReceivers();
        bluetooth.close();
        if (executor != null) {
            executor.shutdown();
        }

        if (zonescan != null) {
            zonescan.resetPending();
        }

        // join returns only after the countdown's wait ends, which can take up to 15 seconds
        // because nothing in this class notifies or interrupts it.
        if (countdownThread != null) {
            try {
                countdownThread.join();
            } catch (InterruptedException ex) {
                //just ignore
            }
        }

        if (soundPlayer != null) {
            soundPlayer.release();
        }
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        log.info("onRebind");
        bound = true;
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it. An unbound
     * start outside a sync arms the countdown.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log.info("onStartCommand");
        if (!bound && !syncActive) {
            startCountdown();
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind instead of onBind for later binds, which sets
     * bound again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        log.info("onUnbind");
        bound = false;

        if (!syncActive) {
            startCountdown();
        }

        return true;

    }

    /**
     * One constant per request that can wait for the link. NOTHING means a READY state triggers no
     * command.
     */
    private enum PendingAction {
        NOTHING, LOGGER_STATE_CONTINOUS, LOGGER_STATE_SINGLE, SYNCHRONIZE, START_LOGGER_UPDATE, START_LINK_UPDATE,
        START_ALPHA_UPDATE, CONNECTION_TEST, ALPHA_STATE, ALPHA_READ_PARAMETER, ALPHA_WRITE_PARAMETER,
        ALPHA_SENDTESTMAIL, ALPHA_SET_INSTALLATIONMODE, ALPHA_READ_LOGFILE, SEND_WAKEUP, ALPHA_START_ANTENNASEARCH, ALPHA_READ_MODEMINITRESULT, ALPHA_START_GPS, ALPHA_GPS_STATE, ALPHA_STOP_GPS
    }

    /**
     * Cancels the same fixed id that showNotification uses, and only when a notification was
     * posted.
     */
    private void hideNotification() {
        if (notificationShown) {
            notificationShown = false;
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.cancel(57843909);
            }
        }
    }

    /**
     * Waits up to 15000 ms on its own monitor. It then checks bound and syncActive as they are at
     * that moment, so a bind or sync started during the wait keeps the service alive.
     */
    private class CountdownThread extends Thread {
        private int timeoutMillis = 15000;

        @Override
        public void run() {
            log.info("Countdown started");
            synchronized (this) {
                try {
                    this.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    //Do nothing
                }
            }


            log.info("Countdown stopped. isBound: " + bound + " syncActive: " + syncActive);
            if (!bound && !syncActive) {
                stopSelf();
            }
        }
    }

    /**
     * Turns communication callbacks into client Messages with one fixed what code per event kind.
     * It also drives the notification, the pending-action replay, reconnects and the database
     * tasks.
     */
    private class LinkEventHandler extends ListenerAdapter {


        /**
         * A negative report is stored as 0, and the first reading is always taken. After that only
         * a drop of more than 1 updates the level: from 80, a report of 79 is ignored, 78 gives 80
         * - 78 = 2 and updates, and 85 is ignored.
         */
        private void updateBattery(AlphaStatusEvent event) {
            int newLevel = event.getStatus().getBattery();

            if (newLevel < 0) {
                batteryLevel = 0;
                showNotification();
                return;
            }

            if (batteryLevel == -1) {
                batteryLevel = newLevel;
                showNotification();
            } else {
                if (batteryLevel - newLevel > 1) {
                    batteryLevel = newLevel;
                    showNotification();
                }
            }
        }

        /**
         * Waits on each future in order. A failed or interrupted task is logged without stopping
         * the wait for the rest. The database backup runs only when at least one update was
         * pending.
         */
        private void flushDbUpdates() {
            if (!dbUpdates.isEmpty()) {
                log.info("Waiting for db update threads to finish " + dbUpdates.size());
                for (Future<Void> future : dbUpdates) {
                    try {
                        future.get();
                    } catch (InterruptedException | ExecutionException ex) {
                        log.error("database update interrupted " + ExceptionUtils.getStackTrace(ex));
                    }
                }

                dbUpdates.clear();
                log.info("Finished waiting for db update threads. ");

                AppUtils.backupDatabase(GalnezoService.this, PrefsUtil.getDatabaseName(GalnezoService.this), PrefsUtil.getDatabaseVersion());
            }
        }

        @Override
        public void onLoggerInfo(LoggerInfoEvent event) {
            forwardLoggerInfo(event.getInfo());
        }

        /**
         * On SYNC_FINISHED, pending database writes finish before clients receive the event with
         * what code 3. syncActive is cleared before the countdown is armed, so the countdown can
         * stop an unbound service.
         */
        @Override
        public void onSync(SyncEvent event) {

            if (event.getStatus() == MeasurementStatus.SYNC_FINISHED) {

                if (!noDbUpdate) {
                    flushDbUpdates();
                }

                log.info("SYNC_FINISHED");
                syncActive = false;
                if (!bound) {
                    startCountdown();
                }
            }

            sendMessage(Message.obtain(null, 3, event));

            // Sound is played only for a sync whose settings are active. Every other event is
            // still forwarded and passed to onSyncEvent.
            if (syncSettings != null && syncSettings.active) {
                soundPlayer.play(event);
            }

            onSyncEvent(event);

        }

        @Override
        public void onLinkStatus(LinkStatusEvent event) {
            GalnezoService.this.onLinkStatus(event);
        }

        /**
         * For logger dumps, both COMPLETED and ERROR start the next logger, so one failed transfer
         * does not stop the batch. Other dump types never chain.
         */
        @Override
        public void onProgress(ProgressEvent event) {
            log.info("Update: " + event.getStatus().getUpdateProgress() + " " + event.getPercent() + "%");
            sendMessage(Message.obtain(null, 8, event));

            if ((event.getStatus().getUpdateProgress() == TransferState.COMPLETED || event.getStatus().getUpdateProgress() == TransferState.ERROR) && memoryDump.getDeviceType() == MemoryDump.DeviceType.LOGGER) {
                startNextLoggerUpdate();
            }
        }

        /**
         * Only indexes 35 and 37 reach clients, as what codes 18 and 17. Every other index is
         * dropped.
         */
        @Override
        public void onChannelData(ChannelDataEvent event) {

            switch (event.getIndex()) {
                case 35:
                    sendMessage(Message.obtain(null, 18, new LogTimeTable(event.getValues())));
                    break;

                case 37:
                    sendMessage(Message.obtain(null, 17, null));
                    break;
            }
        }

        @Override
        public void onAlphaState(AlphaStateEvent event) {
            sendMessage(Message.obtain(null, 10, event.getState()));
        }

        @Override
        public void onConnectionTest(ConnectionTestEvent event) {
            sendMessage(Message.obtain(null, 9, event));
        }

        @Override
        public void onLoggerEvent(LoggerEvent event) {
            sendMessage(Message.obtain(null, 5, event.getCount()));
        }

        @Override
        public void onStart() {
            sendMessage(Message.obtain(null, 12, null));
        }

        /**
         * The version is stored before updateBattery, so a notification posted there already shows
         * the new version.
         */
        @Override
        public void onAlphaStatus(AlphaStatusEvent status) {
            version = status.getStatus().getVersion();
            updateBattery(status);
        }

        @Override
        public void onStop() {
            sendMessage(Message.obtain(null, 14, null));
        }

        @Override
        public void onReceive(ReceiveEvent event) {
            sendMessage(Message.obtain(null, 7, event));
        }

        @Override
        public void onSettings(CommSettingsEvent event) {
            sendMessage(Message.obtain(null, 11, event));
        }

        @Override
        public void onParameter(ParameterEvent event) {
            GalnezoService.this.onParameter(event);
        }

        @Override
        public void onTimeout() {
            GalnezoService.this.onTimeout();
        }

        /**
         * Each event becomes one task whose future is kept for flushDbUpdates. With
         * CallerRunsPolicy the task may run on the calling thread when the queue is full.
         */
        @Override
        public void onSyncData(SyncDataEvent event) {

            if (!noDbUpdate) {

                if (event == null) {
                    log.warn("SynchronizationDataEvent is null!");
                } else {
                    log.info("started database update for the logger " + event.getLoggerId());
                    DatabaseUpdateTask task = new DatabaseUpdateTask(event);
                    dbUpdates.add(executor.submit(task));
                }
            }
        }

        @Override
        public void onProfile(ProfileEvent event) {
            sendMessage(Message.obtain(null, 19, event));
        }

        /**
         * The state is stored and forwarded before any reaction. On READY the notification is
         * shown and the pending action replayed, then the retry counter resets.
         */
        @Override
        public void onConnectionState(ConnectionStateEvent event) {
            connState = event.getState();
            sendMessage(Message.obtain(null, 1, event));

            switch (connState) {
                case CONNECTING:
                    batteryLevel = -1;
                    break;

                case READY:
                    showNotification();
                    doWhenConnected();
                    reconnectCount = 0;
                    break;

                // disconnect sets connState to DISCONNECTED, so the reconnect check below also
                // applies after these three states.
                case GALNEZO_NOT_FOUND:
                case GALNEZO_NOT_PAIRED:
                case BLUETOOTH_OFF:
                    disconnect();
                    break;

                case DISCONNECTED:
                    hideNotification();
                    disconnect();
                    break;

                default:
                    break;
            }

            // Retries while a sync is active and fewer than 5 attempts were made, that is with
            // counts 0 through 4. disconnect has nulled zonescan, so connectLink builds a new
            // communication object.
            if (connState == ConnState.DISCONNECTED && syncSettings != null && syncSettings.active && syncActive && reconnectCount < 5) {
                syncSettings.setLoggerSerials(loggerSerials);
                pendingAction = PendingAction.SYNCHRONIZE;
                connectLink(linkName);
                reconnectCount++;
                log.info("reconnecting link " + linkName + " try " + reconnectCount);
            }

        }

        @Override
        public void onReset() {
            sendMessage(Message.obtain(null, 16, null));
        }

        @Override
        public void onLogList(LogListEvent event) {
            sendMessage(Message.obtain(null, 15, event));
        }

        @Override
        public void onDone() {
            sendMessage(Message.obtain(null, 13, null));
        }


    }

    /**
     * Returns the service object itself, giving clients in the same process direct access to its
     * public methods.
     */
    public class LocalBinder extends Binder {
        public GalnezoService getService() {
            return GalnezoService.this;
        }
    }

    /**
     * Runs on the executor and writes one logger's sync data: a measurement per record, at most
     * one sound signal, and the logger's latest device state.
     */
    private class DatabaseUpdateTask implements Callable<Void> {
        private final SyncDataEvent syncData;


        DatabaseUpdateTask(SyncDataEvent event) {
            syncData = event;
        }

        /**
         * Saves the signal blocks, then logs a summary. Three blocks of 4096 values at 1024 Hz log
         * as "3 * 4s". No blocks or a zero sampling rate logs "0", which avoids dividing by zero.
         */
        private void logSoundSignal(DataHeader header, SoundSignal soundSignal, LoggerDeployment deployment, Measurement measurement) {
            MeasurementConverter.saveSignalBlocks(header, soundSignal, measurement);

            int loggerSerial = deployment.getDevice() != null ? deployment.getDevice().getSerialNo() : 0;
            String blockInfo = soundSignal.getSignalBlocks() != null &&
                    soundSignal.getSignalBlocks().length > 0 && soundSignal.getSamplingRate() != 0 ? soundSignal.getSignalBlocks().length + " * " + soundSignal.getSignalBlocks()[0].getNumSignalValues() / soundSignal.getSamplingRate() + "s" : "0";

            log.info("createSoundSignal for logger {} start at {}  freq {}Hz  length {}  type {}", loggerSerial, soundSignal.getMeasStartTime(), soundSignal.getSamplingRate(), blockInfo, soundSignal.getSoundSignalType());
        }

        /**
         * Returns null for a missing time. The current deployment is reused when its deploy time
         * is strictly before the measurement and it is either not collected or collected strictly
         * after. Otherwise the database is asked, which can also return null.
         */
        private LoggerDeployment findDeployment(LoggerDeployment current, Project project, int loggerId, Date measTime) {
            if (measTime == null) {
                return null;
            }

            //check if this deployment is the right one
            if (current != null && current.getDeployTime() != null) {
                if (current.getDeployTime().before(measTime) && (current.getCollectTime() == null || current.getCollectTime().after(measTime))) {
                    return current;
                }
            }

            //if not look up in database
            return SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().findLoggerDeploymentForProjectAndSerialNoAtTime(project.getId(), loggerId, measTime);
        }

        /**
         * True as soon as any record's time falls inside some deployment of this logger in the
         * project. That decides whether records without a deployment are reported as skipped.
         */
        private boolean hasDeployment(Project2 project) {
            for (int i = 0; i < syncData.getRecordCount(); i++) {
                DailyRecord record = syncData.getRecord(i);

                if (SelectionManager.getInstance().getTimelineStats().findDeploymentForProjectAndSerialNoAtTime(project.getId(), syncData.getLoggerId(), record.getDateTime()) != null) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Nothing is written when no record matched a deployment. Otherwise the device fields are
         * copied from the logger info and lastDataRcvd is set to the current time.
         */
        private void updateLogger(LoggerDeployment deployment) {
            if (deployment == null) return;

            LoggerInfo info = syncData.getLoggerInfo();
            Logger logger = deployment.getDevice();
            logger.setVersion(info.channelCount);
            logger.setDeviceTime(info.time);
            logger.setOperateStartTime(DateFormats.toDate(info.mode));
            logger.setOperateStopTime(DateFormats.toDate(info.version));
            SelectionManager.getInstance().getSpanStats().updateLogger(logger);

            deployment.setLastDataRcvd(new Date());
            SelectionManager.getDatabaseManager().getDb().getLoggerDeploymentDao().update(deployment);

        }

        @Override
        public Void call() {
            log.info("started database update for the logger " + syncData.getLoggerId());

            DataHeader header = syncData.getHeader();
            SoundSignal soundSignal = MeasurementConverter.toSoundSignal(header);
            Project project = SelectionManager.getDatabaseManager().getDb().getProjectDao().queryForId(projectId);
            Database<Date, Date, Date> db = SelectionManager.getInstance().getDataProvider();
            // Computed once over all records, so skipped-record messages are sent only when no
            // record of this logger has a deployment at all.
            boolean loggerDeployed = hasDeployment(project);

            LoggerDeployment current = null;
            LoggerDeployment last = null;

            for (int i = 0; i < syncData.getRecordCount(); i++) {
                DailyRecord record = syncData.getRecord(i);
                current = findDeployment(current, project, syncData.getLoggerId(), record.getDateTime());

                if (current == null) {
                    //no deployment for this logger found
                    if (!loggerDeployed) {
                        //no record of this logger has a deployment in the project
                        SyncEvent event = new SyncEvent(this, MeasurementStatus.MEASUREMENT_SKIPPED, syncData.getLoggerId(), 0, 0, SyncEvent.SyncOutcome.SUCCESSFUL);
                        event.setConfig(new ConfigHolder(record, header));
                        sendMessage(Message.obtain(null, 3, event));
                    }
                    continue;
                }

                // A measurement is created for each record that has a deployment. Its histogram is
                // saved only for a non-negative base value.
                Measurement measurement = MeasurementConverter.createMeasurement(current, record, syncData.getLoggerId());

                db.getTimelineDao().setRange(measurement.getMeasStartTime(), measurement.getMeasStartTime(), current.getArea().getId(), 2160);

                if (record.getBaseValue() >= 0) {
                    MeasurementConverter.saveHistogram(record, measurement);
                }

                if (header != null) {

                    Date signalTime = header.getStartTime(0);
                    Date histoTime = measurement.getMeasStartTime();

                    //attach the signal to the last record, to a record before it or to one within half a day of it
                    boolean logSignal = i == syncData.getRecordCount() - 1 || histoTime.before(signalTime) || Math.abs(signalTime.getTime() - histoTime.getTime()) <= 43200000L;

                    if (logSignal) {
                        logSoundSignal(header, soundSignal, current, measurement);
                        // Clearing header means the signal is attached to at most one measurement.
                        header = null;
                    }
                }

                last = current;
            }

            // Uses the deployment of the last record that produced a measurement.
            updateLogger(last);

            // A signal no record took, for example when there are no records or none has a
            // deployment, gets its own measurement without a histogram at the signal's start time.
            if (header != null) {
                current = findDeployment(current, project, syncData.getLoggerId(), soundSignal.getMeasStartTime());

                if (current != null) {
                    Measurement measurement = MeasurementConverter.createMeasurementNoHistogram(current, syncData.getLoggerInfo(), header, syncData.getLoggerId());
                    db.getTimelineDao().setRange(measurement.getMeasStartTime(), measurement.getMeasStartTime(), current.getArea().getId(), 2160);
                    logSoundSignal(header, soundSignal, current, measurement);
                } else {
                    log.error("no deployment for logger " + syncData.getLoggerId() + " at " + soundSignal.getMeasStartTime());
                }
            }

            // DATA_AVAILABLE is sent only after all writes for this logger are done, with the same
            // sound rule as onSync.
            SyncEvent event = new SyncEvent(this, MeasurementStatus.DATA_AVAILABLE, syncData.getLoggerId(), 0, 0, SyncEvent.SyncOutcome.SUCCESSFUL);
            sendMessage(Message.obtain(null, 3, event));
            if (syncSettings != null && syncSettings.active) {
                soundPlayer.play(event);
            }
            log.info("Finishing db update thread!!");
            return null;
        }
    }


}
