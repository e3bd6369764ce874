/*
 * Decodes a received busy status packet. The busy status and reason come from content bytes 1 and
 * 2 as signed values, so bytes above 127 read as negatives. Every other field gets a fixed
 * default: both locks are true and the numeric fields are zero.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;

public class PhonelightUnitBusyStatus extends PhonelightReceiveMessage {
    public int busy_status;
    public int busy_reason;
    public int line;
    public int line_state;
    public int audio;
    public int location;
    public boolean audio_locked;
    public boolean line_locked;
    public int line_owner;
    public int audio_mode;
    public int caller_state_flags;
    public int transfer_line_state;
    public int line_hold_state;
    public PhonelightUnitBusyStatus(ByteBuffer packet) {
        super(packet);
        busy_status = packet.get(getContentStartPosition() + 1 + packet.position());
        busy_reason = packet.get(getContentStartPosition() + 2 + packet.position());

        line = 0;
        line_state = 0;
        audio = 0;
        location = 0;
        audio_locked = true;
        line_locked = true;
        line_owner = 0;
        audio_mode = 0;
        caller_state_flags = 0;
        transfer_line_state = 0;
        line_hold_state = 0;
    }
}
