/*
 * Streams audio both ways over one UDP socket to the endpoint in ConnectionDetails. One thread
 * records 16 kHz mono PCM, encodes it with G711UCodec, and sends it with a 12-byte RTP-style
 * header. The other thread receives datagrams from that address and writes each payload, without
 * its header, to an AudioTrack. Both loops run only while the socket exists and is open.
 * startThreads opens the socket and starts the threads. close ends the loops, and each thread also
 * calls close after its loop ends.
 */
package de.beltatix.phonerset.ControlConnection;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Random;

public class UDPClient {

    /**
     * The only rate that findAudioRecord tries.
     */
    private static final int[] mSampleRates = new int[] { 16000 };
    private static final String TAG = "UDPClient";
    Thread audioTrackThread;
    Thread audioRecordThread;
    AudioRecord audioRecorder;
    protected DatagramSocket udpClientSocket;
    private int localPort = 0;
    protected boolean is_receiving = false;
    protected boolean is_sending = false;
    protected boolean isMuted = false;

    /**
     * One payload of 160 bytes comes from 320 bytes of 16-bit PCM, which is 160 samples or 10 ms
     * at 16000 Hz. A full packet is 12 + 160 = 172 bytes.
     */
    public static final int PAYLOAD_LENGTH = 160;
    public static final int HEADER_LENGTH = 12;
    public static final int PACKET_LENGTH = PAYLOAD_LENGTH + HEADER_LENGTH;
    public static final int SAMPLE_RATE = 16000;
    public static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    public static final int BYTES_PER_SAMPLE = 2;
    public static final int RECORDER_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

    // mono playback
    public static final int AUDIOTRACK_CHANNEL = AudioFormat.CHANNEL_OUT_MONO;



