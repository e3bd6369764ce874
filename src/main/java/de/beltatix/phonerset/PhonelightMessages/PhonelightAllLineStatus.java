/*
 * Parses a message with one fixed-size status record per caller line into a list of line status
 * objects, reading each byte by absolute index so the buffer position stays where it was.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.PhonerCommands;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class PhonelightAllLineStatus extends PhonelightReceiveMessage {
    private final ArrayList<PhonelightLineStatus> lineStatuses = new ArrayList<PhonelightLineStatus>();

    public PhonelightAllLineStatus(ByteBuffer packet, int softwareApplication) {
        super(packet);
        // Records are 12 bytes for the ACIP3 device and 10 otherwise, and only the first 10 bytes
        // of each are read; a leftover part of the length that fills no whole record is ignored,
        // so length 30 on a 10-byte device gives 3 lines.
        int statusLength = softwareApplication == PhonerCommands.DEVICE.ACIP3 ? 12 : 10;
        int nCallerLines = Math.floorDiv(length, statusLength);

        for (int i = 0; i < nCallerLines; ++i) {
            // Records begin after 5 bytes for packet version 2 and 4 bytes otherwise, so with
            // 10-byte records the second line starts at 4 + 10 = 14 from the position.
            int initialOffset = (this.packetVersion == 2 ? 5 : 4) + i * statusLength;
            int lineState = packet.get(initialOffset + packet.position());
            int audio = packet.get(initialOffset + 1 + packet.position());
            int location = packet.get(initialOffset + 2 + packet.position());
            boolean lockAudioState = (packet.get(initialOffset + 3 + packet.position()) & 0x01) > 0;
            boolean lockLineState = (packet.get(initialOffset + 4 + packet.position()) & 0x01) > 0;
            int lineOwner = packet.get(initialOffset + 5 + packet.position());
            int audioMode = packet.get(initialOffset + 6 + packet.position());
            // Single bytes are read signed except the transfer and hold states, which are widened
            // unsigned; this flag byte carries hold ready, on-air, POTS line and ringtone mute in
            // bits 0 to 3.
            int callerStateFlags = packet.get(initialOffset + 7 + packet.position());
            boolean holdReady = (callerStateFlags & 0x01) > 0;
            boolean onAirIndication = (callerStateFlags & 0x02) > 0;
            boolean potsLine = (callerStateFlags & 0x04) > 0;
            boolean muteRingtone = (callerStateFlags & 0x08) > 0;
            int transferLineState = Byte.toUnsignedInt(packet.get(initialOffset + 8 + packet.position()));
            int holdState = Byte.toUnsignedInt(packet.get(initialOffset + 9 + packet.position()));

            // The record index becomes the line index, and the line type is AC for ACIP3 and TH
            // otherwise.
            PhonelightLineStatus lineStatus = new PhonelightLineStatus(softwareApplication == PhonerCommands.DEVICE.ACIP3 ? LineType.AC : LineType.TH, i, lineState, audio, location, lockAudioState, lockLineState, lineOwner, audioMode, holdReady, onAirIndication, potsLine, transferLineState, muteRingtone, holdState, "", "", "", "", "", null, 0);
            lineStatuses.add(lineStatus);
        }
    }

    public ArrayList<PhonelightLineStatus> getLineStatuses() {
        return lineStatuses;
    }
}
