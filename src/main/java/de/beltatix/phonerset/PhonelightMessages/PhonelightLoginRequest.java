/*
 * Parses a received login request, taking the location from the byte after the content start
 * position.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;

public class PhonelightLoginRequest extends PhonelightReceiveMessage {

    public int location;

    public PhonelightLoginRequest(ByteBuffer packet){
        super(packet);
        location = packet.get(super.getContentStartPosition() + 1 + packet.position());
    }
}