    public UDPClient(ConnectionDetails connectionDetails) {
        audioRecordThread = new Thread() {
            NoiseSuppressor suppressor;

            public void run() {
                int bytes_read = 0;
                int packets_sent = 0;
                // The starting timestamp and the SSRC are random for each run of this thread.
                int timestamp = new Random().nextInt();
                int ssrc_id = new Random().nextInt();
                byte[] raw_audio = new byte[BYTES_PER_SAMPLE * PAYLOAD_LENGTH];
                ByteBuffer packet_data = ByteBuffer.allocate(PACKET_LENGTH);
                try {
                    // If no recorder can be set up, the thread ends without sending, and the
                    // socket stays open.
                    audioRecorder = findAudioRecord();
                } catch (IOException e) {
                    audioRecorder = null;
                }
                G711UCodec encoder = new G711UCodec();
                byte[] ulaw_data = new byte[PAYLOAD_LENGTH];
                if (audioRecorder != null) {
                    audioRecorder.startRecording();
                    suppressor = NoiseSuppressor.create(audioRecorder.getAudioSessionId());
                    while (udpClientSocket != null && !udpClientSocket.isClosed()) {
                        try {
                            is_sending = true;
                            // The timestamp advances by the samples of the previous read, since
                            // the header is built before this read. The first packet adds 0 and a
                            // full read adds 160.
                            timestamp += bytes_read / BYTES_PER_SAMPLE;
                            // Also sets the buffer position to 12, so the payload put below
                            // follows the header and does not append to the last packet.
                            createHeader(packet_data, timestamp, ssrc_id, packets_sent);
                            bytes_read = audioRecorder.read(raw_audio, 0, raw_audio.length, AudioRecord.READ_BLOCKING);
                            // Zeroing after the read keeps packets flowing at the same rate, but
                            // as silence.
                            if (isMuted) {
                                Arrays.fill(raw_audio, (byte) 0);
                            }
                            final int encoded_length = encoder.encode(raw_audio, 0, bytes_read, ulaw_data);
                            if (encoded_length > PAYLOAD_LENGTH) {
                                throw new AssertionError();
                            }
                            packet_data.put(ulaw_data, 0, encoded_length);
                            // The length covers only the header and the bytes encoded this round,
                            // from the start of the backing array.
                            DatagramPacket sendPacket = new DatagramPacket(packet_data.array(), packet_data.arrayOffset(), HEADER_LENGTH + encoded_length, connectionDetails.address, connectionDetails.port);
                            udpClientSocket.send(sendPacket);
                            packets_sent += 1;
                        } catch (SocketException e) {
                            Log.e(TAG, String.format("[TX][UDPClient] SocketException: %s: %s", e, udpClientSocket.isClosed()));
                        } catch (UnknownHostException e) {
                            Log.e(TAG, "UnknownHostException: " + e);
                        } catch (IOException e) {
                            Log.e(TAG, "IOException: " + e);
                        } finally {
                            // Clearing the flag after each pass lets close() drop the socket
                            // reference once neither loop is mid-pass.
                            is_sending = false;
                        }
                    }
                    // Runs once the socket is closed or nulled. It releases the recorder and
                    // closes the socket for the other thread too.
                    audioRecorder.stop();
                    audioRecorder.release();
                    close();
                }
            }
        };

        audioTrackThread = new Thread() {
            public void run() {
                int bufferSizeInBytes = AudioTrack.getMinBufferSize(SAMPLE_RATE, AUDIOTRACK_CHANNEL, RECORDER_AUDIO_ENCODING);
                // STREAM_MUSIC playback uses the same rate, mono channel and 16-bit encoding as
                // recording, and the buffer is the minimum size the platform reports.
                AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AUDIOTRACK_CHANNEL, RECORDER_AUDIO_ENCODING, bufferSizeInBytes, AudioTrack.MODE_STREAM);
                if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
                    audioTrack.play();
                    // The buffer holds 344 bytes, twice a full packet, so a larger datagram is cut
                    // to that length.
                    byte[] receiveData = new byte[2 * PACKET_LENGTH];
                    int count = 0;
                    while (udpClientSocket != null && !udpClientSocket.isClosed()) {
                        try {
                            is_receiving = true;
                            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                            udpClientSocket.receive(receivePacket);
                            // Drops datagrams shorter than the header, and any from an address
                            // other than the configured one. The sender's port is not checked.
                            if (receivePacket.getLength() < HEADER_LENGTH
                                    || !receivePacket.getAddress().equals(connectionDetails.address)) {
                                continue;
                            }
                            // The bytes after the header go to the track as they arrive, with no
                            // reordering by sequence number.
                            audioTrack.write(receivePacket.getData(), HEADER_LENGTH, receivePacket.getLength() - HEADER_LENGTH);
                            // Because count is checked before it increments, play() is called
                            // again on every packet from the fifth onward.
                            if (count++ > 3) {
                                audioTrack.play();
                            }
                        } catch (SocketException e) {
                            Log.i(TAG, "[RX][UDPClient] SocketException: " + e);
                        } catch (IOException e) {
                            Log.i(TAG, "IOException: " + e);
                        } finally {
                            is_receiving = false;
                        }
                    }
                    // After the loop ends, the track is stopped, emptied and released, and the
                    // socket is closed for the sending thread.
                    audioTrack.pause();
                    audioTrack.flush();
                    audioTrack.release();
                    close();
                } else Log.e(TAG, "AudioTrack is not Initialized");
            }
        };
    }

    /**
     * Byte 0 is 0x80, which is version 2 with no padding, extension or CSRC. Byte 1 is 0x60,
     * payload type 96 with the marker clear. The sequence number wraps at 65536, so counter 65537
     * gives 1. Timestamp and SSRC follow in big-endian order, the ByteBuffer default. The puts are
     * absolute, so the position is set to 12 at the end.
     */
    private static void createHeader(ByteBuffer buffer, int timestamp, int ssrc_id, int counter) {
        int seq = (counter) % (1 << 16);
        buffer.put(0, (byte) 0b10000000);
        buffer.put(1, (byte) 0x60);
        buffer.putShort(2, (short) (seq & 0xFFFF));
        buffer.putInt(4, timestamp);
        buffer.putInt(8, ssrc_id);
        ((Buffer) buffer).position(HEADER_LENGTH);
    }

    /**
     * Tries each rate, encoding and channel combination in turn and returns the first recorder
     * that reaches STATE_INITIALIZED. It throws IOException if none does, and returns null only
     * when the rate list is empty.
     */
    public AudioRecord findAudioRecord() throws IOException {
        if (mSampleRates.length > 0) {
            for (int rate : mSampleRates) {
                for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT}) {
                    for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO}) {
                        try {
                            int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);
                            if (bufferSize != AudioRecord.ERROR_BAD_VALUE && bufferSize != AudioRecord.ERROR) {
                                // Records from the VOICE_RECOGNITION source with the smallest
                                // buffer the platform allows.
                                AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, rate, channelConfig, audioFormat, bufferSize);

                                if (recorder.getState() == AudioRecord.STATE_INITIALIZED) return recorder;
                            }
                        } catch (Exception e) {
                            Log.e(TAG, rate + "Exception, keep trying...", e);
                        }
                    }
                }
            }

            throw new IOException("Could not initialize Audio Recorder.");

        } else return null;
    }

    /**
     * Opens the socket on demand. Threads start only if a socket exists and they are not already
     * running. A thread that has ended cannot start again, so a new one runs its loop.
     */
    public void startThreads() {
        if (udpClientSocket == null) {
            connect();
        }
        if (udpClientSocket != null) {
            if (!audioTrackThread.isAlive()) {
                if (audioTrackThread.getState() == Thread.State.TERMINATED) {
                    final Thread ended = audioTrackThread;
                    // The wrapper becomes the new field value, so a later restart wraps the
                    // wrapper and still reaches the same loop body.
                    audioTrackThread = new Thread() { public void run() { ended.run(); } };
                }
                audioTrackThread.start();
            }
            if (!audioRecordThread.isAlive()) {
                if (audioRecordThread.getState() == Thread.State.TERMINATED) {
                    final Thread ended = audioRecordThread;
                    audioRecordThread = new Thread() { public void run() { ended.run(); } };
                }
                audioRecordThread.start();
            }
        }
    }

    /**
     * Reuses the earlier local port while the probe finds it free. Otherwise it binds an ephemeral
     * port and remembers it. If binding fails, the socket stays null, and startThreads then starts
     * nothing.
     */
    private void connect() {
        if (udpClientSocket == null) {
            try {
                if (localPort == 0 || !isLocalPortAvailable(localPort)) {
                    udpClientSocket = new DatagramSocket();
                    localPort = udpClientSocket.getLocalPort();
                } else {
                    udpClientSocket = new DatagramSocket(localPort);
                }

            } catch (SocketException e) {
                // value remains null
                udpClientSocket = null;
            }
        }
    }

    /**
     * Closing the socket makes a blocked receive throw, so both loops see isClosed and exit. The
     * reference is set to null only while neither thread is inside a loop pass. When it is not
     * cleared, the socket stays closed but non-null, and startThreads will not reconnect.
     */
    public void close() {
        if (udpClientSocket != null) {
            udpClientSocket.close();
        }
        if (!is_receiving && !is_sending) {
            udpClientSocket = null;
        }
    }

    /**
     * The probe binds a TCP ServerSocket on the port. A bind failure counts as the port being
     * taken.
     */
    private boolean isLocalPortAvailable(int port) {
        try {
            ServerSocket probeSocket = new ServerSocket(port);
            probeSocket.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Takes effect from the next read. Packets keep being sent, but they carry silence.
     */
    public void mute(boolean mute) {
        isMuted = mute;
    }
}
