/*
 * Holds the state of one caller line, built from explicit values, as an empty placeholder, or by
 * parsing a received status packet. Parsing uses absolute reads relative to the buffer's position,
 * so the position does not move. It reads a fixed header, then five screening strings through
 * readStrings, then clear causes and, if bytes remain, routing bits and a line label. Each block
 * is placed by the lengths read before it. changed compares two instances field by field, while
 * isChanged reports a one-shot flag that only setAcAudioInterface raises.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.ClearCause;
import de.beltatix.phonerset.Defines.LineType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class PhonelightLineStatus extends PhonelightReceiveMessage {

    public static final String TAG = "PL_LINE_STATUS";

    private final LineType lineType;
    private final int line;
    public final int lineState;
    int audio;
    public int location;
    public boolean audioLocked;
    public boolean lineLocked;
    public int lineOwner;
    public int audioMode;
    public boolean holdReady;
    public boolean onAirIndication;
    public boolean muteRingtone;
    public boolean potsLine;
    public int transferLineState;
    public int lineHoldState;
    public String phoneNumber;
    public String name;
    public String firstName;
    public String city;
    public String linePreselection;
    public int acAudioInterface;
    /**
     * One-shot flag: setAcAudioInterface sets it when the value differs, and isChanged clears it
     * when reading it.
     */
    private boolean changed;
    public static final int AUDIO_MODE_G722 = 2;
    public int transferConnClearCause = 0;
    /**
     * The routing fields and lineLabel keep these defaults unless the packet carries the routing
     * trailer.
     */
    private int routingConnectionStatus = 0;
    private boolean routingFlag = false;
    private int routingLinkedLine = 0;
    private String lineLabel = "";

    private ClearCause clearCause;

    // only valid for AC
    private int dhdAudioRoutingID;

    public String getLineLabel() {
        return lineLabel;
    }

    public static PhonelightLineStatus getEmpty(LineType lineType, int line, int location){
        return new PhonelightLineStatus(lineType, line, location);
    }

    public ClearCause getClearCause() {
        return clearCause;
    }

    public void setClearCause(ClearCause clearCause) {
        this.clearCause = clearCause;
    }

    public void setLineLabel(String lineLabel) {
        this.lineLabel = lineLabel;
    }

    /**
     * Returns true if any compared field differs; acAudioInterface, the routing fields, lineLabel
     * and dhdAudioRoutingID are not compared. This instance's phoneNumber, name, firstName and
     * city must be non-null because equals is called on them. linePreselection goes through
     * Objects.equals and tolerates null. Clear causes are compared by identity.
     */
    public boolean changed(PhonelightLineStatus statusB) {

        return
            lineType.changed(statusB.lineType)
            || line != statusB.line
            || lineState != statusB.lineState
            || audio != statusB.audio
            || location != statusB.location
            || audioLocked != statusB.audioLocked
            || lineLocked != statusB.lineLocked
            || lineOwner != statusB.lineOwner
            || audioMode != statusB.audioMode
            || holdReady != statusB.holdReady
            || onAirIndication != statusB.onAirIndication
            || potsLine != statusB.potsLine
            || muteRingtone != statusB.muteRingtone
            || transferLineState != statusB.transferLineState
            || lineHoldState != statusB.lineHoldState
            || !phoneNumber .equals(statusB. phoneNumber)
            || !name .equals(statusB. name)
            || !firstName .equals(statusB. firstName)
            || !city .equals(statusB. city)
            || !Objects.equals(linePreselection, statusB.linePreselection)
            || getClearCause() != statusB.getClearCause()
            || transferConnClearCause != statusB.transferConnClearCause;
    }

    /**
     * Empty placeholder: lineState -1, all strings empty, no clear cause, every other number 0 and
     * every flag false.
     */
    public PhonelightLineStatus(LineType lineType, int line, int location){
        this(lineType, line, -1,0, location, false, false, 0, 0,
                false, false, false, 0, false, 0,
                "", "", "", "", "", null, 0
        );
    }

    public PhonelightLineStatus(LineType lineType, int line, int lineState, int audio, int location, boolean audioLocked,
                                boolean lineLocked, int lineOwner, int audioMode, boolean holdReady,
                                boolean onAirIndication, boolean potsLine, int transferLineState, boolean muteRingtone,
                                int lineHoldState, String phoneNumber, String name, String firstName, String city,
                                String linePreselection, ClearCause clearCause, int transferConnClearCause) {

        this.lineType = lineType;
        this.line = line;
        this.lineState = lineState;
        this.audio = audio;
        this.location = location;
        this.audioLocked = audioLocked;
        this.lineLocked = lineLocked;
        this.lineOwner = lineOwner;
        this.audioMode = audioMode;
        this.holdReady = holdReady;
        this.onAirIndication = onAirIndication;
        this.muteRingtone = muteRingtone;
        this.potsLine = potsLine;
        this.transferLineState = transferLineState;
        this.lineHoldState = lineHoldState;
        this.phoneNumber = phoneNumber;
        this.name = name;
        this.firstName = firstName;
        this.city = city;
        this.linePreselection = linePreselection;
        this.clearCause = clearCause;
        this.transferConnClearCause = transferConnClearCause;

    }

    /**
     * Byte 3 selects the line type and bytes 4 to 14 hold the fixed header, all counted from
     * packet.position().
     */
    public PhonelightLineStatus(ByteBuffer packet) {
        super();

        int dynamicByteOffset;
        int staticByteOffset;
        // Five slots preset to empty strings, one each for phone number, name, first name, city
        // and preselection.
        List<String> screeningInformation = Arrays.asList(new String[5]).stream()
                .map(e -> "").collect(Collectors.toList());

        byte msgId = packet.get(packet.position() + 3);

        // A message ID that matches no LineType status ID falls back to LineType.TH.
        lineType = Arrays.stream(LineType.values()).filter(type -> type.getStatusId() == msgId).findFirst().orElse(LineType.TH);
        line = Byte.toUnsignedInt(packet.get(packet.position() + 4));
        lineState = Byte.toUnsignedInt(packet.get(packet.position() + 5));
        audio = Byte.toUnsignedInt(packet.get(packet.position() + 6));
        location = Byte.toUnsignedInt(packet.get(packet.position() + 7));
        audioLocked = (packet.get(packet.position() + 8) & 1) > 0;
        lineLocked = (packet.get(packet.position() + 9) & 1) > 0;
        lineOwner = Byte.toUnsignedInt(packet.get(packet.position() + 10));
        // Bit 1 (on air) is used for every line type; bits 0, 2 and 3 are read only for non-AC
        // lines below.
        int callerStateFlags = packet.get(packet.position() + 12) & 0xff;
        onAirIndication = (callerStateFlags & 2) > 0;
        int nonAcStaticOffset = 15;

        // AC lines carry a big-endian 16-bit routing ID at bytes 15 and 16 instead of audio mode
        // and hold data, so those fields keep their defaults. Afterwards the order is set to
        // little-endian, whatever it was before.
        if(lineType == LineType.AC) {
            packet.order(ByteOrder.BIG_ENDIAN);
            dhdAudioRoutingID = Short.toUnsignedInt(packet.getShort(packet.position() + 15));
            packet.order(ByteOrder.LITTLE_ENDIAN);
        } else {
            audioMode = Byte.toUnsignedInt(packet.get(packet.position() + 11));
            holdReady = (callerStateFlags & 1) > 0;
            potsLine = (callerStateFlags & 4) > 0;
            muteRingtone = (callerStateFlags & 8) > 0;
            lineHoldState = Byte.toUnsignedInt(packet.get(packet.position() + 14));
        }

        transferLineState = Byte.toUnsignedInt(packet.get(packet.position() + 13));


        // Strings start at byte 17 for AC lines, after the routing ID, and at byte 15 otherwise.
        staticByteOffset = lineType == LineType.AC ? 17 : nonAcStaticOffset;


        int stringsLength = readStrings(packet, packet.position() + staticByteOffset, screeningInformation);
        phoneNumber = screeningInformation.get(0);
        name = screeningInformation.get(1);
        firstName = screeningInformation.get(2);
        city = screeningInformation.get(3);
        linePreselection = screeningInformation.get(4);

        // Example: a non-AC line whose strings take 20 bytes gives 35. The clear cause then sits
        // at 35 to 36, the transfer clear cause at 37 to 38, the routing byte at 39, the linked
        // line at 40 and the label from 41.
        dynamicByteOffset = (staticByteOffset) + stringsLength;
        ClearCause clearCause = null;
        // A packet that ends before these two bytes raises IndexOutOfBoundsException, which leaves
        // clearCause null. The short is read in the buffer's current byte order.
        try {
            int clearCauseCode = Short.toUnsignedInt(packet.getShort(packet.position() + dynamicByteOffset));
            clearCause = ClearCause.fromCode(clearCauseCode);
        } catch (IndexOutOfBoundsException e) {
        }

        setClearCause(clearCause);

        try {
            transferConnClearCause = Short.toUnsignedInt(packet.getShort(dynamicByteOffset + 2 + packet.position()));
        } catch (IndexOutOfBoundsException e) {
            transferConnClearCause = 0;
        }

        // The trailer is parsed only when the limit lies beyond offset + 6, that is, when at least
        // one byte exists where the label begins.
        if(packet.limit() > dynamicByteOffset + 6 + packet.position()) {
            byte routingConnectionState = packet.get(dynamicByteOffset + 4 + packet.position());

            // The value 0xFD leaves the routing fields at their defaults. Otherwise bits 0 to 1
            // give the status, bit 2 gives the flag, and the linked line is read as a signed byte.
            if(routingConnectionState != (byte)0xFD) {
                routingConnectionStatus = routingConnectionState & 0x3;
                routingFlag = (routingConnectionState & 0x4) > 0;
                routingLinkedLine = packet.get(dynamicByteOffset + 5 + packet.position());
            }

            List<String> lineLabels = Arrays.asList(new String[1]).stream().map(e -> "").collect(Collectors.toList());
            readStrings(packet, dynamicByteOffset + 6 + packet.position(), lineLabels);

            lineLabel = lineLabels.get(0);
        }
    }

    public int getAudio() {
        // get local copy of audio interface id
        return (lineType == LineType.AC) ? acAudioInterface : audio;
    }

    /**
     * Read-and-clear: the first call after a change returns true, and later calls return false
     * until setAcAudioInterface changes the value again.
     */
    public boolean isChanged() {
        if(changed) {
            changed = false;
            return true;
        }

        return false;
    }

    public void setAudio(int audio) {
        this.audio = audio;
    }

    /**
     * Raises the change flag only for a new value, so setting the same interface twice leaves
     * isChanged false.
     */
    public void setAcAudioInterface(int audio) {
        if(acAudioInterface != audio) {
            changed = true;
            this.acAudioInterface = audio;
        }
    }

    public int getCallerLineIdx() { return line;}

    public LineType getLineType() {return lineType;}

    /**
     * Matches when both the line type and the line index agree with the given caller line.
     */
    public boolean isOf(CallerLine line) {
        return (this.lineType == line.getLineType()) && (this.line == line.getLineIdx());
    }

    @Override
    public String toString() {
        return String.format("[LineStatus][%s][Line %d] %s",  lineType.name(), line, super.toString() );
    }

    public boolean getAcOnAir() {
        return getLineType() == LineType.AC && lineState == 1;
    }

}
