package app.settings.sync;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;
import android.os.Message;

import app.galnezo.AlphaState;
import app.galnezo.CommSettings;
import app.galnezo.CommSettingsEvent;
import app.galnezo.ConnectionTestEvent;
import app.galnezo.LogListEvent;
import app.galnezo.LogTimeTable;
import app.galnezo.LoggerInfo;
import app.galnezo.MeasurementStatus;
import app.galnezo.ProfileEvent;
import app.galnezo.ProgressEvent;
import app.galnezo.SyncEvent;
import app.device.AlphaModel;
import app.resources2.StringResources;
import app.data.export.MeasurementConverter;

import eu.alvavan.common.android.io.bluetooth.GalnezoService;

/**
 * Binds to GalnezoService and, once bound, starts the action chosen by contactType. Incoming
 * messages are routed by msg.what, and results go to the ContactListener given to the constructor.
 * All callbacks run on the handler's Looper thread.
 */
public class ContactController extends BaseGalnezoHandler {

    /**
     * Fixed at construction; decides what onGalnezoConnected starts.
     */
    private ConnectionType contactType;

    /** Alpha type to use */
    private AlphaModel alphaType;

    /** loggerNo or device address to test */
    private int deviceNo = -1;

    /** remote loggerNo or device address to test */
    private int remoteSerialNo = -1;

    /**
     * -1 until setMasterAntenna is called, and passed unchanged to startConnectionTest.
     */
    private int masterAntennaConnector = -1;

    /**
     * Constructs parent handler object.
     *
     * @param type     communication type.
     * @param context  context instance.
     * @param listener listener instance to notify.
     */
    public ContactController(final ConnectionType type, final Context context, final ContactListener listener) {
        super(context, listener);

        this.contactType = type;
    }

    /**
     * Handles ids 11 to 19. A payload of the wrong type, null included, is dropped without
     * notifying the listener. Ids 12, 13, 14, 16 and 17 carry no payload that is read.
     */
    private void dispatchSyncMessage(final Message msg) {
        if (listener == null) {
            logger.info("Sync listener is null ");
            return;
        }

        switch (msg.what) {
            case 11: // alpha settings received
                final Object ovj = msg.obj;
                if (!(ovj instanceof CommSettingsEvent)) {
                    return;
                }
                final CommSettingsEvent settingsEvent = (CommSettingsEvent) ovj;
                logger.info("onAlphaSettingsReceived " + "result received  " + settingsEvent);
                getSyncListener().onSettingsReceived(settingsEvent.getSettings());
                break;
            case 12: // alpha settings transferred
                logger.info("onAlphaSettingsTransferred " + "result received  ");
                getSyncListener().onSettingsTransferred();
                break;
            case 13: // alpha test email sent
                logger.info("onAlphaTestEmailRequestCompleted " + "result received  ");
                getSyncListener().onTestEmailSent();
                break;
            case 14: // alpha in installation mode
                logger.info("onAlphaInstallationMode " + "result received  ");
                getSyncListener().onAlphaInstallationMode();
                break;
            case 17: // alpha antenna search started
                logger.info("onAlphaAntennaSearchStarted " + "result received  ");
                getSyncListener().onAntennaSearchStarted();
                break;
            case 16: // alpha not reached
                logger.error("onAlphaNotReached " + "result received  ");
                getSyncListener().onAlphaNotReached();
                break;
            case 15: // alpha log file received
                Object ovjv = msg.obj;
                if (!(ovjv instanceof LogListEvent)) {
                    return;
                }
                final LogListEvent logListEvent = (LogListEvent) ovjv;
                logger.info("onAlphaLogFileReceived " + "result received  " + logListEvent);
                getSyncListener().onLogFileReceived(logListEvent.getList());
                break;
            case 18: // alpha modem init result
                Object ovjo = msg.obj;
                if (!(ovjo instanceof LogTimeTable)) {
                    return;
                }
                final LogTimeTable timeTable = (LogTimeTable) ovjo;
                logger.info("onAlphaModelInitResult " + "result received  " + timeTable);
                getSyncListener().onModemInit(timeTable);
                break;
            case 19: // alpha gps state
                Object ovjg = msg.obj;
                if (!(ovjg instanceof ProfileEvent)) {
                    return;
                }
                final ProfileEvent profileEvent = (ProfileEvent) ovjg;
                logger.info("onAlphaGPSStateReceived " + "result received  " + profileEvent);
                getSyncListener().onGpsState(profileEvent.getPayload());
                break;
            default:
                // noop
                break;
        }
    }

    private void handleAlphaState(final AlphaState event) {
        if (listener == null) {
            logger.info("Sync listener is null ");
            return;
        }
        logger.info("onAlphaState " + "result received  " + event);
        getSyncListener().onAlphaState(event);
    }

