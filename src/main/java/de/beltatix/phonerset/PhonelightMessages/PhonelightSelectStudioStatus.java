/*
 * Decodes a studio status packet into the location, the selected studio, the line count, two line
 * masks, the fader flags and the access rights, then derives per-line audio line numbers from the
 * fader flags. The constructor reads every field by absolute index from the buffer's current
 * position, so the buffer's position does not move. Fader bit n belongs to the AudioLineType whose
 * ordinal is n; when that bit is set the type yields its enum value as a line number, and
 * otherwise null. getCallerLines builds and caches one caller line per reported line, and each one
 * gets the same pretalk, hold and on-air assignments.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.CallerLine.THCallerLine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PhonelightSelectStudioStatus extends PhonelightReceiveMessage {
    final int location;
    public final int studioIdx;
    final int nLines;
    final int teamsLineMask;
    final int audioCodecLineMask;
    final byte audioFaderFlags;
    public final boolean onAirConference;
    public final boolean pretalkConference;
    final boolean onAirSharing;

    private ArrayList<CallerLine> callerLines;

    private PhonelightSelectStudioStatus(ByteBuffer packet)
    {
        super(packet);

        // Offsets count from the content start. For a version 1 packet at position 0, location is
        // byte 4, the studio is byte 5 and the line count is byte 6; a version 2 packet moves each
        // one up by a byte. The bytes are signed, so values above 127 are read as negatives.
        location = packet.get(getContentStartPosition() + 1 + packet.position()); // location
        // The studio byte counts from one: a byte of 1 gives studioIdx 0, and a byte of 0 gives
        // -1.
        studioIdx = packet.get(getContentStartPosition() + 2 + packet.position()) - 1; // selected studio
        nLines = packet.get(getContentStartPosition() + 3 + packet.position()); // number of lines
        // The two 32-bit masks are read big-endian, and the buffer is still in this order when the
        // constructor returns.
        packet.order(ByteOrder.BIG_ENDIAN);
        teamsLineMask = packet.getInt(getContentStartPosition() + 4 + packet.position()); // n caller teams lines mask
        audioCodecLineMask = packet.getInt(getContentStartPosition() + 8 + packet.position()); // audio codec enabled mask
        audioFaderFlags = packet.get(getContentStartPosition() + 12 + packet.position()); // audio fader configuration (hold, pretalk, on_air_1-4)
        byte audioAccessRights = packet.get(getContentStartPosition() + 13 + packet.position());
        onAirConference = (audioAccessRights & 0x01) > 0; // user is allowed onAirConference
        pretalkConference = (audioAccessRights & 0x02) > 0; // user is allowed pretalkConference
        onAirSharing = ((audioAccessRights & 0x10) > 0) ? false : true; // logic inverted from bit value
    }

    /**
     * The constructor is private, so this is the only way to build the message from outside the
     * class.
     */
    public static PhonelightSelectStudioStatus create(ByteBuffer packet)
    {
        return new PhonelightSelectStudioStatus(packet);
    }

    public int getLocation()
    {
        return location;
    }

    /**
     * All nLines caller lines receive the same pretalk and hold line numbers and one shared on-air
     * list instance. A line count of zero or below gives an empty list.
     */
    private ArrayList<CallerLine> createCallerLines()
    {
        ArrayList<CallerLine> callerLines = new ArrayList<>();
        Integer pretalkLine = getAudioLine(AudioLineType.PRETALK);
        Integer holdLine = getAudioLine(AudioLineType.HOLD);
        ArrayList<Integer> onAirLines = getCallerLineOnAirLines();

        for (int idx =0; idx < nLines; idx++)
        {
            CallerLine callerLine = new THCallerLine(location, idx, pretalkLine, holdLine, onAirLines);
            callerLines.add(callerLine);
        }
        return callerLines;
    }

    /**
     * The list is built on the first call and then cached, so later calls return the same list and
     * any edits to it remain.
     */
    public ArrayList<CallerLine> getCallerLines()
    {
        if (callerLines == null)
        {
            callerLines = createCallerLines();
        }
        return callerLines;
    }

    /**
     * Tests the fader bit at the type's ordinal. For example, flags 0x05 set bits 0 and 2, so HOLD
     * gives 67, ON_AIR1 gives 3 and PRETALK gives null.
     */
    private Integer getAudioLine(AudioLineType audioLineType)
    {
        boolean audioLineEnabled;
        audioLineEnabled = (audioFaderFlags & (1 << audioLineType.ordinal())) > 0;
        return audioLineEnabled ? audioLineType.value : null;
    }

    /**
     * The line number is the enum value (HOLD gives 67, ON_AIR1 gives 3); the same entry, or null,
     * repeats nLines times.
     */
    private ArrayList<Integer> getAudioLines(AudioLineType audioLineType)
    {
        ArrayList<Integer> audioLines = new ArrayList<>();
        boolean audioLineEnabled;
        Integer audioLine;

        audioLineEnabled = (audioFaderFlags & (1 << audioLineType.ordinal())) > 0;
        if (audioLineEnabled) {
            audioLine = audioLineType.value;
        } else {
            audioLine = null;
        }

        for (int idx = 0; idx < nLines; idx++)
        {
            audioLines.add(audioLine);
        }
        return audioLines;
    }

    /**
     * Returns one entry per line: 67 when the hold bit is set, otherwise null.
     */
    public ArrayList<Integer> getHoldLines()
    {
        return getAudioLines(AudioLineType.HOLD);
    }

    /**
     * Always returns four entries, in ON_AIR1 to ON_AIR4 order; flags 0x0C give [3, 4, null,
     * null]. The name built here must match an enum constant, or valueOf throws.
     */
    public ArrayList<Integer> getCallerLineOnAirLines()
    {
        ArrayList<Integer> onAirLines = new ArrayList<>();

        for (int i = 0; i < 4; i++) {
            AudioLineType audioLineType = AudioLineType.valueOf("ON_AIR" + (i + 1));
            onAirLines.add(getAudioLine(audioLineType));
        }

        return onAirLines;
    }

    /**
     * The order of the constants matters because each ordinal picks the fader flag bit, so
     * reordering or inserting constants changes which bit a type reads.
     */
    public enum AudioLineType {
        HOLD(67),
        PRETALK(35),
        ON_AIR1(3),
        ON_AIR2(4),
        ON_AIR3(5),
        ON_AIR4(6);

        public final int value;
        private AudioLineType(int value) {
            this.value = value;
        }
    }

    /**
     * Index 0 to 3 selects ON_AIR1 to ON_AIR4; any other value, negatives included, falls back to
     * ON_AIR1.
     */
    public ArrayList<Integer> getOnAirLines(int onAirIdx)
    {
        AudioLineType audioLineType;
        switch (onAirIdx)
        {
            case 1:
                audioLineType = AudioLineType.ON_AIR2;
                break;
            case 2:
                audioLineType = AudioLineType.ON_AIR3;
                break;
            case 3:
                audioLineType = AudioLineType.ON_AIR4;
                break;
            case 0:
            default:
                audioLineType = AudioLineType.ON_AIR1;
                break;
        }
        return getAudioLines(audioLineType);
    }
}
