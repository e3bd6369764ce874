/*
 * Builds a two-byte outgoing message from a fixed command byte and the caller line's index; the
 * caller line must be non-null when toBytes runs.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightStatusRequest extends PhonelightSendMessage {

    public CallerLine callerLine;
    public PhonelightStatusRequest(CallerLine callerLine)
    {
        this.callerLine = callerLine;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {
                (byte)0x06,
                (byte)callerLine.getLineIdx()
        };
    }

}
