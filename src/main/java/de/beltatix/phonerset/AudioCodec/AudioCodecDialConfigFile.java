/*
 * Builds a 0x8E send message: a four-byte header of type, location, line and audio (each cut to
 * its low byte), then the config file name and the phonebook number, each followed by a zero byte.
 */
package de.beltatix.phonerset.AudioCodec;

import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;

public class AudioCodecDialConfigFile extends PhonelightSendMessage {
    private static final String TAG = "AudioCodecDialConfigFile";

    public int location;
    public int line;
    public int audio;
    public String config_filename;
    public String phonebook_number;

    public AudioCodecDialConfigFile(int _location, int _line, int _audio,
                                    String _config_filename, String _phonebook_number)
    {
        this.location = _location;
        this.line = _line;
        this.audio = _audio;
        this.config_filename = _config_filename;
        this.phonebook_number = _phonebook_number;
    }

    @Override
    public byte[] toBytes() {
        // Convert the file name and the phone number to byte arrays
        byte[] str_to_config_filename = config_filename.getBytes();
        byte[] str_to_byte_number = phonebook_number.getBytes();
        // Header, then each string followed by a zero byte
        byte[] byte_out = new byte[1+1+1+1+str_to_config_filename.length+1+str_to_byte_number.length+1];
        byte_out[0] = (byte) 0x8E;
        byte_out[1] = (byte) this.location;
        byte_out[2] = (byte) this.line;
        byte_out[3] = (byte) this.audio;
        System.arraycopy(str_to_config_filename, 0, byte_out, 4, str_to_config_filename.length);
        // The number starts one byte past the file name, so that gap stays 0 as the name's
        // terminator; name "ab" and number "1" give 9 bytes: 8E, location, line, audio, 'a', 'b',
        // 0, '1', 0.
        System.arraycopy(str_to_byte_number, 0, byte_out, 4+str_to_config_filename.length+1, str_to_byte_number.length);
        return byte_out;
    }
}
