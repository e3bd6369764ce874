/*
 * Models an AC caller line. It fixes the line type to AC, stores an audio interface code
 * normalised through AudioIf4BitType.find, and reports an absolute index offset by 16. The status
 * comes from the inherited field, with an empty AC status as fallback. The overrides of setStatus
 * and merge leave the line unchanged.
 */
package de.beltatix.phonerset.CallerLine;

import android.util.Log;

import de.beltatix.phonerset.Defines.AudioIf4BitType;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;

import java.util.ArrayList;
import java.util.Locale;

public class ACCallerLine extends CallerLine implements CallerLineInterface {
    int audioInterface;
    String label;

    /**
     * The label is only the one-based number, for example index 0 gives "1", unlike the "Line %d"
     * form in CallerLine.getDefaultLineLabel.
     */
    protected static String defaultLineLabel(int index) {
        return String.format(Locale.ENGLISH, "%d", indexToNumber(index));
    }

    public ACCallerLine(int location, int lineIdx, int audioInterface) {
        this.location = location;
        lineType = LineType.AC;
        this.lineIdx = lineIdx;
        // Pretalk and hold start at 0 and the on-air list starts empty, because this constructor
        // takes no values for them.
        holdLine = pretalkLine = 0;
        onAirLines = new ArrayList<>();
        label = defaultLineLabel(lineIdx);
        setAudioInterface(audioInterface);
    }
    public ACCallerLine(int location, int lineIdx) {
        this(location, lineIdx, AudioIf4BitType.AI4_UNASSIGNED);
    }

    @Override
    public int getLineIdx() {
        return lineIdx;
    }

    @Override
    public int getAbsoluteLineIdx() {
        // This adds a fixed offset of 16 to the index, for example lineIdx 3 gives absolute index
        // 19.
        return getLineIdx() + 16;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public int getAudioInterface() {
        return audioInterface;
    }

    public void setAudioInterface(int audioInterface) {
        // The stored value is whatever AudioIf4BitType.find maps the code to, so getAudioInterface
        // may differ from the argument.
        this.audioInterface = AudioIf4BitType.find(audioInterface);
    }

    @Override
    public PhonelightLineStatus getLineStatus() {
        // With no status received yet, a fresh empty AC status for this index is built on each
        // call instead of returning null.
        return (status != null)
                ? status
                : PhonelightLineStatus.getEmpty(LineType.AC, lineIdx, 0);
    }

    @Override
    public void setStatus(PhonelightLineStatus status) {
        return;
    }

    @Override
    public ACCallerLine merge(CallerLine newCallerLine) {
        Log.d("AC_CALLER_LINE", "merge: Not implemented");
        return this;
    }
}
