/*
 * Runs a TCP server on the loopback address that accepts one client for each call to start, sends
 * it queued text as UTF-8 bytes, and reports lifecycle and error events to an optional listener.
 * start opens the server socket and accepts on a background thread, then gives the socket to a
 * ClientHandler running on a thread of its own. The handler starts a reader thread that discards
 * incoming bytes and flags disconnection. It then sends the listener's initial message and drains
 * its queue until stop sets the shared stopped flag or the reader reports a disconnect. stop
 * closes the client and then the server socket.
 */
package eu.alvavan.common.android.io.socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SocketCommunicator {
    private final Logger logger = LoggerFactory.getLogger(SocketCommunicator.class);
    private CommunicationListener listener;
    private ServerSocket serverSocket = null;
    private ClientHandler clientHandler;
    private boolean stopped=false;

    public enum CommunicationEvent {
        SOCK_COMM_INIT,
        SOCK_COMM_STARTED,
        SOCK_COMM_WAITING_FOR_CLIENT,
        SOCK_COMM_CLIENT_CONNECTED,
        SOCK_COMM_CLIENT_MESSAGE_RECEIVED,
        SOCK_COMM_CLIENT_DISCONNECTED,
        SOCK_COMM_ERROR_OPEN_SERVER_SOCKET,
        SOCK_COMM_ERROR_ACCEPT_CLIENT_CONNECTION,
        SOCK_COMM_ERROR_CLIENT_COMMUNICATION,
        SOCK_COMM_ERROR_CLOSE_SERVER_SOCKET,
    }

    /**
     * Once stop has set stopped, events are dropped, so exceptions caused by stop closing the
     * sockets are not reported as errors.
     */
    public void notifyUnlessStopped(CommunicationEvent event){
        if (!stopped){
            notifyListener(event);
        }
    }
    private void notifyListener(CommunicationEvent event) {
        // Reads the field once, so the null check and the call use the same reference even if
        // setListener runs at the same time.
        CommunicationListener listener = this.listener;
        if (listener != null) {
            listener.onCommunicationEvent(event);
        }
    }

    /**
     * Opening the socket happens on start's background thread, so this can still be false just
     * after start returns; it is false again after stop.
     */
    public boolean isRunning(){
        return serverSocket !=null;
    }

    public void setListener(CommunicationListener listener) {
        this.listener = listener;
    }

    private class ClientHandler implements Runnable {
        private Socket socket;
        private InputStream inputStream;
        private OutputStream outputStream;
        private BlockingQueue<String> messageQueue = new LinkedBlockingQueue<String>();
        /**
         * Volatile because the reader thread writes it and the send loop on the handler thread
         * reads it.
         */
        private volatile boolean disconnected = false;


        public ClientHandler(Socket socket){
            this.socket=socket;

        }

        private void writeMessage(OutputStream outputStream, String txtMessage) {
            try {
                // A character such as "é" becomes two bytes, and nothing is added to separate one
                // message from the next.
                byte[] buffer = txtMessage.getBytes("UTF-8");
                outputStream.write(buffer, 0, buffer.length);

            } catch (IOException e) {
                logger.error("Error writing to the client " + e.getMessage());
                // A failed write is reported, but the send loop keeps going until it is stopped or
                // disconnected.
                notifyUnlessStopped(CommunicationEvent.SOCK_COMM_ERROR_CLIENT_COMMUNICATION);
            }
        }

        public void close(){
            try {
                // The streams are still null if close runs before run has obtained them, and the
                // socket is closed in either case.
                if (inputStream !=null && outputStream !=null) {
                    inputStream.close();
                    outputStream.close();
                }
                socket.close();
            } catch (IOException e) {
                logger.error("Error closing client streams " + e.getMessage());
                notifyUnlessStopped(CommunicationEvent.SOCK_COMM_ERROR_CLIENT_COMMUNICATION);
            }
        }


        @Override
        public void run() {
            try {
                logger.info( "Client connected "+ socket.toString());
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                // Reads and discards every byte. When read returns -1 at end of stream, or throws
                // because close shut the socket, the thread sets disconnected.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            while (inputStream.read() != -1) {
                            }
                        } catch (IOException e) {
                            logger.info("Client stream closed " + e.getMessage());
                        }
                        disconnected = true;
                    }
                }.start();

                // Queued before the loop starts, so it is the first thing sent; an empty string
                // sends nothing.
                if ( listener !=null){
                    String currentInfo = listener.getInitialMessage();
                    if (!currentInfo.isEmpty()){
                        messageQueue.add(currentInfo);
                    }

                }

                // poll does not block, so the loop keeps spinning until stopped is set or the
                // reader flags a disconnect.
                while (!stopped && !disconnected) {

                        String message = messageQueue.poll();
                        if (message != null) {
                            logger.info("Message to client : " + message);
                            writeMessage(outputStream, message);
                        }
                }

                logger.info( "Client disconnected "+ socket.toString());
                close();
                // Suppressed when stop is what ended the loop.
                notifyUnlessStopped(CommunicationEvent.SOCK_COMM_CLIENT_DISCONNECTED);

            } catch (IOException e) {
                logger.error("Error handling message from client " + e.getMessage());
                notifyUnlessStopped(CommunicationEvent.SOCK_COMM_ERROR_CLIENT_COMMUNICATION);
            }
        }
    }

    public void start(){
        logger.info( "AR socket communication started ");
        // Reset so that events are reported again when start runs after a stop.
        this.stopped=false;
        notifyListener(CommunicationEvent.SOCK_COMM_INIT);
        new Thread(){

            @Override
            public void run() {
                try {
                    // Binds port 8688 with a backlog of 50 on the loopback address, so only
                    // processes on this device can connect.
                    serverSocket = new ServerSocket(8688, 50, InetAddress.getLoopbackAddress());
                    logger.info("TCP connection opened at port 8688");
                } catch (IOException e) {
                    logger.error("Error opening tcp socket connection @ port: 8688 due to " + e.getMessage());
                    notifyUnlessStopped(CommunicationEvent.SOCK_COMM_ERROR_OPEN_SERVER_SOCKET);
                    return;
                }
                Socket socket;
                try {
                    logger.info("Waiting for the client connection..");
                    notifyListener(CommunicationEvent.SOCK_COMM_WAITING_FOR_CLIENT);
                    // accept is called once per start, so this start serves no connection after
                    // the first.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    logger.error("Error accepting tcp connection " + e.getMessage());
                    notifyUnlessStopped(CommunicationEvent.SOCK_COMM_ERROR_ACCEPT_CLIENT_CONNECTION);
                    return;
                }

                notifyListener(CommunicationEvent.SOCK_COMM_CLIENT_CONNECTED);
                 // Kept so that stop can close this client's socket.
                 clientHandler = new ClientHandler(socket);
                new Thread(clientHandler).start();
            }
        }.start();
    }

    public void stop(){
        // Set before the sockets are closed, so the exceptions this causes in accept, the reader
        // and the handler raise no error events.
        this.stopped=true;
        try {
            // If start's thread has not opened the socket yet, or stop already ran, nothing is
            // closed.
            if (serverSocket !=null) {
                if (clientHandler !=null){
                    clientHandler.close();
                }
                serverSocket.close();
                // Cleared so isRunning reports false.
                serverSocket=null;
            }
        } catch (IOException e) {
            logger.error("Error closing tcp connection " + e.getMessage());
            notifyUnlessStopped(CommunicationEvent.SOCK_COMM_ERROR_CLOSE_SERVER_SOCKET);
        }
        logger.info( "AR socket communication stopped ");
    }

    public interface CommunicationListener{
        /**
         * Queued as the first message for each connected client; an empty string means nothing is
         * sent.
         */
        public String getInitialMessage();
        void onCommunicationEvent(CommunicationEvent state);


    }
}
