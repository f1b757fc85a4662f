/*
 * Base fragment that starts and binds UsbService, listens for USB status broadcasts, and turns
 * both into calls to the empty hooks onUsbReady, onUsbNotReady and onMessageReceived, which
 * subclasses override. onCreate builds the handler before binding, so the service connection can
 * hand it to the service once bound. The service can then post messages with what 1 carrying a
 * Message2, which the handler forwards to onMessageReceived. Each broadcast action is first mapped
 * to a status code, then each code shows a toast and calls the matching hook. onDestroy
 * unregisters the receiver and unbinds.
 */
package eu.alvavan.zonescan.install.nbiot.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import app.protocol.Message2;
import app.ui.base2.BaseFragment;

import eu.alvavan.zonescan.install.R;
import eu.alvavan.zonescan.install.nbiot.communication.UsbService;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class UsbConnectionFragment extends BaseFragment {

    /**
     * Null until the binding completes and again after the service disconnects, so callers of
     * getUsbService must check for null.
     */
    private UsbService usbService;
    private UsbHandler handler;
    /**
     * On connect it reports the current state at once, so subclasses learn it even if no status
     * broadcast ever arrives.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            usbService = ((UsbService.LocalBinder) arg1).getService();
            // Relies on onCreate having created the handler before bindUsbService was called.
            usbService.setHandler(handler);
            if (usbService.isConnected()) {
                onUsbReady();
            } else {
                onUsbNotReady();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            usbService = null;
        }
    };

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper.
     */
    private class UsbHandler extends Handler {
        UsbHandler(Context ctx) {
            new WeakReference<>(ctx);
        }

        @Override
        public void handleMessage(Message msg) {
            // Only what 1 is handled; other codes and null payloads are dropped, and a
            // non-Message2 obj would throw ClassCastException.
            if (msg.what == 1) {
                Message2 message = (Message2) msg.obj;
                if (message != null)
                    onMessageReceived(message);
            }
        }
    }

    private void registerUsbReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");
        if (getActivity() != null) getActivity().registerReceiver(usbReceiver, filter);
    }

    private void bindUsbService(ServiceConnection serviceConnection){
        // Starts the service only when its static flag says it isn't running; a started service
        // keeps running after unbinding, unlike one created only by BIND_AUTO_CREATE.
        if(!UsbService.serviceRunning && getActivity() != null) {
            Intent startService = new Intent(getActivity(), UsbService.class);
            getActivity().startService(startService);
        }
        if (getActivity() != null) {
            Intent bindingIntent = new Intent(getActivity(), UsbService.class);
            getActivity().bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Empty hook, called when the service is already connected on bind and on a permission-granted
     * broadcast.
     */
    protected void onUsbReady(){
        
    }
    
    /**
     * Empty hook, called when the service is not connected on bind and on each failure broadcast.
     */
    protected void onUsbNotReady(){

    }

    /**
     * Empty hook, receives each non-null Message2 posted to the handler.
     */
    protected void onMessageReceived(Message2 message){

    }


    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without an action are ignored.
            if(intent.getAction() != null) {
                int status;
                // Maps the action to a status 0 to 4, or -1 if unknown; for example NO_USB gives
                // 2, which shows the No_USB_Connected toast and calls onUsbNotReady.
                switch ( intent.getAction()) {
                    case "com.felhr.usbservice.USB_PERMISSION_GRANTED": // USB PERMISSION GRANTED
                        status = 0;
                        break;
                    case "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED": // USB PERMISSION NOT GRANTED
                        status = 1;
                        break;
                    case "com.felhr.usbservice.NO_USB": // NO USB CONNECTED
                        status = 2;
                        break;
                    case "com.felhr.usbservice.USB_DISCONNECTED": // USB DISCONNECTED
                        status = 3;
                        break;
                    case "com.felhr.usbservice.USB_NOT_SUPPORTED": // USB NOT SUPPORTED
                        status = 4;
                        break;
                    default:
                        status = -1;
                }
                switch(status){
                    // The only status that reports the device as ready.
                    case 0: {
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.USB_Ready),
                                Toast.LENGTH_SHORT).show();
                        onUsbReady();
                    }
                    break;
                    case 1: {
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.USB_Permission),
                                Toast.LENGTH_SHORT).show();
                        onUsbNotReady();
                    }
                    break;
                    case 2: {
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.No_USB_Connected),
                                Toast.LENGTH_SHORT).show();
                        onUsbNotReady();
                    }
                    break;
                    case 3: {
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.USB_Disconnected),
                                Toast.LENGTH_SHORT).show();
                        onUsbNotReady();
                    }
                    break;
                    case 4: {
                        Toast.makeText(
                                context,
                                getResources().getString(R.string.USB_Device_Not_Supported),
                                Toast.LENGTH_SHORT).show();
                        onUsbNotReady();
                    }
                    break;
                    // Status -1 shows nothing and calls no hook.
                    default:
                    	break;
                }
            }
        }
    };

    /**
     * Unbinds as well, pairing with bindUsbService; the service is not stopped here.
     */
    private void unregisterUsbReceiver(){
        if (getActivity() != null) {
            getActivity().unregisterReceiver(usbReceiver);
            getActivity().unbindService(serviceConnection);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before bindUsbService so onServiceConnected has a handler to pass on.
        handler = new UsbHandler(getActivity());
        registerUsbReceiver();
        bindUsbService(serviceConnection);
    }

    public UsbService getUsbService() {
        return usbService;
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy while the activity is still reachable.
        unregisterUsbReceiver();
        super.onDestroy();
    }

    /**
     * Each call starts a new Timer thread, which after one second shows the message through
     * showDialog with an empty second argument.
     */
    protected void showDelayedMessage(String message, Boolean error){
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Checked when the timer fires, so nothing is shown if the fragment has been
                // detached during the delay.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> showDialog(message, "", error));
                }
            }
        }, 1000);
    }
}
