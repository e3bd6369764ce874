/*
 * Builds a three-byte outgoing message: a fixed command byte, then the location and the studio
 * number, each cast to a byte so only the low eight bits are sent.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightSelectStudio extends PhonelightSendMessage {

    private final int location;
    private final int studioNumber;

    public PhonelightSelectStudio(int location, int studioNumber)
    {
        this.location = location;
        this.studioNumber = studioNumber;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {
            (byte)0x95,
            (byte)location,
                (byte)studioNumber
        };
    }
}
