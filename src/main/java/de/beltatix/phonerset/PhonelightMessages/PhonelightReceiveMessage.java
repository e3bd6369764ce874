package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PhonelightReceiveMessage extends PhonelightMessage {
    /**
     * Cached offset of the contents within the packet, filled on first use from packetVersion;
     * callers add packet.position() to it.
     */
    private Integer contentStartPosition = null;

    // real packet version to react on different protocol changes
    // define as final to check if a packet version is defined, if not throw compile error message
    // see constructor before changing
    final int packetVersion;

    // package size.
    // package format changes with different package version - define as final to check if it is initialized
    final int length;

    /**
     * No packet behind this one: version 1 is assumed and a length of -1 marks it as not read from
     * the wire.
     */
    PhonelightReceiveMessage() {
        packetVersion = 1;
        length = -1;
    }

    /**
     * Header bytes are read with absolute gets relative to packet.position(), so the buffer
     * position never moves: byte 1 is the version, byte 2 on is the length.
     */
    protected PhonelightReceiveMessage(ByteBuffer packet) {
        // check protocol version, version 2 has an extended 16bit length field
        packetVersion = packet.get(packet.position() + 1);
        switch (packetVersion) {
            case 1:
                // use 3rd byte packet as length
                length = packet.get(packet.position() + 2) & 0xFF;
                break;
            // Version 2 length is an unsigned big-endian short, e.g. bytes 0x01 0x02 give 258;
            // afterwards the buffer is little-endian whatever order it had before.
            case 2:
                // set Endian to big
                packet.order(ByteOrder.BIG_ENDIAN);
                // use 3rd byte and the byte after as length unsigned short
                length = Short.toUnsignedInt(packet.getShort(packet.position() + 2));
                // set Endian back to little
                packet.order(ByteOrder.LITTLE_ENDIAN);
                break;
            default:
                // protocol version unknown, use 3rd byte as length, this is a fallback
                length = packet.get(packet.position() + 2) & 0xFF;
                break;
        }
    }

    // Position of message contents
    // if packet version is 2, the 16bit packet length field puts the contents start at pos 4
    // otherwise the 8bit packet length field puts the contents start at pos 3
    protected int getContentStartPosition()
    {
        if (contentStartPosition == null) {
            contentStartPosition = packetVersion == 2 ? 4 : 3;
        }
        return contentStartPosition;
    }
}
