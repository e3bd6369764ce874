/*
 * Builds a four-byte audio lock command from line, lock value and location, each truncated to its
 * low eight bits.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightLockAudio extends PhonelightSendMessage {

    public int line;
    public int lock;
    public int location;

    public PhonelightLockAudio(int line, int lock, int location) {
        this.line = line;
        this.lock = lock;
        this.location = location;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { (byte)0x04, (byte)line, (byte)lock, (byte)location };
    }
}
