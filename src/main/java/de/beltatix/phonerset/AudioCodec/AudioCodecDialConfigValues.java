/*
 * Builds a 0x8E send message like the config-file form, but with a fifth header byte holding the
 * entry count, followed by the config entry string and the phonebook number, each ending in a zero
 * byte.
 */
package de.beltatix.phonerset.AudioCodec;

import de.beltatix.phonerset.PhonelightMessages.PhonelightSendMessage;

public class AudioCodecDialConfigValues extends PhonelightSendMessage {
    private static final String TAG = "AudioCodecDialConfigValues";

    public int location;
    public int line;
    public int audio;
    public int no_config_entries;
    public String config_entry;
    public String phonebook_number;

    public AudioCodecDialConfigValues(int _location, int _line, int _audio, int _no_config_entries,
                                      String _config_entry, String _phonebook_number)
    {
        this.location = _location;
        this.line = _line;
        this.audio = _audio;
        this.no_config_entries = _no_config_entries;
        this.config_entry = _config_entry;
        this.phonebook_number = _phonebook_number;
    }

    @Override
    public byte[] toBytes() {
        // Convert the config entry and the phone number to byte arrays
        byte[] str_to_config_entry = config_entry.getBytes();
        byte[] str_to_byte_number = phonebook_number.getBytes();
        // Header, then each string followed by a zero byte
        byte[] byte_out = new byte[1+1+1+1+1+str_to_config_entry.length+1+str_to_byte_number.length+1];
        byte_out[0] = (byte) 0x8E;
        byte_out[1] = (byte) this.location;
        byte_out[2] = (byte) this.line;
        byte_out[3] = (byte) this.audio;
        // Only the low 8 bits of the count are kept, so 256 is sent as 0.
        byte_out[4] = (byte) this.no_config_entries;
        System.arraycopy(str_to_config_entry, 0, byte_out, 5, str_to_config_entry.length);
        // Entry "x" and number "12" give 10 bytes: 8E, location, line, audio, count, 'x', 0, '1',
        // '2', 0; both zero bytes come from array initialisation.
        System.arraycopy(str_to_byte_number, 0, byte_out, 5+str_to_config_entry.length+1, str_to_byte_number.length);
        return byte_out;
    }
}
