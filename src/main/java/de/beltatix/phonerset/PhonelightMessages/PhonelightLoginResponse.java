/*
 * Parses a login reply frame into public fields describing the device, its studios, caller lines,
 * fader assignments and audio codec connections. The constructor reads a shared header and then
 * picks one of three layouts by the application byte: IP Pro, core, or a default layout for every
 * other value. Most reads use absolute indices built from getContentStartPosition() plus
 * msg.position(), so the buffer position has to stay at the frame start while parsing. Each path
 * fills studioConfigs and acConnectionConfigs, and the IP Pro path builds the codec list before
 * the studio configs that consume it.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.AudioCodec.ACConnectionConfig;
import de.beltatix.phonerset.CallerLine.ACCallerLine;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.CallerLine.THCallerLine;
import de.beltatix.phonerset.ControlConnection.ConnectionDetails;
import de.beltatix.phonerset.PhonerCommands;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class PhonelightLoginResponse extends PhonelightReceiveMessage{
    /**
     * Number of 6-byte codec entries (4 address bytes, 2 port bytes) read from the IP Pro frame,
     * so the codec block spans 24 bytes.
     */
    public static final int CODEC_CONNECTIONS_MAX = 4;
    /**
     * Nibble value in a codec audio assignment that keeps that codec out of a studio's codec
     * lines.
     */
    public static final int CODEC_AUDIO_UNASSIGNED = 0x0f;

    /**
     * Location byte values compared against the global hold and onAir location fields; a
     * studio-defined value makes the IP Pro parser take the per-studio byte instead of the global
     * one.
     */
    public static final int ONAIR_X_FADER = 0xf6;
    public static final int ONAIR_STUDIO_DEFINED = 0xfb;
    public static final int HOLD_STUDIO_DEFINED = 0xfa;

    /**
     * Operation mode values, matched against the low nibble of the mode byte in the default
     * layout.
     */
    private static final int OPERATION_MODE_1FADER_1STUDIO = 0;
    private static final int OPERATION_MODE_2FADER_1STUDIO = 1;
    private static final int OPERATION_MODE_6_BY_6 = 2;
    private static final int OPERATION_MODE_1FADER_2STUDIO = 3;
    private static final int OPERATION_MODE_2FADER_2STUDIO = 4;
    // reserved
    private static final int OPERATION_MODE_SHARED = 5;
    private static final int OPERATION_MODE_6FADER_2STUDIO = 6;

    private static final String TAG = "PhonelightLoginResponse";
    public int location;
    public int softwareApplication;
    /**
     * Four-byte big-endian field read as unsigned, so values above 0x7fffffff stay positive.
     */
    private final long softwareVersion;
    public int audioPort;
    public int operationMode;
    public boolean pretalkConference;
    public boolean onAirConference;
    public boolean onAirSharing;
    public boolean onAirAccess;
    public ArrayList<PhonelightStudioConfig> studioConfigs;
    public ArrayList<ACConnectionConfig> acConnectionConfigs;
    public int defaultStudio;
    public String intent;
    /**
     * Offset of the studio count byte without the buffer position; per-studio blocks and all
     * trailing fields are addressed from here.
     */
    private final int studioConfigStartIndex;
    public int lineAccessMask;
    public int systemIndex;

    /**
     * Header after the content start: byte +1 location, +2 application, +3..+6 version, +7..+8
     * audio port, +9 operation mode in the default layout, +10 studio data.
     */
    public PhonelightLoginResponse(ByteBuffer msg) {
        super(msg);
        location = msg.get(getContentStartPosition() + 1 + msg.position());
        softwareApplication = msg.get(getContentStartPosition() + 2 + msg.position());

        // software version and audio port are big endian
        msg.order(ByteOrder.BIG_ENDIAN);
        softwareVersion = Integer.toUnsignedLong(msg.getInt(getContentStartPosition() + 3 + msg.position()));
        audioPort = Short.toUnsignedInt(msg.getShort(getContentStartPosition() + 7 + msg.position()));
        // The parse paths treat little-endian as the resting order and switch to big-endian only
        // around their own multi-byte fields.
        msg.order(ByteOrder.LITTLE_ENDIAN);
        studioConfigStartIndex = getContentStartPosition() + 10;

        // Any application value other than the IP Pro and core constants, including unknown ones,
        // goes through the default layout.
        if (softwareApplication == PhonerCommands.DEVICE.THIPPRO)
            parseIpPro(msg);
        else if (softwareApplication == PhonerCommands.DEVICE.MAGIC_CORE)
            parseCore(msg);
        else
            parseDefault(msg);
    }

    /**
     * Default layout: studioCount blocks of 4 bytes follow the count byte, and counted from
     * studioConfigStartIndex + studioCount * 4 come studio rights at +2, line access mask at
     * +5..+6, onAir1 location at +8 and onAir2 location at +9.
     */
    private void parseDefault(ByteBuffer msg)
    {
        int operationModeAccess = msg.get(getContentStartPosition() + 9 + msg.position());
        // Low nibble is the mode, higher bits are flags: 0x34 gives mode 4 (two faders, two
        // studios) with pretalk and onAir conference on and sharing off.
        operationMode = operationModeAccess & 0x0f;
        pretalkConference = (operationModeAccess & 0x10) > 0;
        onAirConference = (operationModeAccess & 0x20) > 0;
        onAirSharing = (operationModeAccess & 0x40) > 0;
        // This layout has no access flag, so onAir access is set unconditionally.
        onAirAccess = true;

        int studioCount = msg.get(studioConfigStartIndex + msg.position());
        msg.order(ByteOrder.BIG_ENDIAN);
        // Must be read before the studio configs are built, because getStudioConfigsDefault masks
        // each line with it; with two studios it sits at studioConfigStartIndex + 13 and + 14.
        lineAccessMask = Short.toUnsignedInt(msg.getShort(studioConfigStartIndex + studioCount * 4 + 5 + msg.position()));
        msg.order(ByteOrder.LITTLE_ENDIAN);

        defaultStudio = 0;

        studioConfigs = getStudioConfigsDefault(msg, studioCount);
        acConnectionConfigs = new ArrayList<>();
        // Masked so the index reads as 0..255.
        systemIndex = msg.get(studioConfigStartIndex + studioCount * 4 + 9 + msg.position()) & 0xff;
    }

    /**
     * Builds one config per studio whose rights bit is set, listing its enabled caller lines and
     * the onAir fader each line goes to; disabled fader slots get 0xff.
     */
    private ArrayList<PhonelightStudioConfig> getStudioConfigsDefault(ByteBuffer msg, int studioCount) {
        ArrayList<PhonelightStudioConfig> configs = new ArrayList<>();
        ArrayList<Integer> onAir3Lines = new ArrayList<>();
        ArrayList<Integer> onAir4Lines = new ArrayList<>();
        // Two caller lines unless the device is one of the two TH6 variants, which have six.
        int callerLineCount = 2;
        if (softwareApplication == PhonerCommands.DEVICE.TH6_ISDN || softwareApplication == PhonerCommands.DEVICE.TH6_POTS)
            callerLineCount = 6;
        int studioRightsOffset = studioConfigStartIndex + studioCount * 4 + 2;
        int studioRights = msg.get(studioRightsOffset + msg.position());
        studioRights &= 0xf;    // only the lower nibble is used

        // onAir faders are only assigned if the location is studio defined or x-fader
        boolean onAir1Enabled = false;
        boolean onAir2Enabled = false;
        // The onAir location bytes are optional: a frame too short to hold them leaves both faders
        // disabled instead of reading past the limit.
        if (msg.limit() > studioConfigStartIndex + studioCount * 4 + 8 + msg.position()) {
            int locationOnair1 = msg.get(studioConfigStartIndex + studioCount * 4 + 8 + msg.position()) & 0xff;
            onAir1Enabled = (locationOnair1 == ONAIR_STUDIO_DEFINED || locationOnair1 == ONAIR_X_FADER);
        }

        if (msg.limit() > studioConfigStartIndex + studioCount * 4 + 9 + msg.position()) {
            int locationOnAir2 = msg.get(studioConfigStartIndex + studioCount * 4 + 9 + msg.position()) & 0xff;
            onAir2Enabled = (locationOnAir2 == ONAIR_STUDIO_DEFINED || locationOnAir2 == ONAIR_X_FADER);
        }

        // Studios with a clear rights bit produce no config, so list positions need not match
        // studio_idx; each config carries studio_idx itself.
        for (int studio_idx = 0; studio_idx < studioCount; ++studio_idx) {

            boolean studioEnabled = (studioRights >> studio_idx & 1) > 0;
            if (studioEnabled) {
                ArrayList<CallerLine> studioLines = new ArrayList<>();
                ArrayList<Integer> onAir1Lines = new ArrayList<>();
                ArrayList<Integer> onAir2Lines = new ArrayList<>();
                ArrayList<Integer> holdLines = new ArrayList<>();

                // These two lists live outside the studio loop, so each enabled studio appends one
                // 0xff and every config receives the same two list objects.
                onAir3Lines.add(0xff);
                onAir4Lines.add(0xff);
                int inputsStartOffset = studioConfigStartIndex + 1;
                // The first byte of this studio's 4-byte block holds one enable bit per caller
                // line.
                int lineRightsStartOffset = inputsStartOffset + studio_idx * 4 + msg.position();

                boolean extXFader = false;

                for (int line_idx = 0; line_idx < callerLineCount; ++line_idx) {
                    int boxRights = msg.get(lineRightsStartOffset);
                    boolean lineEnabled = (boxRights >> line_idx % 8 & 1) > 0;
                    lineEnabled = lineEnabled && (lineAccessMask >> line_idx & 1) > 0;
                    if (lineEnabled) {
                        ArrayList<Integer> onAirLines = new ArrayList<>();
                        holdLines.add(0);
                        switch (operationMode) {

                            case OPERATION_MODE_6_BY_6:
                            case OPERATION_MODE_6FADER_2STUDIO:
                                extXFader = true;
                                onAir1Lines.add(onAir1Enabled ? line_idx + 3 : 0xff);
                                onAirLines.add(onAir1Enabled ? line_idx + 3 : 0xff);
                                onAir2Lines.add(0xff);
                                onAirLines.add(0xff);
                                // intent records the branch taken; it is overwritten for each
                                // enabled line and stays null if no line hit a listed mode.
                                intent = "OPERATION_MODE";
                                break;
                            case OPERATION_MODE_1FADER_1STUDIO:
                                onAir1Lines.add(onAir1Enabled ? 0x03 : 0xff);
                                onAirLines.add(onAir1Enabled ? 0x03 : 0xff);
                                onAir2Lines.add(0xff);
                                onAirLines.add(0xff);
                                intent = "OPERATION_MODE";
                                break;
                            case OPERATION_MODE_1FADER_2STUDIO:
                                onAir1Lines.add(onAir1Enabled ? studio_idx * 2 + 3 : 0xff);
                                onAirLines.add(onAir1Enabled ? studio_idx * 2 + 3 : 0xff);
                                onAir2Lines.add(0xff);
                                onAirLines.add(0xff);
                                intent = "OPERATION_MODE";
                                break;
                            case OPERATION_MODE_2FADER_1STUDIO:
                                onAir1Lines.add(onAir1Enabled ? 0x03 : 0xff);
                                onAirLines.add(onAir1Enabled ? 0x03 : 0xff);
                                onAir2Lines.add(onAir2Enabled ? 0x04 : 0xff);
                                onAirLines.add(onAir2Enabled ? 0x04 : 0xff);
                                intent = "OPERATION_MODE";
                                break;
                            case OPERATION_MODE_2FADER_2STUDIO:
                                onAir1Lines.add(onAir1Enabled ? studio_idx * 2 + 3 : 0xff);
                                onAirLines.add(onAir1Enabled ? studio_idx * 2 + 3 : 0xff);
                                onAir2Lines.add(onAir2Enabled ? studio_idx * 2 + 4 : 0xff);
                                onAirLines.add(onAir2Enabled ? studio_idx * 2 + 4 : 0xff);
                                intent = "OPERATION_MODE";
                                break;

                            // Falls through to the default break, adding nothing further.
                            case OPERATION_MODE_SHARED:
                                onAir1Lines.add(0xff);
                                onAirLines.add(0xff);
                                onAir2Lines.add(0xff);
                                onAirLines.add(0xff);
                                intent = "OPERATION_MODE_RESERVED";
                                // reserved
                            default:
                                break;
                        }


                        // Hold fader is 0 in this layout, matching the 0 put into holdLines.
                        THCallerLine lineConfig = new THCallerLine(location,
                                line_idx,
                                location + 120,
                                0x0,
                                onAirLines);
                        studioLines.add(lineConfig);
                    }
                }
                // Both codec line flags are false and the database index is 0, since the default
                // layout carries no such fields.
                configs.add(new PhonelightStudioConfig(studio_idx,
                        studioLines,
                        onAir1Lines,
                        onAir2Lines,
                        holdLines,
                        pretalkConference,
                        onAirConference,
                        false,
                        false,
                        extXFader,
                        onAir3Lines,
                        onAir4Lines,0, false));
            }
        }
        return configs;
    }

    /**
     * IP Pro layout: each studio takes 20 bytes (4 line-rights bytes plus a 16-byte config), and
     * counted from studioConfigStartIndex + studioCount * 20 come rights at +2, default studio at
     * +3, audio access at +4, line access mask at +5..+6, hold and onAir locations at +7..+9,
     * codec entries at +10 and system index at +34.
     */
    private void parseIpPro(ByteBuffer msg) {

        int studioCount = msg.get(studioConfigStartIndex + msg.position());
        msg.order(ByteOrder.BIG_ENDIAN);
        lineAccessMask = Short.toUnsignedInt(msg.getShort(studioConfigStartIndex + studioCount * 20 + 5 + msg.position()));
        msg.order(ByteOrder.LITTLE_ENDIAN);
        // Only the low nibble holds the default studio.
        defaultStudio = msg.get(studioConfigStartIndex + studioCount * 20 + 3 + msg.position()) & 0xf;

        byte audioAccessRights = msg.get(studioConfigStartIndex + studioCount * 20 + 4 + msg.position());
        // Bit order differs from the default layout: here bit 0 is the onAir conference and bit 1
        // pretalk.
        onAirConference = (audioAccessRights & 1) > 0;
        pretalkConference = (audioAccessRights & 2) > 0;

        // Codec details must exist before the studio configs, which read one codec audio
        // assignment per parsed codec.
        acConnectionConfigs = getAudioCodecDetailsIpPro(msg, studioCount) ;
        studioConfigs = getStudioConfigsIpPro(msg, studioCount, lineAccessMask, acConnectionConfigs);
        systemIndex = msg.get(studioConfigStartIndex + studioCount * 20 + 10 + 24 + msg.position());
    }


    /**
     * Core layout carries only a studio count and a default studio; studios get empty configs and
     * no codecs are listed.
     */
    private void parseCore(ByteBuffer msg) {
        int studioCount = msg.get(studioConfigStartIndex + msg.position());

        studioConfigs = getStudioConfigsCore(studioCount);
        acConnectionConfigs = new ArrayList<>();
        // The stored byte is one higher than the index kept here: a byte of 1 gives defaultStudio
        // 0.
        defaultStudio = msg.get(studioConfigStartIndex + 1 + msg.position()) - 1;
    }


    /**
     * Reads four fixed entries of 4 address bytes and a big-endian port; codec 2 has its address
     * at idxACConnectionDetails + 12 and its port at + 16.
     */
    private ArrayList<ACConnectionConfig> getAudioCodecDetailsIpPro(ByteBuffer msg, int studioCount) {

        ArrayList<ACConnectionConfig> acConfigs = new ArrayList<>();
        int position = msg.position();
        int idxACConnectionDetails = studioConfigStartIndex + studioCount * 20 + 10 + position;

        for (int idxCodec = 0; idxCodec < CODEC_CONNECTIONS_MAX; idxCodec++) {

            InetAddress ipAddress = null;
            try {
                ((Buffer) msg).position(idxACConnectionDetails + idxCodec * 6);
                byte[] ip_bytes = new byte[4];
                msg.get(ip_bytes, 0, 4);
                ipAddress = InetAddress.getByAddress(ip_bytes);
            } catch (UnknownHostException e) {
                // do nothing
            }
            // Back to the frame start, which the studio parse and the system index read add.
            ((Buffer) msg).position(position);
            msg.order(ByteOrder.BIG_ENDIAN);
            int ipPort = Short.toUnsignedInt(msg.getShort(idxACConnectionDetails + 4 + idxCodec * 6));
            msg.order(ByteOrder.LITTLE_ENDIAN);
            ConnectionDetails connectionDetails = new ConnectionDetails(ipAddress, ipPort);
            // Entries failing is_valid are dropped, but the rest keep their slot index, which the
            // codec audio assignment lookup later uses as its offset.
            if (connectionDetails.is_valid()) {
                acConfigs.add(new ACConnectionConfig(idxCodec, connectionDetails));
            }
        }

        return acConfigs;
    }

    /**
     * Builds a config for each studio with its rights bit set, reading per-studio flags from its
     * 16-byte config at posStudioCfg and combining them with the global hold and onAir locations.
     */
    private ArrayList<PhonelightStudioConfig> getStudioConfigsIpPro(ByteBuffer msg, int studioCount, int callerLineAccessMask, ArrayList<ACConnectionConfig> acConfigs) {

        ArrayList<PhonelightStudioConfig> configs = new ArrayList<>();
        int locationHold = msg.get(studioConfigStartIndex + studioCount * 20 + 7 + msg.position()) & 0xff;
        int locationOnair1 = msg.get(studioConfigStartIndex + studioCount * 20 + 8 + msg.position()) & 0xff;
        int locationOnAir2 = msg.get(studioConfigStartIndex + studioCount * 20 + 9 + msg.position()) & 0xff;
        int studioRights = msg.get(studioConfigStartIndex + studioCount * 20 + 2 + msg.position());

        for (int studio_idx = 0; studio_idx < studioCount; ++studio_idx) {

            boolean studioEnabled = (studioRights >> studio_idx & 1) > 0;
            if (studioEnabled) {
                ArrayList<CallerLine> lines = new ArrayList<>();
                ArrayList<Integer> onAir1_lines = new ArrayList<>();
                ArrayList<Integer> onAir2_lines = new ArrayList<>();
                ArrayList<Integer> onAir3_lines = new ArrayList<>();
                ArrayList<Integer> onAir4_lines = new ArrayList<>();
                ArrayList<Integer> hold_lines = new ArrayList<>();

                int posLines = studioConfigStartIndex + 1 + studio_idx * 4 + msg.position();
                int posStudioCfg = studioConfigStartIndex + 1 + (studioCount * 4) + studio_idx * 16 + msg.position();
                // Flag bits: 0 onAir conference, 1 pretalk, 5 and 6 the two default codec line
                // options, 7 extended cross-fader.
                int studio_flags = msg.get(posStudioCfg + 4);
                boolean onAirConf = (studio_flags & 1) > 0;
                boolean pretalkConf = (studio_flags >> 1 & 1) > 0;
                boolean setDefaultACconnOnAirLine = (studio_flags >> 5 & 1) > 0;
                boolean setStudioDefaultACcLine = (studio_flags >> 6 & 1) > 0;
                int database_index = msg.get(posStudioCfg + 15);

                // Extended cross-fader mode needs both the flag and a studio-defined onAir1
                // location.
                boolean extendedXFader = (locationOnair1 == ONAIR_STUDIO_DEFINED) && ((studio_flags >> 7 & 1) > 0);
                
                boolean fourOnAirFaderMode = false;
                int addonAir_flags = msg.get(posStudioCfg + 6);
                int addonAirfader_flags = 0;
                // In four-fader mode bytes +7 and +8 form a 16-bit mask, low byte first, whose bit
                // n stands for fader n + 3.
                fourOnAirFaderMode = (locationOnair1 == ONAIR_STUDIO_DEFINED)
                        && ((addonAir_flags >> 5 & 1) > 0);
                if (fourOnAirFaderMode) {
                    addonAirfader_flags = msg.get(posStudioCfg + 7) & 0xff | msg.get(posStudioCfg + 8) << 8;
                }

                // A studio-defined location takes this studio's own byte; any other location value
                // passes through as the fader number.
                int studioOnAir1 = locationOnair1 == ONAIR_STUDIO_DEFINED ? msg.get(posStudioCfg + 1) & 0xff : locationOnair1;
                int studioOnAir2 = locationOnAir2 == ONAIR_STUDIO_DEFINED ? msg.get(posStudioCfg + 2) & 0xff : locationOnAir2;
                int studioHold = locationHold == HOLD_STUDIO_DEFINED ? msg.get(posStudioCfg + 3) & 0xff : locationHold;
                int studioOnAir3 = 0xff;
                int studioOnAir4 = 0xff;
                // assign the first two add-on faders not already used as onAir1/onAir2
                for (int idx = 0; idx < 16; idx++) {
                    boolean addOnFaderEnabled = ((addonAirfader_flags >> idx & 1) > 0);
                    if (addOnFaderEnabled) {
                        // With mask 0x0006 and onAir1 4, bit 1 gives fader 4 and is skipped, bit 2
                        // gives fader 5 for onAir3, and onAir4 stays 0xff.
                        int fader = idx + 3;
                        if (studioOnAir1 != fader && studioOnAir2 != fader) {
                            if (studioOnAir3 == 0xff)
                                studioOnAir3 = fader;
                            else if (studioOnAir4 == 0xff)
                                studioOnAir4 = fader;
                            else
                                break;
                        }
                    }
                }


                // Codec audio assignments begin three bytes after the system index, one 4-byte
                // word per codec slot.
                int codecAudioAssignmentOffset = studioConfigStartIndex + (studioCount * 20) + 10 + 24 + 3;
                int codecAudioAssignmentPos = msg.position() + codecAudioAssignmentOffset;
                for (int line_idx = 0; line_idx < 16; ++line_idx) {

                    int lineRightsByte = line_idx / 8;
                    int boxRights = msg.get(posLines + lineRightsByte);
                    boolean lineEnabled = (boxRights >> line_idx % 8 & 1) > 0;
                    lineEnabled = lineEnabled && (callerLineAccessMask >> line_idx & 1) > 0;
                    if (lineEnabled) {
                        ArrayList<Integer> onAirLines = new ArrayList<>();
                        if (extendedXFader) {
                            int boxRightsMSB = msg.get(posStudioCfg + (line_idx < 8 ? 6 : 5));
                            int fader1 = boxRightsMSB >> line_idx % 8 & 1;
                            int fader2 = msg.get(posStudioCfg + 7 + line_idx / 2) >> ((line_idx + 1) % 2) * 4 & 0x0f;
                            fader1 |= fader2;
                            onAir1_lines.add(fader1 + 3);
                            onAirLines.add(fader1 + 3);
                        } else {
                            onAir1_lines.add(studioOnAir1);
                            onAirLines.add(studioOnAir1);
                        }
                        // Every enabled line gets four onAir entries in order onAir1 to onAir4,
                        // plus one hold entry.
                        onAir2_lines.add(studioOnAir2);
                        onAirLines.add(studioOnAir2);
                        hold_lines.add(studioHold);
                        onAir3_lines.add(studioOnAir3);
                        onAirLines.add(studioOnAir3);
                        onAir4_lines.add(studioOnAir4);
                        onAirLines.add(studioOnAir4);

                        THCallerLine lineConfig = new THCallerLine(location,
                                line_idx,
                                location + 120,
                                studioHold,
                                onAirLines);
                        lines.add(lineConfig);
                    }
                }

                // Setup studio codec audio lines
                ArrayList<CallerLine> codecAudioLines = new ArrayList<>();
                // Lambda captures must be effectively final, so the loop index is copied.
                final int finalStudio_idx = studio_idx;
                acConfigs.forEach((acCfg) -> {
                    msg.order(ByteOrder.LITTLE_ENDIAN);
                    // Picks this studio's nibble from the codec's little-endian word: studio 2 of
                    // codec 1 is bits 8-11 of the word at codecAudioAssignmentPos + 4.
                    int audioInterface = msg.getInt(acCfg.getIndex() * 4 + codecAudioAssignmentPos) >> finalStudio_idx * 4 & 0x0f;
                    msg.order(ByteOrder.BIG_ENDIAN);
                    ACCallerLine callerLine = new ACCallerLine(location, acCfg.getIndex(), audioInterface);
                    // Codecs whose nibble is 0x0f are left out of this studio.
                    if (callerLine.getAudioInterface() != CODEC_AUDIO_UNASSIGNED)
                        codecAudioLines.add(callerLine);
                });

                configs.add(new PhonelightStudioConfig(studio_idx,
                        lines,
                        onAir1_lines,
                        onAir2_lines,
                        hold_lines,
                        pretalkConf,
                        onAirConf,
                        setDefaultACconnOnAirLine,
                        setStudioDefaultACcLine,
                        extendedXFader,
                        onAir3_lines,
                        onAir4_lines,
                        database_index,
                        codecAudioLines,
                        false));
            }
        }

        return configs;
    }

    /**
     * Core frames carry no per-studio details, so each index 0 to studioCount - 1 gets an empty
     * config.
     */
    private ArrayList<PhonelightStudioConfig> getStudioConfigsCore(int studioCount) {

        ArrayList<PhonelightStudioConfig> configs = new ArrayList<>();

        for (int studio_idx = 0; studio_idx < studioCount; ++studio_idx) {
                PhonelightStudioConfig config = PhonelightStudioConfig.createEmpty(studio_idx,true);
                configs.add(config);
        }

        return configs;
    }

    /**
     * True only for the IP Pro and core application values.
     */
    public boolean supportStudioNames() {
        return softwareApplication == PhonerCommands.DEVICE.THIPPRO || softwareApplication == PhonerCommands.DEVICE.MAGIC_CORE;
    }
}
