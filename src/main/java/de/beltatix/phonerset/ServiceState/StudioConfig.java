/*
 * Holds one studio's line setup: its hybrid caller lines, codec audio lines, per-line on-air and
 * hold values, conference and crossfader flags, and a label. create builds a new one from a
 * PhonelightStudioConfig. update overwrites an existing one in place, so anyone holding the object
 * sees the new data. The line lists are taken by reference from the source message, and the hold
 * and on-air getters extend them on first read so they also cover codec lines. getCallerLines
 * merges hybrid and codec lines, and contains and getCallerLineIndex work on that merged view.
 */
package de.beltatix.phonerset.ServiceState;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.CallerLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioConfig;

import java.util.ArrayList;
import java.util.Locale;

public class StudioConfig {

    private static final String TAG = "StudioConfig";

    /**
     * Studio number, fixed for the object's life; update keeps it, and list lookups match on it.
     */
    final int studioIdx;
    String label;

    CallerLines callerLines;
    /**
     * These lists are assigned straight from the source message, so they are shared with it, and
     * the getters append to them.
     */
    ArrayList<Integer> onAir1Lines;
    ArrayList<Integer> onAir2Lines;
    ArrayList<Integer> onAir3Lines;
    ArrayList<Integer> onAir4Lines;
    ArrayList<Integer> holdLines;
    boolean pretalkConferenceEnabled;
    boolean onAirConferenceEnabled;
    boolean xFaderEnabled;
    public int databaseIndex;
    public CallerLines codecAudioLines;


    static StudioConfig create(PhonelightStudioConfig fromStudioConfig) {
        return new StudioConfig(
                fromStudioConfig.studioIdx,
                CallerLines.create(fromStudioConfig.callerLines),
                fromStudioConfig.onAir1Lines,
                fromStudioConfig.onAir2Lines,
                fromStudioConfig.onAir3Lines,
                fromStudioConfig.onAir4Lines,
                fromStudioConfig.holdLines,
                fromStudioConfig.pretalkConferenceEnabled,
                fromStudioConfig.onAirConferenceEnabled,
                fromStudioConfig.xFaderEnabled,
                fromStudioConfig.databaseIndex,
                CallerLines.create(fromStudioConfig.codecAudioLines));
    }

    /**
     * Numbers are zero-based, so index 0 gives "Studio 1".
     */
    static String getDefaultLabel(int studioIdx) {
        return String.format("Studio %d", studioIdx+1);
    }


    /**
     * Every field except studioIdx is replaced, and the label is reset to the default, dropping
     * any label set through setLabel. The same object is returned, so references to it stay valid.
     */
    public static StudioConfig update(StudioConfig studioConfig,  PhonelightStudioConfig fromStudioConfig) {
        studioConfig.callerLines = CallerLines.create(fromStudioConfig.callerLines);
        studioConfig.onAir1Lines = fromStudioConfig.onAir1Lines;
        studioConfig.onAir2Lines = fromStudioConfig.onAir2Lines;
        studioConfig.onAir3Lines = fromStudioConfig.onAir3Lines;
        studioConfig.onAir4Lines = fromStudioConfig.onAir4Lines;
        studioConfig.holdLines = fromStudioConfig.holdLines;
        studioConfig.pretalkConferenceEnabled = fromStudioConfig.pretalkConferenceEnabled;
        studioConfig.onAirConferenceEnabled = fromStudioConfig.onAirConferenceEnabled;
        studioConfig.xFaderEnabled = fromStudioConfig.xFaderEnabled;
        studioConfig.databaseIndex = fromStudioConfig.databaseIndex;
        studioConfig.codecAudioLines = CallerLines.create(fromStudioConfig.codecAudioLines);
        studioConfig.setLabel(getDefaultLabel(studioConfig.studioIdx));
        return studioConfig;
    }

    StudioConfig(int studioIdx, CallerLines callerLines, ArrayList<Integer> onAir1Lines, ArrayList<Integer> onAir2Lines, ArrayList<Integer> onAir3Lines, ArrayList<Integer> onAir4Lines, ArrayList<Integer> holdLines, boolean pretalkConferenceEnabled, boolean onAirConferenceEnabled, boolean xFaderEnabled, int databaseIndex, CallerLines codecAudioLines) {
        this(studioIdx, getDefaultLabel(studioIdx), callerLines, onAir1Lines, onAir2Lines, onAir3Lines, onAir4Lines, holdLines, pretalkConferenceEnabled, onAirConferenceEnabled, xFaderEnabled, databaseIndex, codecAudioLines);
    }

