/*
 * Builds the 4-byte hold-ready message for a caller line: opcode 0x82, location, line index and a
 * flag byte, which is 0 when holdReady is true and 1 when it is false.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightHoldReady extends PhonelightSendMessage {
    public int location;
    public CallerLine callerLine;
    public boolean holdReady;

    public PhonelightHoldReady(int loc, CallerLine callerLine, boolean holdReady){
        this.location = loc;
        this.callerLine = callerLine;
        this.holdReady = holdReady;
    }

    @Override
    public byte[] toBytes() {
        // the flag byte is inverted: 1 when not hold ready
        return new byte[]{(byte) 0x82, (byte)this.location, (byte)this.callerLine.getLineIdx(), (byte)(!this.holdReady ? 1 : 0)};
    }
}
