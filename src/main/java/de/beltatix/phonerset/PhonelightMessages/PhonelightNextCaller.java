/*
 * Encodes a three-byte frame: lead byte 0x08, then the audio line and the studio index, each cut
 * to its low eight bits.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightNextCaller extends PhonelightSendMessage {

    public int audio;
    public int location;

    public PhonelightNextCaller(int audioLine, int studio_idx) {

        audio = audioLine;
        location = studio_idx;

    }

    @Override
    public byte[] toBytes() {
        return new byte[] {(byte) 0x08, (byte) audio, (byte) location};
    }
}
