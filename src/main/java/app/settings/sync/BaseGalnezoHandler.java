package app.settings.sync;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import androidx.annotation.Nullable;

import app.galnezo.ConnectionStateEvent;
import app.galnezo.ReceiveEvent;
import app.device.AlphaModel;
import app.pipe.config.LeakCalculator;
import app.sensor.deployment.device.DeviceType;
import app.resources2.StringResources;
import app.data.export.MeasurementConverter;

import eu.alvavan.common.android.io.bluetooth.GalnezoService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Owns the binding to GalnezoService and the Messenger registered with it for replies. Every
 * request does nothing while service is null, that is before the binding completes or after the
 * service disconnected.
 */
public abstract class BaseGalnezoHandler {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Receives service messages on the thread that constructed this object. It is registered with
     * the service unless replyMessenger is set.
     */
    Messenger messenger;
    /**
     * When non-null, this is registered and unregistered in place of messenger. Both sides use the
     * same choice, so unregistering removes the messenger that was registered.
     */
    Messenger replyMessenger;

    private GalnezoService service;
    private Context context;

    ClientListener listener;

    /**
     * As an inner class, the handler holds a reference to this object for as long as messages are
     * queued.
     */
    @SuppressLint("HandlerLeak")
    class LinkMessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Subclasses route by msg.what in handleMessage2; the base version ignores every
            // message.
            handleMessage2(msg);
        }

    }

    /**
     * Constructs parent handler object.
     *
     * @param context  context instance.
     * @param listener listener instance to notify about status.
     */
    BaseGalnezoHandler(final Context context, final ClientListener listener) {
        this.context = context;
        this.listener = listener;
        // Handler() binds to the calling thread's Looper, so the constructor must run on a thread
        // that has one; otherwise it throws.
        messenger = new Messenger(new LinkMessageHandler());
    }

    /**
     * Returns null when no link number is stored in preferences, and every caller then sends
     * nothing.
     */
    private String loadLinkId() {
        final String linkPref = MeasurementConverter.getLinkPref(context);

        if (linkPref == null) {
            logger.error("no link # in prefs");
            return null;
        }

        return MeasurementConverter.buildLinkPattern(context, linkPref);
    }

    /**
     * Requests firmware update on the specified Alpha device.
     *
     * @param alphaModelNumber alpha model number to start in galnezo service.
     * @param alphaType        alpha type to use.
     * @param path             path to firmware file.
     */
    public void updateAlphaFirmware(final int alphaModelNumber, final AlphaModel alphaType, final String path) {
        if (service == null) {
            logger.error("service not running");
            return;
        }

        final String linkId = loadLinkId();

        // The request is logged even when no link is configured; linkId then prints as null and
        // nothing is sent.
        logger.info("start alpha firmware update {} of type {} over Galnezo {}", alphaModelNumber, alphaType, linkId);

        if (linkId == null) {
            return;
        }

        service.startAlphaUpdate(path, alphaModelNumber, linkId);
    }

    /**
     * Computes a progress value from received device data and forwards it to the listener.
     *
     * @param msg received device data.
     */
    void handleDeviceData(final ReceiveEvent msg) {
        // The computed value goes to the listener with the event type as the first argument. A new
        // calculator is created for each event.
        final double percent = new LeakCalculator().computeLeakage(
                msg.getLength(),
                msg.getCount(),
                msg.getTimestamp(),
                msg.getType());

        if (listener == null) {
            logger.info("communication client listener is null ");
            return;
        }
        listener.onProgress(msg.getType(), percent);
    }

    /**
     * Connects to the configured Galnezo.
     */
    public void connectGalnezo() {
        if (service == null) {
            return;
        }
        final String linkId = loadLinkId();

        if (linkId == null) {
            return;
        }

        logger.info("Connecting to link " + linkId);
        service.connectLink(linkId);
    }

    /**
     * Clears the listener reference from the handler.
     */
    public void clearListener() {
        // After this, handleLinkStatus and the ContactController handlers drop events instead of
        // notifying.
        this.listener = null;
    }

    /**
     * Requests firmware update on all specified devices.
     *
     * @param type      device type to start in galnezo service.
     * @param addresses device addresses.
     * @param path      path to firmware file.
     */
    public void updateDeviceFirmware(final DeviceType type, final int[] addresses, final String path) {
        if (service == null) {
            logger.error("service not running");
            return;
        }

        final String linkId = loadLinkId();

        // addresses must be non-null, because its length is read here before any check.
        logger.info("start device firmware update {} of type {} over Galnezo {}", addresses.length, type, linkId);

        if (linkId == null) {
            return;
        }

        // REPEATER and LOGGER send the whole address list in one request. ALPHA updates only
        // addresses[0], so {5, 7} updates 5 alone, and an empty array sends nothing. Other types
        // are ignored.
        switch (type) {
            case REPEATER:
            case LOGGER:
                service.startLoggerUpdate(addresses, path, linkId);
                break;
            case ALPHA:
                if (addresses.length != 0) {
                    service.startAlphaUpdate(path, addresses[0], linkId);
                }
                break;
            default:
                // noop
                break;
        }
    }

    /**
     * Disconnects from the configured Galnezo.
     */
    public void disconnectGalnezo() {
        if (service == null) {
            return;
        }

        logger.info("Disconnecting from link ");

        service.disconnect();
    }

    @Nullable
    public String getLinkName() {
        if (service == null) {
            return null;
        }

        return service.getLinkName();
    }

    /**
     * Getter for owner context.
     *
     * @return context instance.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Getter for Galnezo service.
     *
     * @return Galnezo service instance, or null if not bound.
     */
    public GalnezoService getService() {
        return service;
    }

    /**
     * Maps the status to a localized string and appends a space and getInfo(). A null info ends
     * the text in "null"; an unlisted status gives a fixed English text.
     */
    public String getStatusText(final ConnectionStateEvent statusEvent) {
        final Resources res = context.getResources();
        String text;

        switch (statusEvent.getState()) {
            case GALNEZO_NOT_FOUND:
                text = res.getString(StringResources.Galnezo_not_found);
                break;
            case BUSY:
                text = res.getString(StringResources.Busy);
                break;
            case CONNECTING:
                text = res.getString(StringResources.Connecting);
                break;
            case DISCONNECTED:
                text = res.getString(StringResources.Disconnected);
                break;
            case BLUETOOTH_OFF:
                // Returns without the info suffix, unlike every other status.
                return res.getString(StringResources.Bluetooth_off);
            case GALNEZO_NOT_PAIRED:
                text = res.getString(StringResources.Galnezo_not_paired);
                break;
            case CONNECTED:
                text = res.getString(StringResources.Connected);
                break;
            case INITIALIZING:
                text = res.getString(StringResources.Initializing);
                break;
            case READY:
                text = res.getString(StringResources.Ready);
                break;
            default:
                text = "unknown connection status";
                break;
        }

        return text + " " + statusEvent.getInfo();
    }

    /**
     * Requests firmware update on the specified hiScan device.
     *
     * @param alphaModelNumber alpha model number to start in galnezo service.
     * @param path             path to firmware file.
     */
    public void updateHiScanFirmware(final int alphaModelNumber, final String path) {
        if (service == null) {
            logger.error("service not running");
            return;
        }

        final String linkId = loadLinkId();

        logger.info("start hiScan firmware update {} over Galnezo {}", alphaModelNumber, linkId);

        if (linkId == null) {
            return;
        }

        service.startAlphaUpdate(path, alphaModelNumber, linkId);
    }

    /**
     * Returns initialization status of the galnezo service.
     *
     * @return {@code true} if initialized. {@code false} otherwise.
     */
    public boolean isServiceConnected() {
        // Initialized, not merely bound: a bound service that has not finished initializing counts
        // as not connected.
        return service != null && service.isBound();
    }

    /**
     * Requests a firmware update from the given file.
     *
     * @param path path to firmware file.
     */
    public void updateWithFile(final String path) {
        if (service == null) {
            logger.error("service not running");
            return;
        }

        final String linkId = loadLinkId();

        if (linkId == null) {
            return;
        }

        service.startLinkUpdate(path, linkId);
    }

    /**
     * Callback when the bound Galnezo service disconnects.
     *
     * @param name component name of the service.
     */
    protected void onServiceDisconnected2(final ComponentName name) {
        logger.info("onServiceDisconnected");
        // Android calls this when the service process is lost, not on unbindService. Clearing the
        // reference turns every request into a no-op until the next binding.
        service = null;
    }

    /**
     * Setter for Galnezo service.
     *
     * @param service Galnezo service instance.
     */
    public void setService(final GalnezoService service) {
        this.service = service;
    }

    /**
     * Starts the galnezo service and binds to it.
     *
     * @param serviceClass service class to start.
     */
    void startGalnezoService(final Class serviceClass) {
        // startService keeps the service running after unbind. bindService with BIND_AUTO_CREATE
        // creates it if needed and reports the binding asynchronously on the main thread.
        logger.info("Starting service");
        final Intent intent = new Intent(context, serviceClass);
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unsubscribes from and unbinds the service.
     */
    public void unbindFromService() {
        // Does nothing unless the service is initialized, so a bound service that is still
        // initializing stays bound and registered.
        if (isServiceConnected()) {
            // unsubscribes from service messages if already connected
            if (replyMessenger != null) {
                service.unregisterMessenger(replyMessenger);
            } else {
                service.unregisterMessenger(messenger);
            }

            logger.info("Unbinding from service");
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Forwards the binding callbacks to overridable methods, so a subclass can cast the binder and
     * register its messenger.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            onGalnezoConnected(name, service);
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            onServiceDisconnected2(name);
        }

    };

    /**
     * Forwards a link status message to the listener.
     *
     * @param msg message carrying the link status.
     */
    void handleLinkStatus(final Message msg) {
        final Object obj = msg.obj;

        if (!(obj instanceof ConnectionStateEvent)) {
            return;
        }

        final ConnectionStateEvent statusEvent = (ConnectionStateEvent) obj;
        logger.info("LinkStatus " + statusEvent.getState());

        // The listener is null after clearListener; the status is still logged above.
        if (listener == null) {
            logger.info("communication client listener is null ");
            return;
        }
        listener.showStatus(getStatusText(statusEvent));

        // BUSY and unlisted statuses only update the status text. CONNECTED, INITIALIZING and
        // READY count as SUCCESS, CONNECTING as PROGRESS, and the rest as FAILURE.
        switch (statusEvent.getState()) {
            case GALNEZO_NOT_FOUND:
                listener.onLinkStatus(ContactRequest.FAILURE, statusEvent);
                break;
            case CONNECTING:
                listener.onLinkStatus(ContactRequest.PROGRESS, statusEvent);
                break;
            case DISCONNECTED:
                listener.onLinkStatus(ContactRequest.FAILURE, statusEvent);
                break;
            case BLUETOOTH_OFF:
                listener.onLinkStatus(ContactRequest.FAILURE, statusEvent);
                break;
            case GALNEZO_NOT_PAIRED:
                listener.onLinkStatus(ContactRequest.FAILURE, statusEvent);
                break;
            case CONNECTED:
                listener.onLinkStatus(ContactRequest.SUCCESS, statusEvent);
                break;
            case INITIALIZING:
                listener.onLinkStatus(ContactRequest.SUCCESS, statusEvent);
                break;
            case READY:
                listener.onLinkStatus(ContactRequest.SUCCESS, statusEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Handle synchronization message for connection.
     *
     * @param msg message to handle.
     */
    protected void handleMessage2(final Message msg) {
        // noop
    }

    /**
     * Handle async callback from connection.
     *
     * @param name    service name
     * @param service service reference
     */
    protected abstract void onGalnezoConnected(ComponentName name, IBinder service);

}
