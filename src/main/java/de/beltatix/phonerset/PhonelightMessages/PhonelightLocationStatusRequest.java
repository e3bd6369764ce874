/*
 * Builds a two-byte location status request: a command byte, then the location truncated to one
 * byte.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightLocationStatusRequest extends PhonelightSendMessage {

    public int location;

    public PhonelightLocationStatusRequest(int location) {
        this.location = location;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { (byte)0x09, (byte)location};
    }
}
