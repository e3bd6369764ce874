/*
 * Builds the 0x8C send message: a header of type, location, line and audio, each cut to its low
 * byte, then the phone number's bytes in the platform charset and a closing zero byte.
 */
package de.beltatix.phonerset.AudioCodec;

import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;

public class AudioCodecDialAccept extends PhonelightSendMessage {
    private static final String TAG = "AudioCodecDialAccept";

    public int location;
    public int line;
    public int audio;
    public String phone_number;

    public AudioCodecDialAccept(int _location, int _line, int _audio, String _phone_number)
    {
        this.location = _location;
        this.line = _line;
        this.audio = _audio;
        this.phone_number = _phone_number;
    }

    @Override
    public byte[] toBytes() {
        // Convert the phone number to a byte array
        byte[] str_to_byte_number = phone_number.getBytes();
        // Header, number and a trailing zero byte
        byte[] byte_out = new byte[1+1+1+1+str_to_byte_number.length+1];
        byte_out[0] = (byte) 0x8C;
        byte_out[1] = (byte) this.location;
        byte_out[2] = (byte) this.line;
        byte_out[3] = (byte) this.audio;
        // For number "123" the frame is 8 bytes: 8C, location, line, audio, '1', '2', '3', 0; the
        // last byte stays 0 from array initialisation.
        System.arraycopy(str_to_byte_number, 0, byte_out, 4, str_to_byte_number.length);
        return byte_out;
    }
}