    /**
     * Notifies about connection test result.
     *
     * @param event sync event.
     */
    private void handleConnectionTest(final ConnectionTestEvent event) {
        if (listener == null) {
            logger.info("Sync listener is null ");
            return;
        }
        logger.info("onConnectionTest " + "result received  " + event);
        getSyncListener().onConnectionTest(event);
    }

    /**
     * Forwards firmware update progress to listener.
     *
     * @param msg firmware update progress information.
     */
    private void handleFirmwareProgress(final Message msg) {
        final Object obj = msg.obj;

        if (!(obj instanceof ProgressEvent)) {
            return;
        }

        final ProgressEvent progressEvent = (ProgressEvent) obj;

        if (listener == null) {
            logger.info("communication client listener is null ");
            return;
        }

        logger.info("onFirmwareUpdateProgress " + " " + progressEvent);
        getSyncListener().onFirmwareProgress(progressEvent);
    }

    /**
     * Notifies about logger or repeater state reception.
     *
     * @param event galnezo event.
     */
    private void handleLoggerState(final LoggerInfo event) {
        if (listener == null) {
            logger.info("Sync listener is null ");
            return;
        }
        logger.info("onLoggerOrRepeaterState " + "result received  " + event);
        getSyncListener().onLoggerState(event);
    }

    /**
     * Notifies about wakeup end time instance.
     *
     * @param msg galnezo wakeup message
     */
    private void handleWakeup(final SyncEvent msg) {
        if (listener == null) {
            logger.info("communication client listener is null ");
            return;
        }

        // Only WAKEUP status is forwarded; other statuses are dropped without a log.
        if (msg.getStatus() == MeasurementStatus.WAKEUP) {
            getSyncListener().onWakeup((msg).getEndTime());
        }
    }

    /**
     * Helper method for typecasting listener object.
     *
     * @return a casted listener instance.
     */
    private ContactListener getSyncListener() {
        // The constructor only accepts a ContactListener, so the cast holds unless the
        // package-visible field is replaced by another ClientListener.
        return (ContactListener) listener;
    }

    /**
     * Requests gps state from Alpha devices.
     *
     * @param alphaNo  alpha serial number.
     * @param linkPref selected link pattern
     */
    public void sendGpsStateRequest(final int alphaNo, final String linkPref) {
        // Unlike the base-class requests, these take the link pattern from the caller and never
        // read preferences. With no service, the call is logged and dropped.
        logger.info("sending gps state on alpha {} over Galnezo {}", alphaNo, linkPref);

        if (getService() != null) {
            getService().requestGpsState(alphaNo, linkPref);
        }
    }

    /**
     * Starts gps on Alpha devices.
     *
     * @param alphaNo  alpha serial number.
     * @param linkPref selected link pattern
     */
    public void startGps(final int alphaNo, final String linkPref) {
        logger.info("sending start gps on alpha {} over Galnezo {}", alphaNo, linkPref);

        if (getService() != null) {
            getService().startGps(alphaNo, linkPref);
        }
    }

    /**
     * Stops gps on Alpha devices.
     *
     * @param alphaNo  alpha serial number.
     * @param linkPref selected link pattern
     */
    public void stopGps(final int alphaNo, final String linkPref) {
        logger.info("sending stop gps on alpha {} over Galnezo {}", alphaNo, linkPref);

        if (getService() != null) {
            getService().stopGps(alphaNo, linkPref);
        }
    }

    /**
     * Requests to test e-mail sending from Alpha devices.
     *
     * @param alphaNo  alpha serial number.
     * @param linkPref selected link pattern
     */
    public void sendTestEmail(final int alphaNo, final String linkPref) {
        logger.info("sending test email from alpha {} over Galnezo {}", alphaNo, linkPref);

        if (getService() != null) {
            getService().sendTestMail(alphaNo, linkPref);
        }
    }

    /**
     * Sends a wake up request to devices.
     *
     * @param duration Wake up duration.
     * @param linkPref selected link pattern
     */
    public void wakeUpDevice(final int duration, final String linkPref) {
        logger.info("wake up duration {} over Galnezo {}", duration, linkPref);

        if (getService() != null) {
            getService().sendWakeup(duration, linkPref);
        }
    }

    /**
     * Setter for Alpha type to use during contacting.
     *
     * @param alphaType Alpha type.
     */
    public void setAlphaType(final AlphaModel alphaType) {
        this.alphaType = alphaType;
    }

    /**
     * Setter for device address to use during contacting.
     *
     * @param deviceNumber device address to use.
     */
    public void setLoggerNo(final int deviceNumber) {
        // Read by onGalnezoConnected, so it must be set before the binding completes to take
        // effect.
        this.deviceNo = deviceNumber;
    }

