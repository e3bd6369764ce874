/*
 * Builds a two-byte outgoing request: a fixed command byte, then the location cut to its low eight
 * bits, so a location of 300 is sent as 44.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightRequestAudioCodecLineInfo extends PhonelightSendMessage {
    public int location;
    public PhonelightRequestAudioCodecLineInfo(int location)
    {
        this.location = location;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {
                (byte)0x91,
                (byte)location
        };
    }
}
