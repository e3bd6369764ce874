/*
 * Derives from a software application code the pretalk audio line numbers and a device type
 * number. The constructor picks the first range by code, fills the list from two ranges and sets
 * the type. For THIPPRO the list is 35 to 66, then 120 to 151 (64 numbers); for other codes it is
 * 16 to 27, then 120 to 151 (44 numbers).
 */
package de.beltatix.phonerset;

import java.io.Serializable;
import java.util.ArrayList;

public class DeviceInfo implements Serializable {
    private static final int THIPPRO_FIRST_PRETALK_LINE = 35;
    private static final int THIPPRO_LAST_PRETALK_LINE = 66;
    private static final int TH_FIRST_PRETALK_LINE = 16;
    private static final int TH_LAST_PRETALK_LINE = 27;

    private static final int TH_FIRST_PHONERSET_PRETALK_LINE = 120;
    private static final int TH_LAST_PHONERSET_PRETALK_LINE = 151;
    /**
     * Filled once in the constructor, in ascending order within each range; getPretalkAudioLines
     * returns this same list.
     */
    private final ArrayList<Integer> pretalkAudioLines = new ArrayList<>();
    private final int firstPretalkAudioLine;
    private final int lastPretalkAudioLine;
    private final int firstPhonersetPretalkAudioLine;
    private final int lastPhonersetPretalkAudioLine;

    /**
     * 0 for THIPPRO, 2 for TH2PLUS, 1 for every other code.
     */
    int deviceType;

    final int softwareApplication;

    public DeviceInfo(int softwareApplication) {
        this.softwareApplication = softwareApplication;
        // software application 53 uses the THIPPRO pretalk line range
        this.firstPretalkAudioLine = softwareApplication == PhonerCommands.DEVICE.THIPPRO ? THIPPRO_FIRST_PRETALK_LINE : TH_FIRST_PRETALK_LINE;
        this.lastPretalkAudioLine = softwareApplication == PhonerCommands.DEVICE.THIPPRO ? THIPPRO_LAST_PRETALK_LINE : TH_LAST_PRETALK_LINE;
        this.firstPhonersetPretalkAudioLine = TH_FIRST_PHONERSET_PRETALK_LINE;
        this.lastPhonersetPretalkAudioLine = TH_LAST_PHONERSET_PRETALK_LINE;
        setPretalkAudioLines();
        setDeviceType(softwareApplication);
    }

    public ArrayList<Integer> getPretalkAudioLines() {
        return pretalkAudioLines;
    }

    private void setPretalkAudioLines() {
        for (int i = firstPretalkAudioLine; i <= lastPretalkAudioLine; i++) {
            pretalkAudioLines.add(i);
        }
        for (int i = firstPhonersetPretalkAudioLine; i <= lastPhonersetPretalkAudioLine; i++) {
            pretalkAudioLines.add(i);
        }
    }

    public int getDeviceType() {
        return deviceType;
    }

    /**
     * Any code other than THIPPRO or TH2PLUS falls through to type 1.
     */
    private void setDeviceType(int softwareApplication) {
        deviceType =
            softwareApplication == PhonerCommands.DEVICE.THIPPRO ?
            0 :
            (softwareApplication == PhonerCommands.DEVICE.TH2PLUS ? 2 : 1)
        ;
    }

    public int getSoftwareApplication() {
        return softwareApplication;
    }
}
