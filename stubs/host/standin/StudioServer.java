/*
 * A stand-in for the studio phone-system server that the app logs in to over TCP and sends its pretalk audio to over UDP.
 * Written from the app's own protocol classes (ControlProtocol/PhonelightProtocol, PhonelightMessages/*, PhonerService,
 * ControlConnection/UDPClient), not from any vendor code. Every frame it sends is built the way the app's parser for that
 * message reads it, and every command it receives is read the way the app's toBytes() writes it.
 *
 * It listens on 127.0.0.1 only, answers the login with the type-53 login response for the studios it was given, keeps each
 * line's state and owner, changes them on the app's commands and reports every change as a line status (0xC3).
 */
package standin;

import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.TransferLineStates;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightTransferChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class StudioServer {
    /** softwareApplication 53: the layout PhonelightLoginResponse.parseIpPro reads. */
    public static final int SOFTWARE_APPLICATION = 53;
    /** The faders of every studio: hold and on-air 1-4. Pretalk is the app's own: its location + 120. */
    public static final int HOLD = 67;
    public static final int[] ON_AIR = {3, 4, 5, 6};
    /** The app splits its reads into frames without carry-over, so frames go out one per write with a pause between. */
    private static final int FRAME_GAP_MS = 30;
    /** The app takes the database information only once its main screen has bound the SQL service. */
    private static final int DATABASE_INFO_DELAY_MS = 1000;
    /** The far end of a dial answers after this, so that the app sees the line calling first (it debounces by 50 ms). */
    private static final int ANSWER_DELAY_MS = 300;

    /** One caller line as the server keeps it; the fields are those of the line status (0xC3). */
    public static class Line {
        public int state = LineStates.DISCONNECTED;
        public int audio;
        public int owner;
        public int transfer = TransferLineStates.DISCONNECTED;
        public boolean locked;
        public boolean holdReady;
        public String number = "";
        public String name = "";

        /** Back to idle; only the lock stays. */
        void clear() {
            state = LineStates.DISCONNECTED;
            audio = 0;
            owner = 0;
            transfer = TransferLineStates.DISCONNECTED;
            holdReady = false;
            number = "";
            name = "";
        }
    }

    private final List<String> studioNames = new ArrayList<>();
    private final List<Integer> studioLineMasks = new ArrayList<>();
    private final Line[] lines;
    private final List<byte[]> received = new ArrayList<>();
    private final List<String> dtmf = new ArrayList<>();
    private final AtomicInteger udpPackets = new AtomicInteger();

    private int port;
    private int audioPort;
    private ServerSocket server;
    private DatagramSocket udp;
    private Thread tcpThread;
    private Thread udpThread;
    private Timer timer;
    private Socket socket;
    private OutputStream out;
    private long lastWrite;
    private boolean loggedIn;
    private int connections;
    private int location;
    private int systemIndex;
    private int systemAlarms;
    private int applicationAlarms;
    private String dbServer;
    private String dbName;
    private String dbUser;
    private String dbPassword;

    /**
     * @param port       TCP port on 127.0.0.1 (0 = any free port, see getPort())
     * @param studioSpec studios with their line counts, e.g. "Studio 1:4,Studio 2:2". Lines are numbered across studios in
     *                   order (here lines 0-3 in Studio 1, lines 4-5 in Studio 2), at most 16 lines and 6 studios.
     */
    public StudioServer(int port, String studioSpec) {
        this.port = port;
        int next = 0;
        for (String entry : studioSpec.split(",")) {
            int colon = entry.lastIndexOf(':');
            int count = Integer.parseInt(entry.substring(colon + 1).trim());
            studioNames.add(entry.substring(0, colon).trim());
            studioLineMasks.add(((1 << count) - 1) << next);
            next += count;
        }
        if (next > 16 || studioNames.size() > 6) {
            throw new IllegalArgumentException("At most 16 lines and 6 studios: " + studioSpec);
        }
        lines = new Line[next];
        for (int i = 0; i < next; i++) {
            lines[i] = new Line();
        }
    }

    /** Binds the TCP port and the UDP audio port (the same number when free) and starts serving. Also after stop(). */
    public synchronized StudioServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(loopback, port));
        port = server.getLocalPort();
        udp = new DatagramSocket(null);
        try {
            udp.bind(new InetSocketAddress(loopback, audioPort != 0 ? audioPort : port));
        } catch (SocketException e) {
            udp.bind(new InetSocketAddress(loopback, 0));
        }
        audioPort = udp.getLocalPort();
        final ServerSocket ss = server;
        final DatagramSocket us = udp;
        tcpThread = new Thread(() -> serve(ss), "studio-server");
        tcpThread.setDaemon(true);
        tcpThread.start();
        udpThread = new Thread(() -> receiveAudio(us), "studio-server-audio");
        udpThread.setDaemon(true);
        udpThread.start();
        timer = new Timer("studio-server-timer", true);
        return this;
    }

    /** Closes the connection and both ports; the threads are waited for, so that start() can bind the same ports again. */
    public void stop() throws InterruptedException {
        synchronized (this) {
            closeConnection();
            try {
                server.close();
            } catch (IOException ignored) {
            }
            udp.close();
            timer.cancel();
        }
        tcpThread.join();
        udpThread.join();
    }

    public int getPort() {
        return port;
    }

    public int getAudioPort() {
        return audioPort;
    }

    /** The database the app is pointed at by the database information (0xC7) sent 1 s after each login. */
    public synchronized void setDatabase(String host, int port, String database, String user, String password) {
        dbServer = host + ":" + port;
        dbName = database;
        dbUser = user;
        dbPassword = password;
    }

    // host side: calls from outside the app, and what a test reads

    /** An incoming call rings on a line (index as in the app's "TH-n" tag). Refused while the line is busy or locked. */
    public synchronized boolean ring(int line, String number, String name) {
        Line l = lines[line];
        if (l.state != LineStates.DISCONNECTED || l.locked) {
            return false;
        }
        l.clear();
        l.state = LineStates.RINGING;
        l.number = number;
        l.name = name;
        sendLineStatus(line);
        return true;
    }

    /** The far end hangs up. */
    public synchronized void hangup(int line) {
        lines[line].clear();
        sendLineStatus(line);
    }

    /** The system index the next login response gives (the phone book's calls are kept per system). */
    public synchronized void setSystemIndex(int systemIndex) {
        this.systemIndex = systemIndex;
    }

    public synchronized void setAlarms(int systemAlarmFlags, int applicationAlarmFlags) {
        systemAlarms = systemAlarmFlags;
        applicationAlarms = applicationAlarmFlags;
        if (loggedIn) {
            send(locationStatus());
        }
    }

    /** Login error response (0xC1); result 1..4 as PhonerService.handleLoginError names them. */
    public synchronized void sendLoginError(int result) {
        send(new byte[]{(byte) 0xC1, (byte) location, (byte) result, (byte) SOFTWARE_APPLICATION});
    }

    /** Login request (0xC2): the app restarts its service and logs in again. */
    public synchronized void sendLoginRequest() {
        send(new byte[]{(byte) 0xC2, (byte) location});
    }

    /** Unit busy status (0xC6): status 1 shows the busy dialog, anything else dismisses it. */
    public synchronized void sendUnitBusy(int status, int reason) {
        send(new byte[]{(byte) 0xC6, (byte) status, (byte) reason});
    }

    /** Database information (0xC7) for database index 0, the index every studio of the login response uses. */
    public synchronized void sendDatabaseInfo() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xC7);
        b.write(0);
        // parameters, u32 little-endian: bit31 active, bits 28-30 database type 2 (SQL)
        b.writeBytes(new byte[]{0, 0, 0, (byte) 0xA0});
        for (String s : new String[]{dbServer, dbName, dbUser, ""}) {
            writeString(b, s);
        }
        // The key is the alternating sum from the type byte on (odd frame offsets added, even ones taken away) over
        // everything up to the password length byte; each password byte is XORed with the key, which then steps on by
        // ((key >> 2) & 7) | 1. This is PhonelightDatabaseInformation.decryptPasswords run backwards.
        byte[] head = b.toByteArray();
        byte key = 0;
        for (int i = 0; i < head.length; i++) {
            key += (i % 2 == 0) ? head[i] : -head[i];
        }
        final byte step = (byte) (key >> 2 & 7 | 1);
        byte[] password = dbPassword.getBytes(StandardCharsets.UTF_8);
        b.write(password.length);
        for (byte p : password) {
            b.write(p ^ key);
            key += step;
        }
        send(b.toByteArray());
    }

    /** Drops the TCP connection as a lost network would; the app notices it only by its own read watchdog. */
    public synchronized void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        out = null;
        loggedIn = false;
    }

    public synchronized boolean isLoggedIn() {
        return loggedIn;
    }

    /** The server's own record of a line (index as in the app's "TH-n" tag): to be read, not changed. */
    public synchronized Line line(int line) {
        return lines[line];
    }

    /** The payloads (type byte first) of all frames received from the app, in order. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public synchronized List<Integer> receivedOpcodes() {
        List<Integer> opcodes = new ArrayList<>();
        received.forEach(p -> opcodes.add(p[0] & 0xFF));
        return opcodes;
    }

    /** The DTMF characters received (0x83), in order. */
    public synchronized List<String> dtmf() {
        return new ArrayList<>(dtmf);
    }

    /** The number of UDP pretalk audio packets received on the audio port. */
    public int udpPackets() {
        return udpPackets.get();
    }

    // the app's commands

    private synchronized void handle(byte[] p) {
        received.add(p);
        try {
            command(p);
        } catch (ArrayIndexOutOfBoundsException e) {
            // no such line: ignored
        }
    }

    private void command(byte[] p) {
        int mask;
        switch (p[0] & 0xFF) {
            case 0x80: // PhonelightLogin: 80 loc version32
                location = p[1];
                send(loginResponse());
                loggedIn = true;
                if (dbServer != null) {
                    final int connection = connections;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (StudioServer.this) {
                                if (loggedIn && connection == connections) {
                                    sendDatabaseInfo();
                                }
                            }
                        }
                    }, DATABASE_INFO_DELAY_MS);
                }
                break;
            case 0x81: // PhonelightLogout
                closeConnection();
                break;
            case 0x09: // PhonelightLocationStatusRequest: 09 loc
                send(locationStatus());
                break;
            case 0x89: // PhonelightRequestAllLineStatus: 89 loc
                send(allLineStatus());
                // The records carry no numbers or names: those of the lines in use follow one line status each.
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].state != LineStates.DISCONNECTED) {
                        sendLineStatus(i);
                    }
                }
                break;
            case 0x92: // PhonelightRequestStudioNamesInfo: 92 loc
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                b.write(0xCB);
                studioNames.forEach(n -> writeString(b, n));
                send(b.toByteArray());
                break;
            case 0x86: // PhonelightDialAccept: 86 loc line audio studio owner number 00
                connect(p[2], p[3] & 0xFF, p[5] & 0xFF, string(p, 6));
                break;
            case 0x85: // PhonelightOccupyChannel_Audioline: 85 loc line audio studio owner request
                connect(p[2], p[3] & 0xFF, p[5] & 0xFF, "");
                break;
            case 0x82: // PhonelightHoldReady: 82 loc line flag (the flag is the new hold-ready state)
                lines[p[2]].holdReady = p[3] != 0;
                sendLineStatus(p[2]);
                break;
            case 0x02: // PhonelightDrop: 02 line loc
                hangup(p[1]);
                break;
            case 0x88: // PhonelightDisconnectCallerLines: 88 loc owner mask32
                mask = int32(p, 3);
                for (int i = 0; i < lines.length; i++) {
                    if ((mask >> i & 1) != 0) {
                        hangup(i);
                    }
                }
                break;
            case 0x05: // PhonelightLockLine: 05 line lock loc
                lines[p[1]].locked = p[2] != 0;
                sendLineStatus(p[1]);
                break;
            case 0x87: // PhonelightLockAllLines: 87 loc owner lock mask32
                mask = int32(p, 4);
                for (int i = 0; i < lines.length; i++) {
                    if ((mask >> i & 1) != 0) {
                        lines[i].locked = p[3] != 0;
                        sendLineStatus(i);
                    }
                }
                break;
            case 0x84: // PhonelightTransferChannel: 84 loc line audio studio command number 00
                transfer(p[2], p[5]);
                break;
            case 0x83: // PhonelightDTMF: 83 loc line ascii
                dtmf.add(String.valueOf((char) p[3]));
                break;
            default: // also 0x95 select studio: the app sends it only to a MagicCore (74) server
                break;
        }
    }

    /**
     * Puts a line through to a fader (audio) for a workplace (owner): accepts a ringing line, moves a connected one, or,
     * given a number, dials out on an idle one, where the far end answers ANSWER_DELAY_MS later.
     */
    private void connect(int line, int audio, int owner, String number) {
        Line l = lines[line];
        if (l.state == LineStates.DISCONNECTED) {
            if (number.isEmpty()) {
                return;
            }
            l.number = number;
            l.state = LineStates.CALLING;
            l.audio = audio;
            l.owner = owner;
            sendLineStatus(line);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (StudioServer.this) {
                        if (l.state == LineStates.CALLING) {
                            connect(line, audio, owner, number);
                        }
                    }
                }
            }, ANSWER_DELAY_MS);
            return;
        }
        l.state = LineStates.CONNECTED;
        l.audio = audio;
        l.owner = owner;
        l.holdReady = false;
        sendLineStatus(line);
    }

    private void transfer(int line, int command) {
        Line l = lines[line];
        switch (command) {
            case PhonelightTransferChannel.INITIATE:
                l.transfer = TransferLineStates.CALLING;
                sendLineStatus(line);
                l.transfer = TransferLineStates.CONNECTED;
                break;
            case PhonelightTransferChannel.RETRIEVE:
                l.transfer = TransferLineStates.DISCONNECTED;
                break;
            case PhonelightTransferChannel.TRANSFER_ATTENDED:
            case PhonelightTransferChannel.TRANSFER_BLIND:
                l.clear();
                break;
            default:
                return;
        }
        sendLineStatus(line);
    }

    // the server's messages, each laid out as the app's parser reads it

    /** PhonelightLoginResponse.parseIpPro: header, 4 rights bytes per studio, 16 config bytes per studio, trailer. */
    public synchronized byte[] loginResponse() {
        int n = studioNames.size();
        byte[] p = new byte[63 + 20 * n];
        p[0] = (byte) 0xC0;
        p[1] = (byte) location;
        p[2] = (byte) SOFTWARE_APPLICATION;
        p[6] = 1; // software version
        p[7] = (byte) (audioPort >> 8);
        p[8] = (byte) audioPort;
        p[10] = (byte) n;
        int lineAccessMask = 0;
        for (int s = 0; s < n; s++) {
            int lineMask = studioLineMasks.get(s);
            lineAccessMask |= lineMask;
            p[11 + 4 * s] = (byte) lineMask;
            p[12 + 4 * s] = (byte) (lineMask >> 8);
            int cfg = 11 + 4 * n + 16 * s;
            p[cfg + 1] = (byte) ON_AIR[0];
            p[cfg + 2] = (byte) ON_AIR[1];
            p[cfg + 3] = (byte) HOLD;
            p[cfg + 6] = 0x20; // four on-air faders: the add-on faders below give on-air 3 and 4
            for (int onAir : ON_AIR) {
                p[cfg + 7] |= (byte) (1 << (onAir - 3));
            }
            // cfg + 15: database index 0
        }
        int t = 10 + 20 * n; // the studio count's offset, plus the config blocks
        p[t + 2] = (byte) ((1 << n) - 1); // studio rights
        p[t + 5] = (byte) (lineAccessMask >> 8);
        p[t + 6] = (byte) lineAccessMask;
        p[t + 7] = (byte) PhonelightLoginResponse.HOLD_STUDIO_DEFINED;
        p[t + 8] = (byte) PhonelightLoginResponse.ONAIR_STUDIO_DEFINED;
        p[t + 9] = (byte) PhonelightLoginResponse.ONAIR_STUDIO_DEFINED;
        // t + 10 .. t + 33: four audio codec addresses, all 0.0.0.0:0 (none)
        p[t + 34] = (byte) systemIndex;
        for (int i = t + 37; i < t + 53; i++) {
            p[i] = (byte) (PhonelightLoginResponse.CODEC_AUDIO_UNASSIGNED * 0x11);
        }
        return p;
    }

    /** PhonelightLocationStatus: C4 location conference systemAlarms32 applicationAlarms32 reception. */
    private byte[] locationStatus() {
        return ByteBuffer.allocate(12).put((byte) 0xC4).put((byte) location).put((byte) 0)
                .putInt(systemAlarms).putInt(applicationAlarms).put((byte) 0).array();
    }

    /** A line's fixed status fields: state audio location audioLocked lineLocked owner audioMode flags transfer holdState. */
    private byte[] record(Line l) {
        return new byte[]{(byte) l.state, (byte) l.audio, (byte) location, 0, (byte) (l.locked ? 1 : 0), (byte) l.owner, 0,
                (byte) (l.holdReady ? 1 : 0), (byte) l.transfer, 0};
    }

    /** PhonelightAllLineStatus: C5 and a record per line, the record's position being the line index. */
    private byte[] allLineStatus() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xC5);
        for (Line l : lines) {
            b.writeBytes(record(l));
        }
        return b.toByteArray();
    }

    /**
     * PhonelightLineStatus (TH): C3 line record, the strings number, name, first name, city, preselection, then clear cause,
     * transfer clear cause, routing (0xFD = none), linked line, label.
     */
    private void sendLineStatus(int line) {
        Line l = lines[line];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(0xC3);
        b.write(line);
        b.writeBytes(record(l));
        for (String s : new String[]{l.number, l.name, "", "", ""}) {
            writeString(b, s);
        }
        // no clear cause, no transfer clear cause, no routing (FD), linked line 0, empty label
        b.writeBytes(new byte[]{0, 0, 0, 0, (byte) 0xFD, 0, 0});
        if (loggedIn) {
            send(b.toByteArray());
        }
    }

    /**
     * Sends a frame per payload, all in one write, at least FRAME_GAP_MS after the previous one: version 1 (FE 01 length
     * payload FD), or version 2 (FE 02 length16 payload FD) for a payload over 255 bytes.
     */
    public synchronized void send(byte[]... payloads) {
        if (out == null) {
            return;
        }
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (byte[] payload : payloads) {
            frames.write(0xFE);
            if (payload.length > 0xFF) {
                frames.write(2);
                frames.write(payload.length >> 8);
            } else {
                frames.write(1);
            }
            frames.write(payload.length);
            frames.writeBytes(payload);
            frames.write(0xFD);
        }
        try {
            long wait = lastWrite + FRAME_GAP_MS - System.currentTimeMillis();
            if (wait > 0) {
                Thread.sleep(wait);
            }
            out.write(frames.toByteArray());
            out.flush();
            lastWrite = System.currentTimeMillis();
        } catch (IOException | InterruptedException e) {
            closeConnection();
        }
    }

    // threads: one for TCP (accepting, then reading one connection at a time), one for the UDP audio

    private void serve(ServerSocket ss) {
        while (!ss.isClosed()) {
            try (Socket s = ss.accept()) {
                attach(s);
                DataInputStream in = new DataInputStream(s.getInputStream());
                while (true) {
                    // FE, version, length (version 2: two bytes), payload, FD
                    while (in.readUnsignedByte() != 0xFE) {
                    }
                    byte[] payload = new byte[in.readUnsignedByte() == 2 ? in.readUnsignedShort() : in.readUnsignedByte()];
                    in.readFully(payload);
                    in.readUnsignedByte();
                    if (payload.length > 0) {
                        handle(payload);
                    }
                }
            } catch (IOException e) {
                closeConnection();
            }
        }
    }

    private synchronized void attach(Socket s) throws IOException {
        s.setTcpNoDelay(true);
        socket = s;
        out = s.getOutputStream();
        connections++;
    }

    private void receiveAudio(DatagramSocket us) {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!us.isClosed()) {
            try {
                us.receive(packet);
                udpPackets.incrementAndGet();
            } catch (IOException ignored) {
            }
        }
    }

    // helpers

    private static void writeString(ByteArrayOutputStream b, String s) {
        b.writeBytes(s.getBytes(StandardCharsets.UTF_8));
        b.write(0);
    }

    private static String string(byte[] p, int from) {
        int end = from;
        while (end < p.length && p[end] != 0) {
            end++;
        }
        return new String(p, from, end - from, StandardCharsets.UTF_8);
    }

    private static int int32(byte[] p, int from) {
        return (p[from] & 0xFF) << 24 | (p[from + 1] & 0xFF) << 16 | (p[from + 2] & 0xFF) << 8 | p[from + 3] & 0xFF;
    }
}
