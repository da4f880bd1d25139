/*
 * Keeps one line-based socket session with a game server on a background Connection thread, and
 * tags each outgoing message with an id and a rolling hash so the server can acknowledge it.
 * sendMsg writes directly once the output stream exists; otherwise it parks the message in a
 * buffer, and a bare number from the server removes the buffered message with that hash. Incoming
 * lines are acknowledged by hash and dropped if that hash was already seen on this connection; new
 * ones go to messageControl and then to the subclass's netMessage. connect() tears down the old
 * connection, starts a new thread and sends the login, and a reply with id 101 marks the session
 * logged in and replays the buffer.
 */
package velravan.alexey.tanksonline;

import android.content.Context;
import android.util.Log;

import velravan.alexey.share.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public abstract class NetworkClient {
    /**
     * Set only when a message with id 101 arrives, and cleared by disconnect().
     */
    boolean isLogined;
    static final String TAG = "Network_Log";
    static final String RAZDELITEL = "%^#|#^%";
    /**
     * The pinger checks every 800 ms and sends an empty id 7 message once more than 1000 ms have
     * passed without a send.
     */
    static final int MAX_MESSAGEINTERVAL = 1000;  // ms
    /**
     * While false, reconnect() does nothing, so a connection that ends stays down.
     */
    private boolean reconnect;
    private boolean online = true;
    /**
     * Increment-then-mod keeps values in 0..9999, so 9999 wraps to 0 and the first message gets 1.
     */
    private volatile int messageHash = 0;
    /**
     * Hashes of server messages already handled on the current connection. A repeated line with
     * the same hash is acknowledged again but not handled twice.
     */
    private ArrayList<Integer> reseivedFromServer = new ArrayList<Integer>();
    /**
     * Each entry is {id, hash, body, time mod 1e8}, and only the first three go on the wire.
     */
    private ArrayList<String[]> buferMessagesToServer = new ArrayList<String[]>();
    private Connection connection;
    /**
     * Used only when Storage holds no host.
     */
    private String host = "203.0.113.10";
    private int port = 52145;
    private Thread pinger;
    Pair<String, String> loginPass;
    protected Context context;


    public NetworkClient(Context context_) {
        super();
        context = context_;
    }

    void reset() {
        reseivedFromServer.clear();
        buferMessagesToServer.clear();
    }

    /**
     * Rejects null values and any login or password of two characters or fewer, so "ab" is ignored
     * and "abc" is kept. Without a live connection, the pair waits for the next connect().
     */
    void login(String login, String pass) {
        if (login == null || pass == null) return;
        if (login.length() <= 2 || pass.length() <= 2) return;
        loginPass = new Pair<String, String>(login, pass);
        if (connection != null && isConnected()) relogin();
    }

    /**
     * Called by the connection thread after its data transfer ends.
     */
    void reconnect() {
        if (reconnect) {
            Log.d(TAG, "Reconnection started...");
            connect();
        }
    }

    /**
     * Synchronized together with the buffer methods, so the hash counter and the buffer change
     * under one lock. For example, id 7 with hash 42 and an empty body goes out as
     * "7"+RAZDELITEL+"42"+RAZDELITEL.
     */
    synchronized void sendMsg(int id, String msg) {
        messageHash++;
        messageHash %= 10000;
        String message[] = new String[]{"" + id, "" + messageHash, msg, (int) (System.currentTimeMillis() % 100000000L) + ""};
        // The connection exists but its thread has not opened the socket yet. This polls 100×10
        // ms, about one second, while holding the lock.
        if (connection != null && connection.out == null) {
            for (int i = 0; i < 100; i++) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "netThread interrupted");
                    break;
                }
                if (connection != null && connection.out != null) break;
            }
        }
        // Only messages that cannot be written are buffered. A written message is not kept for
        // resending.
        if (connection != null && connection.out != null) {
            connection.out.println(message[0] + RAZDELITEL + message[1] + RAZDELITEL + message[2]);
            // The pinger reads this timestamp to decide whether a keep-alive is due.
            connection.lastSendedMsg = System.currentTimeMillis();
            // the message body is not logged, it may carry login credentials
            Log.d(TAG, "sended msg:" + message[0] + RAZDELITEL + message[1]);
        } else {
            Log.d(TAG, "connection.out ??? connection==" + connection);
            // Stays buffered until an acknowledgement with its hash arrives. It is also resent
            // after a 101 reply.
            buferMessagesToServer.add(message);
        }
    }

    /** Sends again, on a connection that is logged in, what waited for one; every connect() sends its own login. */
    private synchronized void resendWaitingMsgs(PrintWriter out) {
        // Resent entries stay in the buffer until the server's acknowledgement removes them
        // through removeMsg.
        for (String[] message : buferMessagesToServer) {
            if (!message[0].equals("1")) out.println(message[0] + RAZDELITEL + message[1] + RAZDELITEL + message[2]);
        }
    }

    /**
     * Runs on the connection thread for each bare-number line. It compares the stored hash string,
     * parsed, with the acknowledged number.
     */
    private synchronized void removeMsg(int hash) {
        for (int i = 0; i < buferMessagesToServer.size(); i++) {
            if (Integer.parseInt(buferMessagesToServer.get(i)[1]) == hash)
                buferMessagesToServer.remove(i);
        }
    }

    /**
     * Runs in a fixed order: it stops the old pinger, thread and socket first, then pauses 100 ms,
     * then starts the new thread. relogin() then blocks the caller for up to about a second
     * waiting for the stream.
     */
    void connect() {

        Log.e(TAG, "connect() ");
        disconnect();
        try {
            TimeUnit.MILLISECONDS.sleep(100);
        } catch (InterruptedException e1) {
            Thread.currentThread().interrupt();
            e1.printStackTrace();
        }
        // Hashes are per connection, so old ones must not make new messages look like repeats.
        reseivedFromServer.clear();
        online = true;
        connection = new Connection();
        connection.start();
        Log.e(TAG, "connection:" + connection);
        relogin();

    }

    void disconnect() {
        Log.e(TAG, "disconnect();");
        if (connection !=null) {
            if (pinger!=null) pinger.interrupt();
            // Interrupting does not wake a blocked readLine. Closing the socket makes that read
            // throw, which ends dataTransfer.
            connection.interrupt();
            try {
                if (connection.socket != null)
                    connection.socket.close();
            } catch (IOException e1) {
                Log.e(TAG, "Can't close socket! " + e1.toString());
            }
            // Clearing the field first means the ending thread's own check (connection == this)
            // fails, so it does not disconnect again.
            connection = null;
        }
        isLogined=false;
        // This also stops the dataTransfer loop at its next check.
        online = false;
    }

    /**
     * Needs a login string longer than five characters. If the stream is still missing after the
     * wait, sendMsg waits again and then buffers the login.
     */
    void relogin() {
        if (getReloginString() != null && getReloginString().length() > 5) {
            // wait until the connection's output stream is ready
            for (int i = 0; i < 100; i++) {
                try {
                    TimeUnit.MILLISECONDS.sleep(10);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    Log.e(TAG, "netThread interrupted");
                    break;
                }
                if (connection != null && connection.out != null) break;
            }

            Log.e(TAG, "sending relogin.  connection:" + connection);
            sendMsg(1, getReloginString());
        } else
            Log.e(TAG, "relogin error. relogin=" + getReloginString());
    }

    /**
     * Falls back to Storage when there is no pair or either part is shorter than two characters.
     * The result is "0"+RAZDELITEL+login+RAZDELITEL+pass+RAZDELITEL+deviceId, or null if there is
     * still no valid pair.
     */
    protected String getReloginString() {
        if (loginPass==null || loginPass.getX().length()<2 || loginPass.getY().length()<2  )
            loginPass=Storage.getLoginPass(context);
        return (loginPass !=null && loginPass.getX().length() >=2 && loginPass.getY().length() >=2) ? 0 + RAZDELITEL +loginPass.getX()+ RAZDELITEL+ loginPass.getY()+RAZDELITEL
        +Storage.getString("deviceId", context): null;
    }

    /**
     * Only id 101 is handled here. Subclasses override this and call super.
     */
    void messageControl(int messageID, int messageHash, String tmpMsg) {
        switch (messageID) {
            case 101:   // loginned
                isLogined = true;
                Log.d(TAG,"Logined! isLogined="+isLogined);
        }
    }

    /**
     * Wakes every round(1000×0.8)=800 ms. A new Connection starts with lastSendedMsg at 0, so the
     * first check sends a ping. After that, a send at time t gets no ping at t+800 but does get
     * one at t+1600. An interrupt from disconnect() ends the loop.
     */
    void startMaxIntervalWatchDog() {
        pinger = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "pinger started");
                try {
                    while (true) {
                        TimeUnit.MILLISECONDS.sleep(Math.round(MAX_MESSAGEINTERVAL * 0.8));
                        // A local copy, because disconnect() can null the field between the check
                        // and its use.
                        Connection current = connection;
                        if (current != null && System.currentTimeMillis() - current.lastSendedMsg > MAX_MESSAGEINTERVAL) {
                            sendMsg(7,"");
                        }
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "pinger stopped");
                    return;
                }
            }
        });
        pinger.start();
    }

    /**
     * Runs on the connection thread, after messageControl, and only for hashes not yet seen on
     * this connection.
     */
    abstract void netMessage(int msgId, int msgHash, String msg);

    /**
     * Requires out, so this stays false while the connection thread is still opening the socket.
     */
    public boolean isConnected() {
        return (connection != null && connection.socket != null && connection.socket.isConnected() && connection.out != null);
    }


    /**
     * One instance per connect(). It owns the socket and streams, which other threads read.
     */
    private class Connection extends Thread {
        private BufferedReader in;
        private PrintWriter out;
        private Socket socket;
        long lastSendedMsg;

        public Connection() {
            super();
            setName("Connection thread.");
        }

        @Override
        public void run() {
            Log.d(TAG, "Net thread started");
            createSocketConnection();
            Log.d(TAG, "Socket connection created");
            dataTransfer();
            Log.d(TAG, "Data transfer ends");
            reconnect();
        }

        /**
         * A stored host overrides the default. If the socket cannot be opened, socket stays null
         * and dataTransfer stops at its first check.
         */
        private void createSocketConnection() {

            try {
                String storedHost = Storage.getString(Storage.HOST, context);
                socket = new Socket(InetAddress.getByName(storedHost != null ? storedHost : host), port);
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Autoflush makes each println leave at once.
                out = new PrintWriter(socket.getOutputStream(), true);
            } catch (IOException e) {
                Log.e(TAG, "Can't create connection");
            }
        }

        private void dataTransfer() {
            online = true;
            try {
                while (online) {
                    if (socket == null) {
                        Log.e(TAG, "Disconnection.  socket:" + socket);
                        online = false;
                        break;
                    }
                    // Socket.isConnected stays true after a peer closes, so end of stream is
                    // detected by readLine returning null instead.
                    if (!socket.isConnected()) {
                        Log.e(TAG, "Disconnection.  socket.isconnected:" + socket.isConnected());
                        online = false;
                        break;
                    }
                    String message = in.readLine();
                    if (message==null)  {
                        Log.d(TAG,"netthread:message==null. Closing DataTransfer");
                        break;
                    }
                    // A line without RAZDELITEL is a bare acknowledgement hash for one of our
                    // messages.
                    if (!message.contains(RAZDELITEL))
                        removeMsg(Integer.parseInt(message));
                    else {
                        Log.d(TAG, " net message:" + message);
                        // Only the first two separators are split off, so the body may itself
                        // contain RAZDELITEL. For example, "101"+RAZDELITEL+"5"+RAZDELITEL+"ok"
                        // gives id 101, hash 5 and body "ok".
                        int messageID = Integer.parseInt(message.substring(0, message.indexOf(RAZDELITEL)));
                        message = message.substring(message.indexOf(RAZDELITEL) + RAZDELITEL.length());
                        int messageHash = Integer.parseInt(message.substring(0, message.indexOf(RAZDELITEL)));
                        // The acknowledgement is sent before the duplicate check, so a repeated
                        // message is acknowledged again.
                        out.println(messageHash);
                        String tmpMsg = message.substring(message.indexOf(RAZDELITEL) + RAZDELITEL.length());
                        if (!reseivedFromServer.contains(messageHash)) {
                            reseivedFromServer.add(messageHash);
                            messageControl(messageID, messageHash, tmpMsg);
                            // This runs after messageControl has set isLogined.
                            if (messageID == 101) resendWaitingMsgs(out);
                            netMessage(messageID, messageHash, tmpMsg);
                        }

                    }

                }
                Log.e(TAG, "Disconnection.  online:" + online);
            } catch (IOException e) {
                Log.d(TAG, "netthread IOException. Disconnecting!" + e.toString());
            }
            Log.e(TAG, "Disconnection!!!!!!");
            // A connection that connect() has already replaced leaves the new one alone.
            if (connection == this) disconnect();
        }

    }
}
