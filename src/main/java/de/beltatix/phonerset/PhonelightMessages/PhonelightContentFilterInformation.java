/*
 * Holds one content filter value per studio, read as signed bytes 4 to 9 after the buffer
 * position, and looks a value up by studio index through reflection.
 */
package de.beltatix.phonerset.PhonelightMessages;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

public class PhonelightContentFilterInformation extends PhonelightReceiveMessage {
    public int studio0;
    public int studio1;
    public int studio2;
    public int studio3;
    public int studio4;
    public int studio5;
    Class cls = this.getClass();

    public PhonelightContentFilterInformation(ByteBuffer packet) {
        this.studio0 = packet.get(packet.position() + 4);
        this.studio1 = packet.get(packet.position() + 5);
        this.studio2 = packet.get(packet.position() + 6);
        this.studio3 = packet.get(packet.position() + 7);
        this.studio4 = packet.get(packet.position() + 8);
        this.studio5 = packet.get(packet.position() + 9);
    }

    /**
     * The field is found by the name studio plus the index, so 0 to 5 return a stored value and
     * any other index, e.g. 6 or -1, falls into the catch and returns 0.
     */
    public int getFilter(int studioIdx) {
        int filter = 0;
        try {
            Field f = cls.getDeclaredField("studio" + studioIdx);
            filter = (int) f.get(this);
        } catch (NoSuchElementException | NoSuchFieldException | IllegalAccessException e) {
            // ignore - the field may not exist or not be accessible
        }
        return filter;
    }
}
