/*
 * Builds the 4-byte DTMF message for a caller line: opcode 0x83, location, line index and tone
 * code, each cut to its low 8 bits, and logs the code at debug level first.
 */
package de.beltatix.phonerset.PhonelightMessages;

import android.util.Log;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightDTMF extends PhonelightSendMessage {
    public int location;
    public CallerLine callerLine;
    public int dtmfCode;

    public PhonelightDTMF(int location, CallerLine callerLine, int dtmfCode) {
        this.location = location;
        this.callerLine = callerLine;
        this.dtmfCode= dtmfCode;
    }

    @Override
    public byte[] toBytes() {
        Log.d("DTMF", String.format("PhonelightDTMF.toBytes: %d", this.dtmfCode));
        byte[] bytes = new byte[]{
                (byte)0x83,
                (byte)this.location,
                (byte)this.callerLine.getLineIdx(),
                (byte)this.dtmfCode
        };
        return bytes;
    }
}
