/*
 * Holds one studio's setup: its caller lines, the on-air and hold line lists for each fader,
 * conference and fader flags, a database index, codec audio lines and a fixed magic-core flag.
 * Every field except studioIdx and magicCore is public and can be changed. The constructors assign
 * the given lists directly, so the caller and this object share the same list instances. The short
 * constructor and createEmpty both go through the full constructor but pass different defaults.
 * toString writes most of the fields on a single line of text.
 */
package de.beltatix.phonerset.PhonelightMessages;

import de.beltatix.phonerset.CallerLine.CallerLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

public class PhonelightStudioConfig {
    public final int studioIdx;
    public ArrayList<CallerLine> callerLines;
    public ArrayList<Integer> onAir1Lines;
    public ArrayList<Integer> onAir2Lines;
    public ArrayList<Integer> onAir3Lines;
    public ArrayList<Integer> onAir4Lines;
    public ArrayList<Integer> holdLines;
    public boolean pretalkConferenceEnabled;
    public boolean onAirConferenceEnabled;
    public boolean setDefaultACconnOnAirLine;
    public boolean setStudioDefaultACcLine;
    public boolean xFaderEnabled;
    public int databaseIndex;
    public ArrayList<CallerLine> codecAudioLines;
    /**
     * Only the constructors set this flag, and isMagicCore exposes it read-only.
     */
    private final boolean magicCore;

    /**
     * These defaults differ from createEmpty: the onAir1, onAir2 and hold lists each start as [0,
     * 0], onAir3 and onAir4 start empty, every flag is false, the database index is 0 and magic
     * core is off.
     */
    public PhonelightStudioConfig(int studioIdx, ArrayList<CallerLine> callerLines)
    {
        this(studioIdx, callerLines,
                getAudioLines(new int[]{0, 0}),
                getAudioLines(new int[]{0, 0}),
                getAudioLines(new int[]{0, 0}),
                false,
                false,
                false,
                false,
                false,
                new ArrayList<Integer>(),
                new ArrayList<Integer>(),
                0,
                new ArrayList<CallerLine>(), false);
    }

    /**
     * The parameter order is not the field order: setStudioDefaultACcLine comes before
     * setDefaultACconnOnAirLine, and onAir3Lines and onAir4Lines come after xFaderEnabled, so
     * positional calls must follow this list.
     */
    public PhonelightStudioConfig(int studioIdx, ArrayList<CallerLine> callerLines, ArrayList<Integer> onAir1Lines, ArrayList<Integer> onAir2Lines,
                                  ArrayList<Integer>holdLines, boolean pretalkConferenceEnabled, boolean onAirConferenceEnabled,
                                  boolean setStudioDefaultACcLine, boolean setDefaultACconnOnAirLine, boolean xFaderEnabled,
                                  ArrayList<Integer> onAir3Lines, ArrayList<Integer> onAir4Lines, int databaseIndex, ArrayList<CallerLine> codecAudioLines, boolean isMagicCore)
    {
        this.studioIdx = studioIdx;
        this.callerLines = callerLines;
        this.onAir1Lines = onAir1Lines;
        this.onAir2Lines = onAir2Lines;
        this.onAir3Lines = onAir3Lines;
        this.onAir4Lines = onAir4Lines;
        this.holdLines = holdLines;
        this.pretalkConferenceEnabled = pretalkConferenceEnabled;
        this.onAirConferenceEnabled = onAirConferenceEnabled;
        this.setStudioDefaultACcLine = setStudioDefaultACcLine;
        this.setDefaultACconnOnAirLine = setDefaultACconnOnAirLine;
        this.xFaderEnabled = xFaderEnabled;
        this.databaseIndex = databaseIndex;
        this.codecAudioLines = codecAudioLines;
        magicCore = isMagicCore;
    }

