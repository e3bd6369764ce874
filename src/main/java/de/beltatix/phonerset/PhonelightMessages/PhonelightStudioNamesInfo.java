/*
 * Reads studio names from a received packet into a list of six strings, starting one byte after
 * the content start. The list comes from Arrays.asList, so readStrings gets a list whose size is
 * fixed at six.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class PhonelightStudioNamesInfo extends PhonelightReceiveMessage {
    List<String> studioNames = Arrays.asList("", "", "", "", "", "");

    public PhonelightStudioNamesInfo(ByteBuffer packet) {
        super(packet);
        readStrings(packet, getContentStartPosition() + 1 + packet.position(), studioNames);
    }

    public List<String> getStudioNames() {
        return studioNames;
    }
}