    /**
     * Setter for master antenna to use during contacting.
     *
     * @param masterAntennaConnector master antenna number.
     */
    public void setMasterAntenna(final int masterAntennaConnector) {
        this.masterAntennaConnector = masterAntennaConnector;
    }

    /**
     * Setter for remote device address to use during contacting.
     *
     * @param remoteLoggerNo remote device address to use.
     */
    public void setRemoteSerial(final int remoteLoggerNo) {
        this.remoteSerialNo = remoteLoggerNo;
    }

    /**
     * Turns Alpha devices to installation mode.
     *
     * @param alphaNo  alpha serial number.
     * @param duration Installation mode duration in seconds.
     * @param linkPref selected link pattern
     */
    public void startInstallationMode(final int alphaNo, final int duration, final String linkPref) {
        logger.info("start installation mode on alpha {} for {} secs over Galnezo {}", alphaNo, duration, linkPref);

        if (getService() != null) {
            getService().setInstallationMode(alphaNo, duration, linkPref);
        }
    }

    /**
     * Starts antenna search on an Alpha device.
     *
     * @param alphaNo  alpha serial number.
     * @param linkPref selected link pattern
     */
    public void startAntennaSearch(final int alphaNo, final String linkPref) {
        logger.info("start antenna search on alpha {} over Galnezo {}", alphaNo, linkPref);

        if (getService() != null) {
            getService().startAntennaSearch(alphaNo, linkPref);
        }
    }

    /**
     * Starts alpha state update over Galnezo.
     *
     * @param alphaNo   alpha model number to start in galnezo service.
     * @param alphaType alpha type to use.
     * @param linkPref  selected link pattern
     */
    public void startAlphaState(final int alphaNo, final AlphaModel alphaType, final String linkPref) {
        logger.info("start alpha state for alpha {} of type {} over Galnezo {}", alphaNo, alphaType, linkPref);

        if (getService() != null) {
            getService().requestAlphaState(alphaNo, alphaType, linkPref);
        }
    }

    /**
     * Starts connection test with Alpha devices.
     *
     * @param resultAddress address to test.
     * @param remoteDeviceAddress remote address to test.
     * @param masterAntennaConnector master antenna to use.
     * @param linkPref selected link pattern
     */
    public void startConnectionTest(final int resultAddress, final int remoteDeviceAddress, final int masterAntennaConnector, final String linkPref) {
        logger.info("start connection test with serial no {} and remote serial no {} masterAntennaConnector {} over Galnezo {}", resultAddress, remoteDeviceAddress, masterAntennaConnector, linkPref);

        if (getService() != null) {
            getService().startConnectionTest(resultAddress, remoteDeviceAddress, masterAntennaConnector, linkPref);
        }
    }

    /**
     * Starts logger or repeater state update over Galnezo.
     *
     * @param loggerAddress a device address to test.
     * @param linkPref      selected link pattern
     */
    public void startLoggerState(final int loggerAddress, final String linkPref) {
        logger.info("start continuous logger or repeater state for {} over Galnezo {}", loggerAddress, linkPref);

        if (getService() != null) {
            getService().requestLoggerState(loggerAddress, linkPref);
        }
    }

    /**
     * Starts galnezo device communication service.
     */
    public void startDeviceService() {
        // The binding completes asynchronously; onGalnezoConnected then starts the action chosen
        // by contactType.
        logger.info("Start device comm service");
        final Class serviceClass = GalnezoService.class;

        startGalnezoService(serviceClass);
    }

    /**
     * Stops the connection test over Galnezo.
     */
    public void stopConnectionTest() {
        logger.info("stop connection test");

        if (getService() != null) {
            getService().stopTimer();
        }
    }

    /**
     * Stops logger or repeater state update over Galnezo.
     */
    public void stopLoggerState() {
        logger.info("stop continuous logger or repeater state");

        if (getService() != null) {
            getService().clearTestFlag();
        }
    }

    /**
     * Requests settings transfer to the specified Alpha device.
     *
     * @param commSettings comm settings.
     * @param linkPref     selected link pattern
     */
    public void startSettingsTransfer(final CommSettings commSettings, final String linkPref) {
        logger.info("start settings transfer to alpha {} of type {} over Galnezo {}",
                commSettings.getLoggerNumber(), commSettings.getDevice(), linkPref);

        if (getService() != null) {
            getService().writeParameter(commSettings, linkPref);
        }
    }

