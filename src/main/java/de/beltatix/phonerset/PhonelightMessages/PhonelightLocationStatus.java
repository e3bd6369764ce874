/*
 * Parses a location status message: location and conference from the bytes after the content
 * start, then two 32-bit alarm flag words and a reception indicator.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhonelightLocationStatus extends PhonelightReceiveMessage {

    public int location;
    public int conference;
    public int systemAlarmFlags;
    public int applicationAlarmFlags;
    public int receptionIndicator;

    public PhonelightLocationStatus(ByteBuffer packet){
        super(packet);
        location = packet.get(super.getContentStartPosition() + 1 + packet.position());
        conference = packet.get(super.getContentStartPosition() + 2 + packet.position());
        // The constructor leaves the shared buffer big-endian. The application flags below are
        // built by hand from bytes 10 to 13, most significant first.
        packet.order(ByteOrder.BIG_ENDIAN);
        systemAlarmFlags = packet.getInt(super.getContentStartPosition() + 3 + packet.position());
        applicationAlarmFlags = ((packet.get(packet.position() + 10)&0xff)<<24) |
                ((packet.get(packet.position() + 11)&0xff)<<16) |
                ((packet.get(packet.position() + 12)&0xff)<<8) |
                ((packet.get(packet.position() + 13)&0xff));
        receptionIndicator = packet.get(packet.position() + 14);
    }
}
