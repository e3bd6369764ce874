/*
 * Encodes a fixed four-byte 0x90 message of location, line and audio, each keeping only its low 8
 * bits, so audio 257 is sent as 1.
 */
package de.beltatix.phonerset.AudioCodec;

import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;

public class AudioCodecSetAudio extends PhonelightSendMessage {
    private static final String TAG = "AudioCodecSetAudio";

    public int location;
    public int line;
    public int audio;

    public AudioCodecSetAudio(int _location, int _line, int _audio)
    {
        this.location = _location;
        this.line = _line;
        this.audio = _audio;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { (byte) 0x90, (byte) this.location, (byte) this.line, (byte) this.audio };
    }
}
