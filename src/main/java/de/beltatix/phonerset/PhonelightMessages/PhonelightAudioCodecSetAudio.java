/*
 * Builds the 6-byte set-audio message for an audio codec line: opcode 0x90, location, line index,
 * audio and a two-byte id.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightAudioCodecSetAudio extends PhonelightSendMessage {
    final int location;
    final int audio;
    final int dhdId;
    public final CallerLine callerLine;

    public PhonelightAudioCodecSetAudio(int location, CallerLine callerLine, int audio, int dhdId) {
        this.location = location;
        this.callerLine = callerLine;
        this.audio = audio;
        this.dhdId = dhdId;
    }

    @Override
    public byte[] toBytes() {
        // Only the low 16 bits of the id are sent, high byte first, so 0x1234 becomes 0x12, 0x34;
        // the other values keep their low 8 bits.
        byte[] bytes = new byte[]{
                (byte)0x90,
                (byte)this.location,
                (byte)this.callerLine.getLineIdx(),
                (byte)this.audio,
                (byte)((this.dhdId >> 8) & 0xff),
                (byte)(this.dhdId & 0xff)
        };
        return bytes;
    }
}
