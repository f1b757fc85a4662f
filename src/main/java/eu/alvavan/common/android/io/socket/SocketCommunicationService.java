/*
 * Android service that runs the socket server as a foreground service and mirrors its state in one
 * ongoing notification. onCreate builds the correlation data once and registers the service as the
 * communicator's listener. A "service.action.start" intent starts the server, and any other action
 * stops it along with the service. The communicator reports state through onCommunicationEvent; on
 * every error or disconnect the service stops the server and swaps the notification button from
 * Stop to Restart, which sends the start action again.
 */
package eu.alvavan.common.android.io.socket;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import app.resources2.DrawableIds;
import app.resources2.StringResources;
import app.util.AppUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketCommunicationService extends Service implements SocketCommunicator.CommunicationListener {
    /**
     * Built once in onCreate, so every client gets the same snapshot until the service is
     * recreated.
     */
    private CorrelationBuilder correlationBuilder;
    private SocketCommunicator communicator;
    private android.app.NotificationManager notificationManager;
    private final Logger logger = LoggerFactory.getLogger(SocketCommunicationService.class);

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: binding returns null, so no client can bind.
        return null;
    }

    /**
     * error picks both the button label and the intent: true gives Restart with the start action,
     * false gives Stop with the stop action; both use request code 0 with FLAG_UPDATE_CURRENT, so
     * the latest call's intent replaces the earlier one.
     */
    private Notification buildNotification(String text, boolean error) {
        String CHANNEL_ID = "ar_foreground_channel_id"; // The id of the channel.
        String name = AppUtils.getAppName(getApplicationContext()); // The user-visible name of the channel.
        // Channels are required from Android O on; the channel is registered on every call, which
        // the platform accepts for an existing id.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setLightColor(Color.BLUE);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.Builder notificationBuilder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
        } else {
            notificationBuilder = new NotificationCompat.Builder(this);
        }

        Intent stopSelf = new Intent(this, SocketCommunicationService.class);
        stopSelf.setAction("service.action.stop");
        Intent startSelf = new Intent(this, SocketCommunicationService.class);
        startSelf.setAction("service.action.start");
        PendingIntent pStopSelf = PendingIntent
                .getService(this, 0, error ? startSelf : stopSelf, PendingIntent.FLAG_UPDATE_CURRENT);

        return notificationBuilder.setOngoing(true)
                .setSmallIcon(DrawableIds.alvavan_notify)
                .setContentTitle(name)
                .setContentText(text)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setAutoCancel(true)
                .addAction(-1, error ? getString(StringResources.Restart) : getString(StringResources.Stop), pStopSelf)
                .build();
    }

    @Override
    public String getInitialMessage() {
       // Called on the communicator's client handler thread once per connection; it only
       // serializes the data prebuilt in onCreate.
       return correlationBuilder.toJson();
    }

    @Override
    public void onCommunicationEvent(SocketCommunicator.CommunicationEvent state) {
        // Every event uses notification id 1, the id given to startForeground, so it replaces the
        // text of the foreground notification.
        switch (state) {
            case SOCK_COMM_INIT:
                notificationManager.notify(1, buildNotification(getString(StringResources.Initializing_Communication), false));
                break;
            case SOCK_COMM_STARTED:
            case SOCK_COMM_WAITING_FOR_CLIENT:
                notificationManager.notify(1, buildNotification(getString(StringResources.Waiting_For_Client), false));
                break;
            case SOCK_COMM_ERROR_OPEN_SERVER_SOCKET:
            case SOCK_COMM_ERROR_ACCEPT_CLIENT_CONNECTION:
                // The server is stopped before the notification switches to Restart; after stop,
                // events sent through notifyUnlessStopped are suppressed, so closing the sockets
                // does not loop back here.
                communicator.stop();
                notificationManager.notify(1, buildNotification(getString(StringResources.Communication_Lost), true));
                break;
            case SOCK_COMM_ERROR_CLOSE_SERVER_SOCKET:
                communicator.stop();
                notificationManager.notify(1, buildNotification(getString(StringResources.Communication_Lost), true));
                break;
            case SOCK_COMM_CLIENT_CONNECTED:
            case SOCK_COMM_CLIENT_MESSAGE_RECEIVED:
                notificationManager.notify(1, buildNotification(getString(StringResources.Client_Connected), false));
                break;
            case SOCK_COMM_CLIENT_DISCONNECTED:
                communicator.stop();
                notificationManager.notify(1, buildNotification(getString(StringResources.Communication_Lost), true));
                break;
            case SOCK_COMM_ERROR_CLIENT_COMMUNICATION:
                communicator.stop();
                notificationManager.notify(1, buildNotification(getString(StringResources.Communication_Lost), true));
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs the selection and database queries here on the main thread, before any start intent
        // arrives.
        this.correlationBuilder = new CorrelationBuilder(this);
        this.communicator = new SocketCommunicator();
        this.communicator.setListener(this);
        this.notificationManager = (android.app.NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        // A null intent or a missing action ends the service instead of starting anything.
        if (intent == null || intent.getAction() == null){
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }

        action = intent.getAction();
        switch(action){
            case "service.action.start":
                // isRunning is true only while a server socket exists, so a repeated start while
                // listening shows a toast instead of opening a second socket.
                if (communicator.isRunning()){
                    Toast.makeText(this,"Service already running",Toast.LENGTH_LONG).show();
                }else {
                    // startForeground comes before communicator.start so the service is already
                    // foreground when the INIT event updates the same notification id.
                    startForeground(1, buildNotification(getString(StringResources.Initializing_Communication), false));
                    communicator.start();
                }
                break;
            default:
                // Any other action, including "service.action.stop" from the notification button,
                // stops the server, removes the foreground notification and ends the service.
                communicator.stop();
                stopForeground(true);
                stopSelf();
        }

        return START_NOT_STICKY;
    }

}
