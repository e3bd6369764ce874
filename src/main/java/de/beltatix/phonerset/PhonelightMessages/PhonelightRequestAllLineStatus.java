/*
 * Builds a two-byte outgoing request: a fixed command byte, then the location cast to a byte, so
 * only its low eight bits are sent.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightRequestAllLineStatus extends PhonelightSendMessage {
    private final int location;

    public PhonelightRequestAllLineStatus(int location) {
        this.location = location;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {
                (byte)0x89,
                (byte)location
        };
    }
}
