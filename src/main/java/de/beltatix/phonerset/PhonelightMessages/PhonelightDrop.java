/*
 * Builds the 3-byte drop message for a caller line: opcode 0x02, then the line index and after it
 * the location, an order unlike the messages that put the location first.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightDrop extends PhonelightSendMessage {
    public CallerLine callerLine;
    public int location;

    public PhonelightDrop(CallerLine callerLine, int _location) {
        this.callerLine = callerLine;
        this.location = _location;
    }

    @Override
    public byte[] toBytes() {
        byte [] byte_out = new byte[3];
        byte_out[0] = 0x02;
        byte_out[1] = (byte)this.callerLine.getLineIdx();
        byte_out[2] = (byte)this.location;
        return byte_out;
    }
}
