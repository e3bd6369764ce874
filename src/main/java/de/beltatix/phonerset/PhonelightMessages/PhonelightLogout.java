/*
 * Serializes to a one-byte frame, 0x81, with no fields.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightLogout extends PhonelightSendMessage {
    @Override
    public byte[] toBytes() {
        return new byte[] {(byte) 0x81};
    }
}
