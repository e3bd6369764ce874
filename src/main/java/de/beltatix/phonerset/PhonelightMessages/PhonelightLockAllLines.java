/*
 * Builds an eight-byte command that locks or unlocks lines of a location for an owner, with the
 * 32-bit line mask appended most significant byte first.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightLockAllLines extends PhonelightSendMessage {

    public int location;
    public int occupation_owner;
    public int lock;
    public int line_mask;

    public PhonelightLockAllLines(int location, int owner, int lock, int line_mask) {
        this.location = location;
        this.occupation_owner = owner;
        this.lock = lock;
        this.line_mask = line_mask;
    }

    @Override
    public byte[] toBytes() {
        // Location, owner and lock are each truncated to their low byte.
        return new byte[] { (byte)0x87, (byte)location, (byte)occupation_owner, (byte)lock,
                (byte)((line_mask >> 24)&0xff), (byte)((line_mask >> 16)&0xff),
                (byte)((line_mask >> 8)&0xff), (byte)(line_mask & 0xff)
        };
    }
}
