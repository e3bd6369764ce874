/*
 * Builds a three-byte outgoing message: a fixed command byte, then the location and the conference
 * value, each reduced to its low eight bits.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightSetConference extends PhonelightSendMessage {
    public int location;
    public int conference;
    public PhonelightSetConference(int location, int conference)
    {
        this.location = location;
        this.conference = conference;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {
                (byte)0x07,
                (byte)location,
                (byte)conference
        };
    }
}
