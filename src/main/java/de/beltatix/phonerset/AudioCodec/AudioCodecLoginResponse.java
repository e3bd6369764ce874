/*
 * Decodes a codec's login reply from a ByteBuffer: location, application, software version, audio
 * port and a flag byte, all read at fixed offsets from the buffer's position without moving it. In
 * stand-alone mode it also builds one studio configuration, index 0, holding a caller line for
 * each usable codec interface. studioConfigs stays null otherwise.
 */
package de.beltatix.phonerset.AudioCodec;

import de.beltatix.phonerset.CallerLine.ACCallerLine;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.PhonelightMessages.PhonelightReceiveMessage;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class AudioCodecLoginResponse extends PhonelightReceiveMessage {
    static final String TAG = "AudioCodecLoginResponse";
    public int location;
    private final boolean standAlone;
    public int softwareApplication;
    public long softwareVersion;
    public int audioPort;
    public boolean twinCodecOption;
    public List<Boolean> audioInterfacesAssigned = new ArrayList<>();
    public ArrayList<PhonelightStudioConfig> studioConfigs;

    public AudioCodecLoginResponse(ByteBuffer packet, boolean standAlone) {
        super(packet);
        this.standAlone = standAlone;
        this.location = packet.get(packet.position() + 4);
        this.softwareApplication = packet.get(packet.position() + 5);
        // Software version and audio port are in Big Endian format
        packet.order(ByteOrder.BIG_ENDIAN);
        // Unsigned read of bytes 6 to 9, so 00 01 02 03 gives 66051 and FF FF FF FF gives
        // 4294967295 rather than -1.
        this.softwareVersion = Integer.toUnsignedLong(packet.getInt(packet.position() + 6));
        this.audioPort = Short.toUnsignedInt(packet.getShort(packet.position() + 10));

        // Switch back to Little Endian format
        packet.order(ByteOrder.LITTLE_ENDIAN);

        // Bit 0 is the twin codec flag and bits 1 to 4 mark interfaces 0 to 3; flags 0x05 give
        // twin true and interfaces [false, true, false, false]. The buffer leaves here in
        // little-endian order, whatever order it had on entry.
        byte systemInfoFlags = packet.get(packet.position() + 12);
        this.twinCodecOption = (systemInfoFlags & 1) > 0;
        for (int i = 0; i < 4; i++) {
            this.audioInterfacesAssigned.add((systemInfoFlags >> (i+1) & 1) > 0);
        }

        if (this.standAlone) {
            this.studioConfigs = getACStudioConfig();
        }
    }

    private ArrayList<PhonelightStudioConfig> getACStudioConfig() {
        ArrayList<PhonelightStudioConfig> studioConfigurations = new ArrayList<>();

        ArrayList<CallerLine> callerLines = new ArrayList<>();

        if (this.audioInterfacesAssigned.get(0)) {
            callerLines.add(new ACCallerLine(this.location, 0));
        }
        if (this.twinCodecOption && this.audioInterfacesAssigned.get(1)) {
            callerLines.add(new ACCallerLine(this.location, 1));
        }

        PhonelightStudioConfig studioConfig = new PhonelightStudioConfig(0, callerLines);
        studioConfigurations.add(studioConfig);
        return studioConfigurations;
    }
}
