/*
 * Keeps one PhonelightLineStatus per line, keyed by line type plus caller line index, in arrival
 * order. add and set together work as an upsert: a status whose key is already present replaces
 * the stored one, and any other status is appended. Every lookup, whether by status, CallerLine or
 * raw key, goes through get. get never returns null; for an unknown key it returns a fresh status
 * with state 0, so changed compares a new line against that zero-state status. Iteration runs
 * directly over the backing list.
 */
package de.beltatix.phonerset;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.Defines.LineType;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class LineStatuses implements Iterable<PhonelightLineStatus> {

    final static String TAG = "LINE_STATUSES";
    /**
     * Kept in insertion order; add and set hold at most one entry per line key, as long as callers
     * go through them.
     */
    private final List<PhonelightLineStatus> statuses = new ArrayList<>();

    /**
     * A null on either side counts as a change, so a missing previous status always reports
     * changed.
     */
    public static boolean changed(@Nullable PhonelightLineStatus statusA, @Nullable PhonelightLineStatus statusB) {
        return (statusA == null || statusB == null || statusA.changed(statusB));
    }
    public LineStatuses() {
        super();
    }

    public LineStatuses(PhonelightLineStatus lineStatus) {
        this();
        add(lineStatus);
    }


    public PhonelightLineStatus add(PhonelightLineStatus status) {
        if (index(status) < 0 ) {
            statuses.add(status);
        }
        else {
            set(status);
        }
        return status;
    }
    /**
     * A lineState of -1 marks a line whose status has not arrived yet; an empty collection yields
     * true.
     */
    public boolean allReceived() {
        return statuses.stream().allMatch(s -> s.lineState != -1);
    }
    public boolean changed(PhonelightLineStatus newLineStatus) {
        final PhonelightLineStatus oldLineStatus = get(newLineStatus);
        return (changed(oldLineStatus, newLineStatus));
    }


    @Nullable
    LineStatuses find(@Nullable PhonelightLineStatus phonelightLineStatus) {
        return (phonelightLineStatus == null) ? null :
                new LineStatuses(phonelightLineStatus);
    }

    /** Return first status
     *
     * @return first status
     */
    PhonelightLineStatus first() {
        // Throws IndexOutOfBoundsException when the collection is empty.
        return statuses.get(0);
    }

    PhonelightLineStatus get(PhonelightLineStatus lineStatus) {
        return get(lineStatus.getLineType(), lineStatus.getCallerLineIdx());
    }

    PhonelightLineStatus get(CallerLine callerLine) {
        return get(callerLine.getLineType(), callerLine.getLineIdx());
    }

    PhonelightLineStatus get(LineType lineType, int callerLineIdx) {
        PhonelightLineStatus status;
        try {
            status = statuses.stream().filter(lineStatus -> lineStatus.getLineType() == lineType && lineStatus.getCallerLineIdx() == callerLineIdx).findFirst().get();
        } catch (NoSuchElementException e) {
            // Fallback for an unknown key with state 0; it is returned but not stored.
            status = new PhonelightLineStatus(lineType, callerLineIdx, 0);
        }
        return(status);
    }

    public int index(PhonelightLineStatus lineStatus) {
        // indexOf matches with equals, so for a missing key it searches for the unstored fallback
        // object that get built.
        return statuses.indexOf(get(lineStatus.getLineType(), lineStatus.getCallerLineIdx()));
    }

    public int index(CallerLine callerLine) {
        return statuses.indexOf(get(callerLine.getLineType(), callerLine.getLineIdx()));
    }

    public void set(PhonelightLineStatus status) {
        int idx = index(status);
        if (idx > -1) {
            // For AC lines the audio interface already stored is kept, so an incoming status
            // cannot overwrite it; this writes into the caller's object.
            if (status.getLineType() == LineType.AC) {
                status.acAudioInterface = statuses.get(idx).acAudioInterface;
            }
            statuses.set(idx, status);
        }
        else {
            this.add(status);
        }
    }

    @NonNull
    @Override
    public Iterator<PhonelightLineStatus> iterator() {
        return statuses.iterator();
    }

}
