/*
 * Models a TH caller line. It takes pretalk, hold and on-air line numbers at construction, and its
 * absolute index is its own index. Merging takes those routing values from another line. The
 * status comes from the inherited field, with an empty TH status as fallback.
 */
package de.beltatix.phonerset.CallerLine;

import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class THCallerLine extends CallerLine implements CallerLineInterface {
    private final String label;

    protected static String defaultLineLabel(int index) {
        return String.format(Locale.ENGLISH, "%d", indexToNumber(index));
    }

    /**
     * The label is the one-based index as a string, for example lineIdx 0 gives "1".
     */
    public THCallerLine(int location, int lineIdx, int pretalkLine, int holdLine, ArrayList<Integer> onAirLines) {
        this.location = location;
        lineType = LineType.TH;
        this.lineIdx = lineIdx;
        this.label = defaultLineLabel(lineIdx);
        this.pretalkLine = pretalkLine;
        this.holdLine = holdLine;
        // A null list throws a NullPointerException here, so every TH line starts with a list.
        this.onAirLines = Objects.requireNonNull(onAirLines);
        // A newly built line counts as updated before any status arrives.
        updated = true;
    }

    @Override
    public int getLineIdx() {
        return lineIdx;
    }

    @Override
    public int getAbsoluteLineIdx() {
        return getLineIdx();
    }

    @Override
    public String getLabel() {
        return label;
    }

    /**
     * With no status received yet, an empty TH status for this index is built on each call.
     */
    @Override
    public PhonelightLineStatus getLineStatus() {
        return (status != null)
                ? status
                : PhonelightLineStatus.getEmpty(LineType.TH, lineIdx, 0);
    }

    /**
     * Only the routing fields are taken over. The status, label and index of this line stay as
     * they are. The on-air list is assigned by reference, so both lines then share one list
     * object.
     */
    @Override
    public CallerLine merge(CallerLine newCallerLine) {
        pretalkLine = newCallerLine.getPretalkLine();
        holdLine = newCallerLine.getHoldLine();
        onAirLines = newCallerLine.onAirLines;
        return this;
    }
}
