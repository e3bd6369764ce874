/*
 * Builds the message that dials or accepts a call on an audio codec line: opcode 0x8C, then
 * location, line index and audio as single bytes, then the phone number.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightAudioCodecDialAccept extends PhonelightSendMessage {
    public int location;
    public CallerLine callerLine;
    public int audio;
    public String phoneNumber;
    private static final String TAG = "PhonelightAudioCodecDialAccept";

    public PhonelightAudioCodecDialAccept(int location, CallerLine callerLine, int audio, String phoneNumber) {
        this.location = location;
        this.callerLine = callerLine;
        this.audio = audio;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public byte[] toBytes() {
        byte[] b = this.phoneNumber.getBytes();
        // The array has one byte more than the fields and number need, so the number is followed
        // by a zero byte; for "123" the message is 8 bytes long.
        byte[] bytes = new byte[b.length + 5];

        // fill the bytes
        bytes[0] = (byte)0x8C;
        bytes[1] = (byte)this.location;
        bytes[2] = (byte)this.callerLine.getLineIdx();
        bytes[3] = (byte)this.audio;
        System.arraycopy(b, 0, bytes, 4, b.length);

        return bytes;
    }
}
