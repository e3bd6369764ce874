package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The number of codec lines is read from the packet itself instead of
 * the length from the header.
 */
public class PhonelightAudioCodecsLineInfo extends PhonelightReceiveMessage {

    static final int AUDIO_STATE_OFFSET = 5;
    public int numCodecLines;
    public List<Integer> audioStates;
    PhonelightAudioCodecsLineInfo(int numCodecLines, ArrayList<Integer> audioStates) {
        this.numCodecLines = numCodecLines;
        this.audioStates = audioStates;
    }

    public PhonelightAudioCodecsLineInfo(ByteBuffer packet) {
        super(packet);
        this.numCodecLines = Byte.toUnsignedInt(packet.get(AUDIO_STATE_OFFSET - 1 + packet.position()));
        // Create list to contain all audio states of the audio codec devices
        this.audioStates = new ArrayList<Integer>(this.numCodecLines);

        for(int i = 0; i < this.numCodecLines; ++i) {
            try {
                audioStates.add(Byte.toUnsignedInt(packet.get(i + AUDIO_STATE_OFFSET + packet.position())));
            } catch (IndexOutOfBoundsException e) {
                // state missing in packet, default to 0
                audioStates.add(0);
            }
        }
    }
}
