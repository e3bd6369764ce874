/*
 * Keeps one TCP control connection to a Phonelight peer and exchanges framed binary messages over
 * it. run() starts a looper whose send handler turns queued PhonelightSendMessage objects into
 * frames on the socket. connect() opens the socket, starts a read thread that splits each read
 * into frames, parses them, and hands the results to serviceHandler, then queues a login. A
 * watchdog future and a keep-alive timer are re-armed after every batch of received data. close()
 * tears these down, broadcasts the disconnected state and, unless terminate() was called,
 * schedules another connect() 2000 ms later.
 */
package de.beltatix.phonerset.ControlProtocol;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.beltatix.phonerset.ControlConnection.ConnectionDetails;
import de.beltatix.phonerset.Helpers.ByteBufferHelpers;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAllLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightAudioCodecsLineInfo;
import de.beltatix.phonerset.PhonelightMessages.PhonelightContentFilterInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightDatabaseInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLocationStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLocationStatusRequest;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLogin;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginErrorResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginRequest;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSelectStudioStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioConfig;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioNamesInfo;
import de.beltatix.phonerset.PhonelightMessages.PhonelightUnitBusyStatus;
import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.ServiceAPI.ControlConnectionState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Several threads touch this object: the looper thread from run(), one read thread per successful
 * connect(), Timer threads for keep-alive and reconnect, and the shared watchdog scheduler.
 * Outgoing bytes are written only on the looper thread, through messenger.
 */
public class PhonelightProtocol extends ControlProtocol {
    /**
     * Receives every parsed incoming message as what PHONELIGHT_MESSAGE, with sendingUid set to
     * index and replyTo set to messenger, so the receiver can tell connections apart and answer on
     * this one.
     */
    Handler serviceHandler;
    TimerTask aliveTimerTask;


    /**
     * Set only from a login response, and only when that response carries at least one studio
     * config; null until then.
     */
    ArrayList<PhonelightStudioConfig> studioConfigs;
    /**
     * Replaced by a fresh Timer on each keepAlive(false) call after the previous one is cancelled,
     * so at most one keep-alive task is pending.
     */
    public Timer aliveTimer;
    Context context;
    private Socket tcpClientSocket;
    private BufferedInputStream inputStream;
    private BufferedOutputStream outputStream;
    /**
     * Keeps close() from scheduling a second reconnect while one is pending; connect() clears it
     * whether or not the attempt succeeds.
     */
    private boolean isReconnecting = false;
    /**
     * Once set by terminate(), it stays set: close() no longer schedules reconnects, and a
     * reconnect task that is already pending skips connect().
     */
    private boolean isTerminated = false;
    private final boolean provideLocation;
    private final boolean autoConnect;
    private final int refreshInterval;
    /**
     * Wraps sendHandler and is null until run() has executed, so send() and phonelightLogin() drop
     * their messages before that.
     */
    Messenger messenger;
    private Handler sendHandler;
    /**
     * Watchdog future from refreshConnection(false); cancelled while a received batch is processed
     * and on close().
     */
    private ScheduledFuture refreshTimeout;
    /** One thread runs the read watchdogs of all connections. */
    private static final ScheduledExecutorService refreshScheduler = Executors.newSingleThreadScheduledExecutor();
    public static final int AUDIO_LINE_FIRST_ONAIR = 3;
    /**
     * A frame is laid out as header, version, length (one byte in version 1, two big-endian bytes
     * in version 2), payload, footer. The overhead constants count the non-payload bytes of each
     * layout.
     */
    private static final byte PHONELIGHT_HEADER = (byte) 0XFE;
    private static final byte PHONELIGHT_FOOTER = (byte) (0XFD & 0XFF);
    private static final byte PHONELIGHT_OVERHEAD = 4;
    private static final byte PHONELIGHT_OVERHEAD_V2 = 5;
    private static final byte PHONELIGHT_VERSION = 1;
    private static final byte PHONELIGHT_VERSION_V2 = 2;
    private static final String TAG = "PHONELIGHT_PROTOCOL";


