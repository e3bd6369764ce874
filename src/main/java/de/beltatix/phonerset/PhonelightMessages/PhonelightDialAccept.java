/*
 * Builds the dial or accept message for a caller line: opcode 0x86, then location, line index,
 * audio, studio and occupation owner as single bytes, then the phone number from byte 6.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightDialAccept extends PhonelightSendMessage {
    public int location;
    public CallerLine callerLine;
    public int audio;
    public int studio;
    public int occupation_owner;
    public String phone_number;
    private static final String TAG = "PhonelightDialAccept";

    public PhonelightDialAccept(int _location, CallerLine callerLine, int _audio, int _studio, int _occupation_owner, String _phone_number) {
        this.location = _location;
        this.callerLine = callerLine;
        this.audio = _audio;
        this.studio = _studio;
        this.occupation_owner = _occupation_owner;
        this.phone_number = _phone_number;
    }

    @Override
    public byte[] toBytes() {
        byte [] str_to_byte_number = this.phone_number.getBytes();
        // Seven bytes are added for six header bytes, so one zero byte follows the number; the
        // number uses the platform default charset, and "0301" gives an 11-byte message.
        byte [] byte_out = new byte[str_to_byte_number.length + 7];
        byte_out[0] = (byte) 0x86;
        byte_out[1] = (byte) this.location;
        byte_out[2] = (byte)this.callerLine.getLineIdx();
        byte_out[3] = (byte) this.audio;
        byte_out[4] = (byte) this.studio;
        byte_out[5] = (byte) this.occupation_owner;
        System.arraycopy(str_to_byte_number, 0, byte_out, 6, str_to_byte_number.length);
        return byte_out;
    }
}
