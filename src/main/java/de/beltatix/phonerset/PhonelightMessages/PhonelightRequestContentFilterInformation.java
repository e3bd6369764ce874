/*
 * Builds a two-byte outgoing request from a fixed command byte and the location, which is a public
 * field and is read only when toBytes runs.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightRequestContentFilterInformation extends PhonelightSendMessage {
    public int location;
    public PhonelightRequestContentFilterInformation(int location)
    {
        this.location = location;
    }
    @Override
    public byte[] toBytes() {
        return new byte[] {
                (byte)0x8B,
                (byte)location
        };
    }
}