    StudioConfig(int studioIdx, String label, CallerLines callerLines, ArrayList<Integer> onAir1Lines, ArrayList<Integer> onAir2Lines, ArrayList<Integer> onAir3Lines, ArrayList<Integer> onAir4Lines, ArrayList<Integer> holdLines, boolean pretalkConferenceEnabled, boolean onAirConferenceEnabled, boolean xFaderEnabled, int databaseIndex, CallerLines codecAudioLines) {
        this.studioIdx = studioIdx;
        this.label = label;
        this.callerLines = callerLines;
        this.onAir1Lines = onAir1Lines;
        this.onAir2Lines = onAir2Lines;
        this.onAir3Lines = onAir3Lines;
        this.onAir4Lines = onAir4Lines;
        this.holdLines = holdLines;
        this.pretalkConferenceEnabled = pretalkConferenceEnabled;
        this.onAirConferenceEnabled = onAirConferenceEnabled;
        this.xFaderEnabled = xFaderEnabled;
        this.databaseIndex = databaseIndex;
        this.codecAudioLines = codecAudioLines;
    }


    public boolean contains(CallerLine callerLine) {
        return (getCallerLines().has(callerLine));
    }

    public CallerLines getCodecAudioLines() {
        return codecAudioLines;
    }

    public CallerLines getHybridLines() {
        return (callerLines);
    }

    public CallerLines getCallerLines() {
        // Built anew from the hybrid and codec lines on every call, so changes to the returned
        // collection do not persist here.
        return CallerLines.create(callerLines, codecAudioLines);
    }

    public Integer getCallerLineIndex(CallerLine callerLine) {
        return (getCallerLines().indexOf(callerLine));
    }

    public ArrayList<Integer> getHoldLines() {
        // When the list is shorter than the hybrid plus codec line count, one entry per codec line
        // is appended, copying the first entry's value, so the list must not be empty. Example:
        // with 4 hybrid and 2 codec lines, holdLines [7,7,7,7] grows to six entries; the next call
        // finds 6 not below 6 and leaves it alone.
        if (holdLines.size() < this.callerLines.size()+ codecAudioLines.size()) {
            final int defaultHold = this.holdLines.get(0);
            codecAudioLines.getAll().forEach(callerLine -> holdLines.add(defaultHold));
        }
        return (holdLines);
    }

	public ArrayList<Integer> getOnair1Lines() {
		if (onAir1Lines.size() < this.callerLines.size()+ codecAudioLines.size()) {
			// Unlike the other getters, each appended value is 34 minus the codec line's index;
			// for example, index 2 gives 32.
			codecAudioLines.getAll().forEach(callerLine -> onAir1Lines.add(34-callerLine.getLineIdx()));
		}
		return (onAir1Lines);
	}
    public ArrayList<Integer> getOnair2Lines() {
        if (onAir2Lines.size() < this.callerLines.size()+ codecAudioLines.size()) {
            // Extended the same way as getHoldLines, padding with the first entry's value.
            final int defaultOnAir2 = this.onAir2Lines.get(0);
            codecAudioLines.getAll().forEach(callerLine -> onAir2Lines.add(defaultOnAir2));
        }
        return (onAir2Lines);
    }

    public ArrayList<Integer> getOnair3Lines() {
        if (onAir3Lines.size() < this.callerLines.size()+ codecAudioLines.size()) {
            final int defaultOnAir3 = this.onAir3Lines.get(0);
            codecAudioLines.getAll().forEach(callerLine -> onAir3Lines.add(defaultOnAir3));
        }
        return (onAir3Lines);
    }

    public ArrayList<Integer> getOnair4Lines() {
        if (onAir4Lines.size() < this.callerLines.size()+ codecAudioLines.size()) {
            final int defaultOnAir4 = this.onAir4Lines.get(0);
            codecAudioLines.getAll().forEach(callerLine -> onAir4Lines.add(defaultOnAir4));
        }
        return (onAir4Lines);
    }

    public boolean isxFaderEnabled() {
        return xFaderEnabled;
    }

    public int getStudioIdx() {
        return studioIdx;
    }

    public String getLabel() {
        // A null or empty label falls back to the default label.
        return (label==null || label.isEmpty()) ? getDefaultLabel(studioIdx) : label;
    }

    public void setLabel(String label) {
        this.label = label;
    }


    @Override
    public String toString() {
        // For example "Studio 1 (0): " followed by the text of the merged lines.
        return String.format(Locale.ENGLISH, "%s (%d): %s", getLabel(), getStudioIdx(), getCallerLines());
    }

    public String getStudioInfo() {
        return String.format(Locale.ENGLISH,  "%s (%d)", getLabel(), getStudioIdx());
    }

    public StudioConfig update(PhonelightStudioConfig newStudioConfig) {
        // Delegates to the static update, applied to this object.
        return update(this, newStudioConfig);
    }

}
