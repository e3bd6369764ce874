package de.beltatix.phonerset.AudioCodec;

import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;

/**
 * Phonebook dial message: four header bytes, the number, then one zero byte left from array
 * creation.
 */
public class AudioCodecDialPhoneBook extends PhonelightSendMessage {
    private static final String TAG = "AudioCodecDialPhoneBook";

    public int location;
    public int line;
    public int audio;
    public String phonebook_number;

    public AudioCodecDialPhoneBook(int _location, int _line, int _audio, String _phonebook_number)
    {
        this.location = _location;
        this.line = _line;
        this.audio = _audio;
        this.phonebook_number = _phonebook_number;
    }

    @Override
    public byte[] toBytes() {
        // Convert the phone number to a byte array
        byte[] str_to_byte_number = phonebook_number.getBytes();
        // Header, number and a trailing zero byte
        byte[] byte_out = new byte[1+1+1+1+str_to_byte_number.length+1];
        byte_out[0] = (byte) 0x8D;
        byte_out[1] = (byte) this.location;
        byte_out[2] = (byte) this.line;
        byte_out[3] = (byte) this.audio;
        System.arraycopy(str_to_byte_number, 0, byte_out, 4, str_to_byte_number.length);
        return byte_out;
    }
}