    /**
     * Only stores the settings; no socket or thread is created until run() or connect() is called.
     * The refresh interval is fixed to the default and drives the connect timeout, read timeout,
     * watchdog and keep-alive delay.
     */
    public PhonelightProtocol(
            Context context,
            int index,
            ConnectionDetails connectionDetails,
            int location,
            boolean autoConnect,
            boolean providesLocation,
            Handler serviceHandler) {
        this.context = context;
        this.index = index;
        this.connectionDetails = connectionDetails;
        this.location = location;
        this.refreshInterval = PhonerCommands.DEFAULT_REFRESH_INTERVAL;
        this.autoConnect = autoConnect;
        this.provideLocation = providesLocation;
        this.serviceHandler = serviceHandler;
        this.connectionState = ControlConnectionState.create();
    }

    /**
     * Joins the connection details' string form and the location with a colon, so the same peer
     * used for two locations yields two different hashes.
     */
    @Override
    public String getHash() {
        return this.connectionDetails.toString() + ":" + this.location;
    }

    @Override
    public int getLocation() {
        return this.location;
    }

    /**
     * Stamps the message with this connection's index and queues it on the send handler. Returns
     * true once it is queued, not once it is written; false if run() has not made the messenger
     * yet or the send fails.
     */
    @Override
    public boolean send(Message msg) {
        msg.sendingUid = this.index;
        if (messenger != null) {
            try {
                messenger.send(msg);
                return true;

            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public int close(boolean reconnect) {
        return close(reconnect, "");
    }

    /**
     * An empty reason is broadcast as null, which leaves the "message" extra out of the broadcast.
     * Always returns 0.
     */
    public int close(boolean reconnect, String reason) {
        Log.d(TAG, String.format("close: reconnect: %s, reason: %s", reconnect, reason));
        if (tcpClientSocket != null) {
            try {
                // The watchdog and keep-alive are stopped before the socket closes, so neither
                // fires against the dead connection.
                refreshConnection(true);
                keepAlive(true);
                // Closing the socket makes a read blocked on it throw; the read thread then calls
                // close(true, ...) again, which schedules nothing new because isReconnecting is
                // already set or isTerminated is true.
                tcpClientSocket.close();

            } catch (Exception e) {
                Log.e(TAG, "Could not close phonelight socket");
            }
        }

        this.connectionState.set(ControlConnectionState.STATE.DISCONNECTED);

        broadcastConnectionState(PhonerCommands.DISCONNECTED, reason.length() > 0 ? reason : null);

        // Example: a read timeout calls close(true, msg) with isReconnecting false, so a 2000 ms
        // timer starts; the watchdog firing meanwhile sees isReconnecting true and adds no second
        // timer.
        if (!isTerminated && reconnect && !isReconnecting) {
            isReconnecting = true;
            // A new Timer, and so a new thread, is created for each scheduled reconnect.
            Timer reconnectTimer = new Timer();
            TimerTask reconnectTimertask = new TimerTask() {
                @Override
                public void run() {
                    // A protocol terminated in the meantime stays closed.
                    if (!isTerminated) {
                        connect();
                    }
                }
            };
            reconnectTimer.schedule(reconnectTimertask, 2000);
        }

        return 0;
    }

    @Override
    public void terminate() {
        isTerminated = true;
        // Closed on the send handler's thread, after the messages already queued there (such as a
        // logout sent just before); at once while run() has not made that handler yet.
        if (sendHandler == null) {
            close(false);
        } else {
            sendHandler.post(() -> close(false));
        }
    }

    /**
     * Blocks for up to refreshInterval ms while connecting and returns 0 in every case; failure is
     * reported through connectionState, the broadcast from close(), and a retry 2000 ms later. A
     * peer that stays unreachable is retried until terminate().
     */
    @Override
    public int connect() {
        String message = String.format("Connecting %s", this.connectionDetails.toString());
        this.connectionState.set(ControlConnectionState.STATE.CONNECTING, message);
        try {
            tcpClientSocket = new Socket();

            tcpClientSocket.connect(new InetSocketAddress(this.connectionDetails.ip, this.connectionDetails.port), this.refreshInterval);
            // A read that sees no data for twice the refresh interval throws
            // SocketTimeoutException, an IOException, which leads to close(true, ...) in the read
            // thread.
            tcpClientSocket.setSoTimeout(this.refreshInterval * 2);
            tcpClientSocket.setKeepAlive(true);
        } catch (ConnectException e) {
            message = String.format("%s refused connection.", this.connectionDetails);
        } catch (IOException e) {
            message = String.format("Could not create socket %s (%s)", this.connectionDetails, e);
        }

        // Cleared before the outcome is known, so the close(true, ...) on failure below can
        // schedule the next attempt.
        isReconnecting = false;

        // The socket is never null here, so this branch rests on isConnected(); a refused or
        // timed-out connect falls through to the else branch.
        if (tcpClientSocket != null && tcpClientSocket.isConnected()) {
            this.connectionState.set(ControlConnectionState.STATE.CONNECTED);
            broadcastConnectionState(PhonerCommands.CONNECTED);
            try {
                outputStream = new BufferedOutputStream(tcpClientSocket.getOutputStream());
                inputStream = new BufferedInputStream(tcpClientSocket.getInputStream());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Loops until the socket is closed; an IOException inside the loop closes it through
            // close(true, ...), which ends the loop on its next check.
            Thread readThread = new Thread() {
                public void run() {
                    final byte[] buf = new byte[8192];

                    // Arms the watchdog before the first read, so a peer that never sends anything
                    // still gets the connection closed.
                    refreshConnection(false);
                    while (!tcpClientSocket.isClosed()) {
                        try {
                            int nBytes;
                            // A read returning -1 at end of stream is not handled here, so the
                            // loop keeps reading until the socket times out or the watchdog closes
                            // it.
                            if (inputStream != null && (nBytes = inputStream.read(buf, 0, buf.length)) > 0) {
                                // Stops the watchdog while this batch is parsed and dispatched, so
                                // slow processing is not mistaken for a silent peer.
                                refreshConnection(true);
                                int offset = 0;

                                ArrayList<ByteBuffer> messages = new ArrayList<>();
                                while (offset < nBytes) {
                                    int minimalMessageLength = PHONELIGHT_OVERHEAD;
                                    int messageLength = 0;

                                    // Bytes left over from a frame cut off by the end of this read
                                    // are not carried into the next read, which refills buf from
                                    // index 0.
                                    if (nBytes - offset < minimalMessageLength) {
                                        Log.w(TAG, String.format("[RX][%d] Incomplete frame header (%d bytes)", index, nBytes - offset));
                                        break;
                                    }

                                    // Version 2 frames carry a 16-bit length, version 1 frames a single length byte
                                    if ((buf[1 + offset] & 0XFF) == PHONELIGHT_VERSION_V2) {
                                        // Example: length bytes 0x01 and 0x2C give msgLength 300,
                                        // so the whole frame is 305 bytes.
                                        int msgLength = buf[2 + offset] & 0XFF;
                                        msgLength = msgLength << 8;
                                        msgLength = msgLength + (buf[3 + offset] & 0XFF);
                                        // The length counts only the payload: 5 bytes of overhead
                                        // (header, version, 2 length bytes, footer) are added.
                                        messageLength = PHONELIGHT_OVERHEAD_V2 + msgLength;
                                    } else {
                                        // Example: a version 1 frame with length byte 0x06 spans 4
                                        // + 6 = 10 bytes. The header byte is not checked, so any
                                        // byte other than 2 at version position is read as version
                                        // 1.
                                        messageLength = minimalMessageLength + (buf[2 + offset] & 0XFF);
                                    }

                                    if (messageLength > nBytes - offset) {
                                        Log.w(TAG, String.format("[RX][%d] Frame length %d exceeds received data (%d bytes)", index, messageLength, nBytes - offset));
                                        break;
                                    }

                                    if (messageLength >= minimalMessageLength) {
                                        // Each buffer is a view into buf with its position at the
                                        // frame start; all of them are parsed below, before the
                                        // next read overwrites buf.
                                        ByteBuffer message = ByteBuffer.wrap(buf, offset, messageLength);
                                        messages.add(message);
                                    }
                                    // Both lengths include the overhead, so every frame advances
                                    // the offset by at least 4 bytes.
                                    offset += Math.max(messageLength, minimalMessageLength);
                                }

                                for (ByteBuffer message : messages) {
                                    Log.d(TAG, String.format("[RX][%d] %s", index, ByteBufferHelpers.asHexString(message)));
                                    // Returns null for unknown types and for a login response from
                                    // an ACIP3 device; those frames are not forwarded.
                                    PhonelightMessage parsedContent = parsePacket(message, index == 0);
                                    if (parsedContent != null) {
                                        Message msg = Message.obtain();
                                        msg.obj = parsedContent;
                                        msg.what = PhonerCommands.PHONELIGHT_MESSAGE;
                                        msg.replyTo = messenger;
                                        msg.sendingUid = index;
                                        PhonelightProtocol.this.serviceHandler.sendMessage(msg);
                                    }
                                }

                                // Arms a new watchdog window and restarts the keep-alive delay
                                // after every batch, so either fires only after a quiet spell.
                                refreshConnection(false);
                                keepAlive(false);
                            }
                        } catch (IOException ioException) {
                            String message = String.format("Connection closed unexpectedly: %s", ioException);
                            connectionState.set(ControlConnectionState.STATE.DISCONNECTING, message);
                            close(true, message);
                        }
                    }
                }
            };
            readThread.start();
            // The login is queued to the send handler. When connect() runs from run(), it is
            // written only after connect() returns and Looper.loop() starts.
            if (this.provideLocation) {
                phonelightLogin(this.location);
            } else {
                phonelightLogin(0);
            }

        } else {
            String info = String.format("Could not connect: %s", message);
            // Only index 0 logs failures as errors; other connections log them as warnings.
            if (this.index == 0) {
                Log.e(TAG, info);
            } else {
                Log.w(TAG, info);
            }
            connectionState.set(ControlConnectionState.STATE.DISCONNECTING, message);
            close(true, message);
        }
        return 0;

    }

    /**
     * Passing true only cancels. Passing false also schedules a single location status request
     * refreshInterval ms later, which keeps traffic flowing on a quiet connection.
     */
    private void keepAlive(boolean cancel) {
        if (aliveTimer != null) {
            aliveTimer.cancel();
        }
        if (!cancel) {
            aliveTimer = new Timer();

            aliveTimerTask =
                    new TimerTask() {
                        public void run() {
                            PhonelightLocationStatusRequest locationRequest = new PhonelightLocationStatusRequest(PhonelightProtocol.this.location);
                            Message msg = Message.obtain();
                            // The send handler ignores what and writes msg.obj, so the request
                            // object is what reaches the socket.
                            msg.what = PhonerCommands.ACTIONS.GET_LOCATION_STATUS.ordinal();
                            msg.obj = locationRequest;

                            try {
                                PhonelightProtocol.this.messenger.send(msg);
                            } catch (RemoteException e) {
                                throw new RuntimeException(e);
                            }

                        }
                    };
            aliveTimer.schedule(aliveTimerTask, this.refreshInterval);
        }
    }

    /**
     * Must run on its own thread: it creates the send handler on this thread's looper and then
     * blocks in Looper.loop(), where all queued sends are processed.
     */
    @Override
    public void run() {
        if (Looper.myLooper() == null) {
            Looper.prepare();
        }

        sendHandler = new PhonelightSendHandler(this);
        messenger = new Messenger(sendHandler);
        if (this.autoConnect) {
            // Without autoConnect, connect() must be called separately, after this thread has made
            // the messenger, or the login is dropped.
            connect();
        }
        Looper.loop();
    }

    /**
     * Returns the config whose studioIdx matches, otherwise the first config, or null before any
     * login response. parsePacket assigns only a non-empty list, so get(0) has an element.
     */
    private PhonelightStudioConfig findStudio(int studio_idx) {
        PhonelightStudioConfig studioConfig = null;

        if (this.studioConfigs != null) {
            studioConfig = this.studioConfigs.stream()
                    .filter(studio_cfg -> studio_idx == studio_cfg.studioIdx)
                    .findFirst()
                    .orElse(this.studioConfigs.get(0));
        }
        return studioConfig;
    }

    /**
     * Holds the protocol weakly, so queued messages do not keep it alive; messages for a collected
     * protocol are dropped.
     */
    private static class PhonelightSendHandler extends Handler {
        private final WeakReference<PhonelightProtocol> phonelightProtocol;

        public PhonelightSendHandler(PhonelightProtocol phonelightProtocol) {
            this.phonelightProtocol = new WeakReference<>(phonelightProtocol);
        }

        @Override
        public void handleMessage(Message msg) {
            PhonelightProtocol phonelight = this.phonelightProtocol.get();
            if (phonelight != null) {
                try {
                    // Every queued message must carry a PhonelightSendMessage in obj.
                    byte[] bufferMessage = ((PhonelightSendMessage) msg.obj).toBytes();
                    phonelight.outputStreamSendMessage(bufferMessage);
                } catch (IOException e) {
                    e.printStackTrace();
                    // A write failure, including an oversize message, closes the connection and
                    // schedules a reconnect.
                    phonelight.close(true);
                }
            }
        }
    }

    /**
     * Picks the message class from the type byte and builds it from the frame buffer; unknown
     * types give null. Login responses also update softwareApplication and studioConfigs as side
     * effects.
     */
    private PhonelightMessage parsePacket(ByteBuffer message, boolean debug) throws IOException {
        PhonelightMessage phonelightMessage = null;
        // Absolute get() ignores position, so the frame start is added. The type byte follows the
        // length: the fourth byte of a version 1 frame, the fifth of a version 2 frame.
        int contentStart = message.get(1 + message.position()) == PHONELIGHT_VERSION_V2 ? 4 : 3;
        byte messageType = message.get(contentStart + message.position());

        switch (messageType) {
            case PhonelightCommands.LOCATION_STATUS:
                phonelightMessage = new PhonelightLocationStatus(message);
                break;

            case PhonelightCommands.LINE_STATUS_TH:
                phonelightMessage = new PhonelightLineStatus(message);
                break;
            case PhonelightCommands.ALL_LINES_STATUS:
                // softwareApplication comes from the last login response, so these parsers depend
                // on that response arriving first.
                phonelightMessage = new PhonelightAllLineStatus(message, softwareApplication);
                break;
            case PhonelightCommands.LINE_STATUS_AC:
                phonelightMessage = new PhonelightLineStatus(message);
                break;
            case PhonelightCommands.UNIT_BUSY_STATUS:
                phonelightMessage = new PhonelightUnitBusyStatus(message);
                break;
            case PhonelightCommands.DATABASE_INFORMATION:
                phonelightMessage = new PhonelightDatabaseInformation(message, softwareApplication);
                break;
            case PhonelightCommands.CONTENT_FILTER_INFORMATION:
                phonelightMessage = new PhonelightContentFilterInformation(message);
                break;
            case PhonelightCommands.AUDIO_CODEC_LINE_INFO:
                phonelightMessage = new PhonelightAudioCodecsLineInfo(message);
                break;
            case PhonelightCommands.STUDIO_NAMES_INFO:
                phonelightMessage = new PhonelightStudioNamesInfo(message);
                break;
            case PhonelightCommands.STUDIO_SELECTION_STATUS:
                phonelightMessage = PhonelightSelectStudioStatus.create(message);
                break;
            case PhonelightCommands.LOGIN_RESPONSE:
                // The device type sits two bytes past the type byte and is stored even when the
                // response is then skipped below.
                this.softwareApplication = message.get(contentStart + 2 + message.position());

                if (softwareApplication == PhonerCommands.DEVICE.ACIP3) {
                    break;
                }
                phonelightMessage = new PhonelightLoginResponse(message);
                // An empty config list leaves the previous configs in place and suppresses the
                // intent broadcast.
                if (((PhonelightLoginResponse) phonelightMessage).studioConfigs.size() > 0) {
                    this.studioConfigs = ((PhonelightLoginResponse) phonelightMessage).studioConfigs;

                    if (((PhonelightLoginResponse) phonelightMessage).intent != null && ((PhonelightLoginResponse) phonelightMessage).intent.length() > 0) {
                        // The action string comes from the peer and is sent as a local broadcast
                        // within this app.
                        sendIntent(((PhonelightLoginResponse) phonelightMessage).intent);
                    }
                }
                break;
            case PhonelightCommands.LOGIN_REQUEST:
                phonelightMessage = new PhonelightLoginRequest(message);
                break;
            case PhonelightCommands.LOGIN_ERROR_RESPONSE:
                phonelightMessage = new PhonelightLoginErrorResponse(message);
                break;
            default:
                break;
        }


        return phonelightMessage;
    }

    private void refreshConnection(boolean stop) {
        if (stop) {
            if (this.refreshTimeout != null) {
                this.refreshTimeout.cancel(true);
            }
        } else {
            // Each arm schedules on the shared watchdog thread. If no data arrives within 2 ×
            // refreshInterval (20000 ms), the connection is closed and a reconnect is scheduled.
            // Only the most recent future is kept for cancelling.
            refreshTimeout = refreshScheduler.schedule(() -> {
                        close(true, "Could not read from stream");
                    },
                    this.refreshInterval * 2, TimeUnit.MILLISECONDS);
        }
    }


    /**
     * Does nothing when the socket is closed, not connected, or has no stream, so a message sent
     * between connections is lost without an error.
     */
    private void outputStreamSendMessage(byte[] message) throws IOException {
        if (!tcpClientSocket.isClosed() && tcpClientSocket.isConnected() && outputStream != null) {
            // Exceeds max. v2 message size
            if (message.length > 0XFFFF) {
                // ProtocolException is an IOException, so the send handler closes and reconnects
                // on it.
                throw new ProtocolException("Message content to large (max 65535 bytes)");
            }

            byte version;
            // Example: a 10-byte payload goes out as version 1 in 14 bytes; 255 bytes still fits a
            // version 1 length byte, while 300 bytes needs version 2.
            if (message.length > 0XFF) {
                version = PHONELIGHT_VERSION_V2;
            } else {
                version = PHONELIGHT_VERSION;
            }


            outputStream.write(new byte[]{PHONELIGHT_HEADER, version});

            switch (version) {
                case PHONELIGHT_VERSION_V2:
                    // High byte first, matching how the read thread rebuilds the length: 300
                    // becomes 0x01 0x2C.
                    outputStream.write(new byte[]{
                            (byte) ((message.length >> 8) & 0XFF),
                            (byte) ((message.length & 0XFF))
                    });
                    break;
                default:
                    outputStream.write(new byte[]{(byte) (message.length)});
                    break;
            }

            outputStream.write(message, 0, message.length);
            outputStream.write(new byte[]{PHONELIGHT_FOOTER});

            // The pieces above are only buffered; the frame reaches the socket on this flush.
            outputStream.flush();
        }
    }

    /**
     * Sends a local broadcast with the given action and no extras.
     */
    void sendIntent(String action) {
        Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this.context).sendBroadcast(intent);
    }


    void broadcastConnectionState(int status, String message) {
        broadcastConnectionState("de.beltatix.phonerset.device.connection", "STATE", status, message);
    }

    /**
     * Passes an empty string rather than null, so the "message" extra is present but empty.
     */
    void broadcastConnectionState(int status) {
        broadcastConnectionState("de.beltatix.phonerset.device.connection", "STATE", status, "");
    }

    /**
     * Only the connection with index 0 broadcasts, so other connections' state changes are not
     * announced. The message extra is added only when a value is given.
     */
    void broadcastConnectionState(String action, String key, Serializable value, String message) {
        if (this.index == 0) {
            Intent data = new Intent(action);
            if (value != null) {
                data.putExtra(key, value);
                if (message != null) {
                    data.putExtra("message", message);
                }
            }
            try {
                LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.context);

                if (localBroadcastManager != null) {
                    localBroadcastManager.sendBroadcast(data);
                }
            } catch (Exception e) {
                Log.e(TAG, String.format("broadcastConnectionState: Could not broadcast: %s [%s]", e.getMessage(), e));
            }

        }
    }

    /**
     * Location 0 is sent when the connection does not provide a location. The login is dropped if
     * run() has not made the messenger yet.
     */
    private void phonelightLogin(int location) {
        PhonelightLogin loginMsg = new PhonelightLogin(location, this.parseVersionNumber());
        Message msg = Message.obtain();
        msg.what = PhonerCommands.ACTIONS.SET_LOGIN.ordinal();
        msg.obj = loginMsg;
        if (messenger != null) {
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes the leading "major.minor" before a dash and removes the dot. Example: "2.15-release"
     * gives 215. A version with no dash, such as "2.15", does not match, m.group throws, and 1000
     * is returned.
     */
    private int parseVersionNumber() {
        String version = Info.getInstance().getVersionName();
        int out = 1000;
        Pattern pattern = Pattern.compile("^(\\d+\\.\\d+)-.*");
        try {
            Matcher m = pattern.matcher(version);
            m.find();
            out = Integer.parseInt(m.group(1).replace(".",""));
        } catch (Exception e) {
            Log.d(TAG, String.format("parseVersionNumber: Could not split version string '%s': %s", version, e));
        }

        return out;

    }
}
