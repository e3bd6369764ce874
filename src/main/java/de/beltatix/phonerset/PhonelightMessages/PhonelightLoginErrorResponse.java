/*
 * Parses a login error response. Location, result and software application come from the three
 * bytes after the content start, each read as a signed byte relative to the buffer position.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;

public class PhonelightLoginErrorResponse extends PhonelightReceiveMessage {

    public int location;
    public int result;
    public int softwareApplication;

    public PhonelightLoginErrorResponse(ByteBuffer packet){
        super(packet);
        location = packet.get(super.getContentStartPosition() + 1 + packet.position());
        result = packet.get(super.getContentStartPosition() + 2 + packet.position());
        softwareApplication = packet.get(super.getContentStartPosition() + 3 + packet.position());
    }

}
