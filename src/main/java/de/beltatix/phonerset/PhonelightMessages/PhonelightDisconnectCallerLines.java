/*
 * Builds the 7-byte message that disconnects the caller lines in a mask: opcode 0x88, location,
 * occupation owner and the 32-bit mask.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightDisconnectCallerLines extends PhonelightSendMessage {
    public int location;
    public int occupation_owner ;
    public int line_mask ;

    public PhonelightDisconnectCallerLines(int location, int owner, int mask) {
        this.location = location;
        this.occupation_owner = owner;
        this.line_mask = mask;
    }

    @Override
    public byte[] toBytes() {
        byte [] byte_out = new byte[7];
        byte_out[0] = (byte) 0x88;
        byte_out[1] = (byte) this.location;
        byte_out[2] = (byte) this.occupation_owner;
        // The mask is written high byte first, so 0x00000105 goes out as 00 00 01 05.
        byte_out[3] = (byte) ((this.line_mask >> 24) & 0xff);
        byte_out[4] = (byte)  ((this.line_mask >> 16) & 0xff);
        byte_out[5] = (byte)  ((this.line_mask >> 8) & 0xff);
        byte_out[6] = (byte)  (this.line_mask & 0xff);
        return byte_out;
    }
}
