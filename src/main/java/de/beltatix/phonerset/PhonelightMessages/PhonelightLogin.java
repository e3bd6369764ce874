/*
 * Builds a six-byte login command: a command byte, a location byte, then the 32-bit version split
 * into four bytes, most significant first.
 */
package de.beltatix.phonerset.PhonelightMessages;

public class PhonelightLogin extends PhonelightSendMessage {

    public int location;
    public int version;

    public PhonelightLogin(int location, int version){
        this.location = location;
        this.version = version;
    }

    @Override
    public byte[] toBytes() {
        return new byte[] { (byte)0x80, (byte)location, (byte)((version >> 24)&0xff), (byte)((version >> 16)&0xff),
                (byte)((version >> 8)&0xff), (byte)(version & 0xff) };
    }
}