    /**
     * Behaves like the full constructor, except that codecAudioLines always starts as a new empty
     * list instead of a list supplied by the caller.
     */
    public PhonelightStudioConfig(int studioIdx, ArrayList<CallerLine> callerLines, ArrayList<Integer> onAir1Lines, ArrayList<Integer> onAir2Lines,
                                  ArrayList<Integer>holdLines, boolean pretalkConferenceEnabled, boolean onAirConferenceEnabled,
                                  boolean setStudioDefaultACcLine, boolean setDefaultACconnOnAirLine, boolean xFaderEnabled,
                                  ArrayList<Integer> onAir3Lines, ArrayList<Integer> onAir4Lines, int databaseIndex, boolean magicCore)
    {
        this.studioIdx = studioIdx;
        this.magicCore = magicCore;
        this.callerLines = callerLines;
        this.onAir1Lines = onAir1Lines;
        this.onAir2Lines = onAir2Lines;
        this.onAir3Lines = onAir3Lines;
        this.onAir4Lines = onAir4Lines;
        this.holdLines = holdLines;
        this.pretalkConferenceEnabled = pretalkConferenceEnabled;
        this.onAirConferenceEnabled = onAirConferenceEnabled;
        this.setStudioDefaultACcLine = setStudioDefaultACcLine;
        this.setDefaultACconnOnAirLine = setDefaultACconnOnAirLine;
        this.xFaderEnabled = xFaderEnabled;
        this.databaseIndex = databaseIndex;
        this.codecAudioLines = new ArrayList<>();
    }

    /**
     * Passes a fresh empty list for every list field, unlike the short constructor's [0, 0]
     * defaults, and lets the caller choose the magic-core flag.
     */
    public static PhonelightStudioConfig createEmpty(int studioIdx, boolean isMagicCore)
    {
        return new PhonelightStudioConfig(studioIdx, new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                new ArrayList<>(),
                false,
                false,
                false,
                false,
                false,
                new ArrayList<>(),
                new ArrayList<>(),
                0,
                new ArrayList<>(), isMagicCore);
    }

    public boolean isMagicCore() {
        return magicCore;
    }

    /**
     * Boxes the ints into a new mutable list, so each default list built here is a separate object
     * and can be edited on its own.
     */
    private static ArrayList<Integer> getAudioLines(int [] lines)
    {
        return Arrays.stream(lines).boxed().collect(Collectors.toCollection(ArrayList::new));
    }
    /**
     * Adds to the current list instead of replacing it, so callerLines must not be null when this
     * runs.
     */
    private void addCallerLines(ArrayList<CallerLine> callerLines)
    {
        this.callerLines.addAll(callerLines);
    }

    /**
     * Null lists print a placeholder, flags print only when true, and codecAudioLines and
     * magicCore are left out. The short constructor with studio 2 and an empty caller list gives
     * "PhonelightStudioConfig 2: [] [0, 0] [0, 0] [0, 0] [] [] db_index 0".
     */
    @Override
    public String toString() {
        return new StringBuilder()
                .append("PhonelightStudioConfig ").append(studioIdx).append(": ")
                .append(callerLines != null ? callerLines.toString() : "No caller_lines available").append(" ")
                .append(onAir1Lines != null ? onAir1Lines.toString() : "No onAir1lines available").append(" ")
                .append(onAir2Lines != null ? onAir2Lines.toString() : "No onAir2lines available").append(" ")
                .append(holdLines != null ? holdLines.toString() : "No hold lines available")
                .append(pretalkConferenceEnabled ? " pretalkConferenceEnabled" : "")
                .append(onAirConferenceEnabled ? " onAirConferenceEnabled" : "")
                .append(setDefaultACconnOnAirLine ? " setDefaultACconnOnAirLine" : "")
                .append(setStudioDefaultACcLine ? " setStudioDefaultACcLine" : "")
                .append(xFaderEnabled ? " xFaderEnabled" : "").append(" ")
                .append(onAir3Lines != null ? onAir3Lines.toString() : "No onAir3lines available").append(" ")
                .append(onAir4Lines != null ? onAir4Lines.toString() : "No onAir4lines available").append(" ")
                .append("db_index ").append(databaseIndex)
                .toString();
    }
}
