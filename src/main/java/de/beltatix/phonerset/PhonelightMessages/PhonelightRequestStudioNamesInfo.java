/*
 * Builds a two-byte outgoing request: a fixed command byte, then the location cast to a byte, so a
 * location of 200 goes out as 0xC8.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightRequestStudioNamesInfo extends PhonelightSendMessage {
    public int location;
    public PhonelightRequestStudioNamesInfo(int location)
    {
        this.location = location;
    }
    @Override
    public byte[] toBytes() {
        return new byte[] {
                (byte)0x92,
                (byte)location
        };
    }
}