    @Override
    protected void handleMessage2(final Message msg) {
        // Message ids: 1 link status, 2 logger or repeater state, 3 wakeup, 8 firmware progress, 9
        // connection test, 10 alpha state, 11 to 19 sync results. Other ids fall through to the
        // no-op base method.
        switch (msg.what) {
            case 8: // firmware update progress
                handleFirmwareProgress(msg);
                break;
            case 9: // connection test result
                // Ids 9, 2, 10 and 3 are cast without a type check, so the payload must be the
                // matching event type; a null payload passes the cast.
                handleConnectionTest((ConnectionTestEvent) msg.obj);
                break;
            case 2: // logger or repeater state
                handleLoggerState((LoggerInfo) msg.obj);
                break;
            case 10: // alpha state
                handleAlphaState((AlphaState) msg.obj);
                break;
            case 1: // link status
                handleLinkStatus(msg);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 17:
            case 15:
            case 18:
            case 16:
            case 19:
                dispatchSyncMessage(msg);
                break;
            case 3: // wakeup
                handleWakeup((SyncEvent) msg.obj);
                break;
            default:
                super.handleMessage2(msg);
                break;
        }
    }

    @Override
    protected void onGalnezoConnected(final ComponentName name, final IBinder service) {
        logger.info("onServiceConnected");

        // The cast succeeds only for a LocalBinder, that is a service bound within the same
        // process.
        final GalnezoService.LocalBinder binder = (GalnezoService.LocalBinder) service;
        setService(binder.getService());

        // Registered before the pattern check, so link status messages arrive even when no pattern
        // is stored.
        if (getService() != null) {
            getService().registerMessenger(replyMessenger != null ? replyMessenger : messenger);
        }

        // This pattern feeds the request methods below; connectGalnezo reads its link from
        // preferences separately.
        final String galneZoPattern = MeasurementConverter.getGalneZoPattern(getContext());

        if (galneZoPattern == null) {
            logger.error("no galneZoPattern found");
            // With no stored pattern, the status reads as not paired and no action is started.
            getSyncListener().showStatus(getContext().getResources().getString(StringResources.Galnezo_not_paired));
            return;
        }

        switch (contactType) {
            case CONNECT_GALNEZO:
                connectGalnezo();
                break;
            case CONTACT_LOGGER:
            case CONTACT_REPEATER:
                // Numbers below 100_000, including the unset -1, are rejected without notifying
                // the listener.
                if (deviceNo < 100_000) {
                    logger.error("wrong logger no for logger state {}", deviceNo);
                    return;
                }
                startLoggerState(deviceNo, galneZoPattern);
                break;
            case CONNECTION_TEST:
                // Fields that were never set reach the service as -1.
                startConnectionTest(deviceNo, remoteSerialNo, masterAntennaConnector, galneZoPattern);
                break;
            case CONTACT_ALPHA:
                // alphaType is null if setAlphaType was not called.
                startAlphaState(deviceNo, alphaType, galneZoPattern);
                break;
            default:
                // noop
                break;
        }
    }

    @Override
    protected void onServiceDisconnected2(final ComponentName name) {
        logger.info("onDeviceServiceDisconnected");
        super.onServiceDisconnected2(name);
    }

    public boolean isServiceReady() {
        // Checks isReady, where isServiceConnected checks isInitialized.
        return getService() != null && getService().isReady();
    }

    /**
     * Starts init data reading.
     *
     * @param alphaNo  alpha model number to start in galnezo service.
     * @param linkPref selected link pattern
     */
    public void readModemInit(final int alphaNo, final String linkPref) {
        logger.info("read modem init on alpha {} over Galnezo {}", alphaNo, linkPref);

        if (getService() != null) {
            getService().readModemInitResult(alphaNo, linkPref);
        }
    }

    /**
     * Requests log file download for specified Alpha devices.
     *
     * @param alphaNo  alpha model number to start in galnezo service.
     * @param alphaType alpha type to use.
     * @param linkPref selected link pattern
     */
    public void startLogFileTransfer(final int alphaNo, final AlphaModel alphaType, final String linkPref) {
        logger.info("start log file transfer from alpha {} of type {} over Galnezo {}", alphaNo, alphaType, linkPref);

        if (getService() != null) {
            getService().readAlphaLogFile(alphaNo, alphaType, linkPref);
        }
    }

    /**
     * Requests settings reception from the specified Alpha device.
     *
     * @param alphaNo   alpha model number to start in galnezo service.
     * @param alphaType alpha type to use.
     * @param linkPref  selected link pattern
     */
    public void startSettingsReception(final int alphaNo, final AlphaModel alphaType, final String linkPref) {
        logger.info("start settings reception from alpha {} of type {} over Galnezo {}", alphaNo, alphaType, linkPref);

        if (getService() != null) {
            getService().readAlphaParameter(alphaNo, alphaType, linkPref);
        }
    }

}
