/*
 * Abstract base for caller lines. It holds the state that subclasses set in their constructors:
 * type, location, index, latest status with an updated flag, pretalk, hold and on-air line
 * numbers, and the last clear cause. It builds tags from type and index, and it decides from the
 * status whether the line is in pretalk. It also records clear causes so that a repeated cause
 * reports no change.
 */
package de.beltatix.phonerset.CallerLine;

import de.beltatix.phonerset.Defines.ClearCause;
import de.beltatix.phonerset.Defines.LineStates;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public abstract class CallerLine<T extends CallerLine<T>> implements CallerLineInterface, Serializable {
    protected LineType lineType;
    protected int location;
    protected int lineIdx;
    protected PhonelightLineStatus status;
    /**
     * Set to true by setStatus and by the THCallerLine constructor. Nothing in this class clears
     * it.
     */
    protected boolean updated;
    protected Integer pretalkLine;
    protected Integer holdLine;
    protected ArrayList<Integer> onAirLines;


    private ClearCause recentClearCause;

    public ClearCause getRecentClearCause() {
        return recentClearCause;
    }

    public Integer getPretalkLine() {
        return pretalkLine;
    }

    public Integer getHoldLine() {
        return holdLine;
    }

    public ArrayList<Integer> getOnAirLines() {
        return onAirLines;
    }

    /**
     * Returns 255 when the list is null, the index is past the end, or the entry is null. For
     * example, with two entries, index 2 gives 255. A negative index passes the size check and
     * makes get throw.
     */
    public Integer getOnAirLine(int onAirIndex) {
        if (onAirLines != null && onAirLines.size() > onAirIndex && onAirLines.get(onAirIndex) != null) {
            return Objects.requireNonNull(onAirLines.get(onAirIndex), String.format("OnAir %d must not be null", onAirIndex));
        }

        return new Integer(255);
    }

    /**
     * True only when a status exists, its state is CONNECTED, and its audio value equals the
     * pretalk line number.
     */
    public boolean isInPretalk() {
        return (status != null)
                && status.lineState == LineStates.CONNECTED
                && status.getAudio() == getPretalkLine();
    }

    /**
     * Tags take the form TYPE-index, for example a TH line with index 3 gives "TH-3". This
     * overload reads both parts from the status.
     */
    public static final String getTag(PhonelightLineStatus status) {
        return getTag(status.getLineType(), status.getCallerLineIdx());
    }

    public static final String getTag(LineType lineType, int lineIdx) {
        return String.format("%s-%d", lineType.name(), lineIdx);
    }

    protected CallerLine() {
    }

    public LineType getLineType() {
        return lineType;
    }

    public abstract int getLineIdx();

    public abstract int getAbsoluteLineIdx();

    public String getTag() {
        return getTag(getLineType(), getLineIdx());
    }

    // static int to number in a human way
    protected static int indexToNumber(int index) {
        return index + 1;
    }

    abstract public T merge(T newCallerLine);

    protected static String getDefaultLineLabel(int index) {
        return String.format(Locale.ENGLISH, "Line %d", indexToNumber(index));
    }

    /**
     * Flags the line as updated on every call, even when the same status object is passed again.
     */
    public void setStatus(PhonelightLineStatus status) {
        this.status = status;
        updated = true;
    }

    /**
     * Reports whether the cause differs from the one stored, then stores it. Passing the same
     * cause twice returns true and then false.
     */
    public boolean clearCauseChanged(ClearCause clearCause) {
        boolean changed = recentClearCause != clearCause;
        recentClearCause = clearCause;
        return changed;
    }

    /**
     * Clearing to null makes the next non-null cause count as a change.
     */
    public void resetClearCause() {
        recentClearCause = null;
    }
}
