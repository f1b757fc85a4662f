package eu.alvavan.common.android.ui.upload;

import android.app.FragmentManager;
import android.os.Bundle;

import app.pipe.config.PrefsUtil;
import app.resources2.AppLayouts;
import app.resources2.ViewIds;
import app.ui.base.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * <ul>
 * <li><b>Activity:</b> {@link AccountSettingsActivity}</li>
 * <li><b>Fragment:</b> {@link AccountSettingsFragment}</li>
 * </ul>
 *
 * <p>
 *     Manage connection details of the cloud server (incl. password & user account).
 * </p>
 *
 * @see AccountSettingsFragment
 **/

public class AccountSettingsActivity extends BaseActivity {

    /**
     * Fallback written to "server.address" on first start when no address is stored; see
     * getDefaultServerAddress.
     */
    public static String zonescanUrl = "https://www.cloud-server.example/";
    private FragmentManager fragmentManager2;
    /** The listener's connection to the local socket server; closed when the screen is destroyed. */
    private Socket tcpSocket;

    public AccountSettingsActivity() {
        fragmentManager2 = getFragmentManager();
    }


    private void startSocketListener() {
    try {
        //TCP socket with address and port
        final String TCP_HOST = "127.0.0.1";
        final int TCP_PORT = 8688;

        tcpSocket = new Socket(TCP_HOST, TCP_PORT);
        tcpSocket.getOutputStream();
        final InputStream is = tcpSocket.getInputStream();
        Thread listenThread = new Thread() {
            public void run() {
                readSocketMessages(is);
            }
        };
        listenThread.start();
        } catch (Exception e) {
            log.error(e.getMessage());
        }
    }

    /**
     * Logs the messages of the local socket server until its stream ends.
     */
    private void readSocketMessages(InputStream is) {
        // Each chunk of up to 512 bytes is decoded and logged as one message. Reading ends when the
        // stream has ended.
        try {
            String msgIn = "";
            while (!msgIn.equals("bye")) {
                byte[] messageBytes = new byte[512];
                int bytesRcv = -1;

                while ((bytesRcv = is.read(messageBytes, 0, messageBytes.length)) != -1) {
                    byte[] tmp = new byte[bytesRcv];
                    System.arraycopy(messageBytes, 0, tmp, 0, bytesRcv);
                    msgIn = new String(tmp, "UTF-8");
                    log.info("socket server message.." + msgIn);
                }
                break;
            }
        }
        catch(IOException e){
            log.error("Error handling message from server " + e.getMessage());
        }
    }

    /**
     * This is a fallback if the preference "server.address" is not set.
     *
     * @return default server address to be saved (when no {@code server.address} exists yet).
     */
    protected String getDefaultServerAddress() {
        return AccountSettingsActivity.zonescanUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(AppLayouts.settings_layout);

        // A missing or blank address is replaced by the default before the fragment is created, so
        // its server field and its credentials check see a value.
        String server = PrefsUtil.readPref(this, "server.address");
        if(server == null || server.trim().isEmpty()) {
            PrefsUtil.putPrefString(this, "server.address", getDefaultServerAddress());
		}

        android.app.FragmentTransaction fragmentTransaction = fragmentManager2.beginTransaction();
        AccountSettingsFragment accountSettingsFragment = new AccountSettingsFragment();
        fragmentTransaction.replace(ViewIds.settings_fragment_container, accountSettingsFragment);
        fragmentTransaction.commit();

        // Opening a socket on the main thread throws NetworkOnMainThreadException, so the listener
        // is started from a worker thread.
        new Thread() {
            public void run() {
                startSocketListener();
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (tcpSocket != null) {
                tcpSocket.close();
            }
        } catch (IOException e) {
            log.error(e.getMessage());
        }
    }
}
