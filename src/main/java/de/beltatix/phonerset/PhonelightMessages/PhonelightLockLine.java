/*
 * Builds a four-byte line lock command. The line byte is the caller line's index, so callerLine
 * must be non-null when toBytes runs.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightLockLine extends PhonelightSendMessage {

    public CallerLine callerLine;
    public int lock;
    public int location;

    public PhonelightLockLine(CallerLine callerLine, int lock, int location) {
        this.callerLine = callerLine;
        this.lock = lock;
        this.location = location;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { (byte)0x05, (byte)callerLine.getLineIdx(), (byte)lock, (byte)location };
    }
}
