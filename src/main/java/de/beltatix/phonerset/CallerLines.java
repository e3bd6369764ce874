/*
 * Keeps an ordered list of CallerLine objects in which no two share a line type and line index,
 * with an optional cap on their number. Every constructor and factory passes its elements through
 * add, so merging lists also drops duplicates and entries beyond the cap. Lines can be looked up
 * by tag, by type and index, or by a PhonelightLineStatus. getAll hands out the internal list
 * itself.
 */
package de.beltatix.phonerset;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.IntStream;

public class CallerLines {

    public static final String TAG = "CALLER_LINES";

    /**
     * The internal list; getAll returns this same object, so changes made through it skip the
     * duplicate and cap checks in add.
     */
    private final ArrayList<CallerLine> callerLineList;
    /**
     * Zero means no limit; any positive value caps how many lines add accepts.
     */
    private final int maxLines;

    /**
     * Copies the lines of each given collection in order; add discards duplicates and any lines
     * beyond maxLines.
     */
    private CallerLines(
            int maxLines,
            CallerLines... callerLinesList
    ) {
        this.callerLineList = new ArrayList<>();
        this.maxLines = maxLines;
        for (CallerLines callerLines : callerLinesList) {
            callerLines.getAll().forEach(this::add);
        }
    }

    /**
     * Null lists among the arguments are skipped; the rest are added through add in order.
     */
    private CallerLines(
            int maxLines,
            ArrayList<CallerLine>... callerLineLists
    ) {
        this.callerLineList = new ArrayList<>();
        this.maxLines = maxLines;
        for (ArrayList<CallerLine> callerLineList : callerLineLists) {
            if (callerLineList != null) {
                callerLineList.forEach(this::add);
            }
        }
    }

    /**
     * Creates an empty collection with the given cap; for example, new CallerLines(2) accepts two
     * distinct lines.
     */
    public CallerLines(int maxLines) {
        this(
                maxLines,
                new ArrayList<>()
        );
    }

    /**
     * Uses a cap of 0, so every distinct line given is kept.
     */
    public static CallerLines create(CallerLine... callerLines) {
        return create(0,new ArrayList<>(Arrays.asList(callerLines)));
    }

    public static CallerLines create(int maxCallerLines, ArrayList<CallerLine>... callerLineList) {
        return new CallerLines(maxCallerLines, callerLineList);
    }

    public static CallerLines create(int maxCallerLines, CallerLines... callerLinesList) {
        return new CallerLines(maxCallerLines, callerLinesList);
    }

    public CallerLine add(CallerLine callerLine, PhonelightLineStatus lineStatus) {
        return add(callerLine);
    }

    /**
     * Returns the line already stored when one has the same type and index, otherwise stores and
     * returns the argument, or null when the cap is reached. For example, with maxLines 2 and two
     * lines stored, a third new line returns null, while a duplicate returns the stored one.
     */
    public CallerLine add(CallerLine callerLine) {
        CallerLine addedLine = find(callerLine);
        if (
            addedLine == null
            &&
            (
                maxLines == 0
                ||
                callerLineList.size() < maxLines
            )
        ) {
            callerLineList.add(callerLine);
            addedLine = callerLine;
        }
        return addedLine;
    }

    /**
     * A lineState of -1 counts as not yet received, as does a missing status. An empty list gives
     * true, because allMatch holds on an empty stream.
     */
    public boolean allStatusReceived() {
        return callerLineList.stream().allMatch(callerLine -> {
            PhonelightLineStatus lineStatus = callerLine.getLineStatus();
            return lineStatus != null && lineStatus.lineState != -1;
        });
    }

    public CallerLine find(String callerLineTag) {
        return getAll().stream().filter(callerLine -> callerLine.getTag().equals(callerLineTag)).findFirst().orElse(null);
    }

    /**
     * Matches by line type and line index, not by object identity, so a new object describing a
     * stored line finds the stored one.
     */
    public CallerLine find(CallerLine callerLine) {
        return getAll().stream().filter(_callerLine -> _callerLine.getLineType() == callerLine.getLineType() && _callerLine.getLineIdx() == callerLine.getLineIdx()).findFirst().orElse(null);
    }

    public CallerLine find(PhonelightLineStatus lineStatus) {
        return getAll().stream().filter(lineStatus::isOf).findFirst().orElse(null);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size() - 1.
     */
    public CallerLine get(int index) {
        return getAll().get(index);
    }

    public ArrayList<CallerLine> getAll() {
        return callerLineList;
    }

    /**
     * One entry per line in list order; lines without a status contribute null.
     */
    public ArrayList<PhonelightLineStatus> getAllStatuses() {
        ArrayList<PhonelightLineStatus> lineStatuses = new ArrayList<>();
        getAll().stream().forEach(callerLine -> {
            lineStatuses.add(callerLine.getLineStatus());
        });
        return lineStatuses;
    }

    public CallerLine getFirst() {
        return getFirst(false);
    }

    /**
     * With withStatus, returns the first line whose status is non-null; in both modes returns null
     * when nothing matches or the list is empty.
     */
    public CallerLine getFirst(boolean withStatus) {
        CallerLine callerLine;
        if (withStatus) {
            callerLine = getAll().stream().filter(_callerLine -> _callerLine.getLineStatus() != null).findFirst().orElse(null);
        } else {
            callerLine = getAll().stream().findFirst().orElse(null);
        }
        return callerLine;
    }

    /**
     * Null-safe and uses the same type-and-index match as find, so an equal but distinct object
     * counts as present.
     */
    public boolean has(CallerLine callerLine) {
        return
            callerLine != null
            &&
            indexOf(callerLine) >= 0;
    }

    public int indexOf(CallerLine callerLine) {
        // Skips null entries and returns the position of the first type-and-index match, or -1 if
        // there is none.
        return IntStream.range(0, callerLineList.size()).filter(i -> {
            CallerLine cl = callerLineList.get(i);
            return (
                cl != null
                &&
                cl.getLineType() == callerLine.getLineType()
                &&
                cl.getLineIdx() == callerLine.getLineIdx()
            );
        }).findFirst().orElse(-1);
    }

    public int size() {
        return callerLineList.size();
    }

    @Override
    public String toString() {
        return callerLineList.toString();
    }
}
