/*
 * Builds a seven-byte frame whose lead byte is 0x85, followed by location, caller line index,
 * audio, studio, occupation owner and occupation request in that order, each cut to its low eight
 * bits. The two constructors differ only in how the line index arrives: from a caller line object
 * or as a plain number.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

public class PhonelightOccupyChannel_Audioline extends PhonelightSendMessage {
    public int location;
    public int callerLineIdx;
    public int audio;
    public int studio;
    public int occupation_owner;
    public int occupation_request;

    public PhonelightOccupyChannel_Audioline(int location, CallerLine callerLine, int audio, int studio, int occupationOwner, int occupationRequest) {
        this.location = location;
        // A null caller line falls back to line index 0.
        this.callerLineIdx = (callerLine != null) ? callerLine.getLineIdx() : 0;
        this.audio = audio;
        this.studio = studio;
        occupation_owner = occupationOwner;
        occupation_request = occupationRequest;
    }

    public PhonelightOccupyChannel_Audioline(int location, int callerLineIdx, int audio, int studio, int occupationOwner, int occupationRequest) {
        this.location = location;
        this.callerLineIdx = callerLineIdx;
        this.audio = audio;
        this.studio = studio;
        occupation_owner = occupationOwner;
        occupation_request = occupationRequest;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] {(byte) 0x85, (byte) location, (byte) callerLineIdx, (byte) audio, (byte) studio, (byte) occupation_owner, (byte) occupation_request};
    }
}
