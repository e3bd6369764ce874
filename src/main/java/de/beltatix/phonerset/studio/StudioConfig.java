/*
 * Holds per-studio state: caller lines, four on-air line lists, hold lines, conference and
 * crossfader flags, a database index and codec lines, plus an optional DatabaseConfig and content
 * filter. Instances come from create with a PhonelightStudioConfig message and are then refreshed
 * in place by the two update overloads. One overload takes a full studio config; the other takes a
 * select-studio status and merges its caller lines into the existing ones. For MagicCore studios
 * hasConfig stays false until a select-studio status arrives, while other studios report true from
 * construction. studioIdx is zero-based and shown to users one-based.
 */
package de.beltatix.phonerset.studio;

import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.CallerLines;
import de.beltatix.phonerset.PhonelightMessages.PhonelightSelectStudioStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioConfig;

import java.util.ArrayList;
import java.util.Locale;
import java.util.stream.Collectors;

public class StudioConfig {
    private static final String TAG = "StudioConfig";
    public final int studioIdx;
    String label;
    public CallerLines callerLines;
    ArrayList<Integer> onAir1Lines;
    ArrayList<Integer> onAir2Lines;
    ArrayList<Integer> onAir3Lines;
    ArrayList<Integer> onAir4Lines;
    ArrayList<Integer> holdLines;
    public boolean pretalkConferenceEnabled;
    public boolean onAirConferenceEnabled;
    boolean xFaderEnabled;
    public int databaseIndex;
    public CallerLines codecAudioLines;
    private boolean configReceived = false;
    private boolean databaseSupport = false;
    private DatabaseConfig databaseConfig;
    private int contentFilter = 0;
    /**
     * Passed as the first argument to CallerLines.create in getCallerLines, whereas the stored
     * lists are built with 0.
     */
    private final int maxCallerLines;
    private final boolean isMagicCoreStudio;

    public boolean isMagicCoreStudio() {
        return isMagicCoreStudio;
    }

    StudioConfig(int studioIdx, String label, CallerLines callerLines, ArrayList<Integer> onAir1Lines, ArrayList<Integer> onAir2Lines, ArrayList<Integer> onAir3Lines, ArrayList<Integer> onAir4Lines, ArrayList<Integer> holdLines, boolean pretalkConferenceEnabled, boolean onAirConferenceEnabled, boolean xFaderEnabled, int databaseIndex, CallerLines codecAudioLines, int maxCallerLines, boolean isMagicCoreStudio) {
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
        this.maxCallerLines = maxCallerLines;
        this.isMagicCoreStudio = isMagicCoreStudio;
        // Must run after isMagicCoreStudio is assigned, because setHasConfig reads it; called
        // earlier it would see false and mark every studio as configured.
        setHasConfig(!isMagicCoreStudio);
    }

    StudioConfig(int studioIdx, CallerLines callerLines, ArrayList<Integer> onAir1Lines, ArrayList<Integer> onAir2Lines, ArrayList<Integer> onAir3Lines, ArrayList<Integer> onAir4Lines, ArrayList<Integer> holdLines, boolean pretalkConferenceEnabled, boolean onAirConferenceEnabled, boolean xFaderEnabled, int databaseIndex, CallerLines codecAudioLines, int maxCallerLines, boolean isMagicCoreStudio) {
        // An empty label makes getLabel fall back to the default "Studio n".
        this(studioIdx, "", callerLines, onAir1Lines, onAir2Lines, onAir3Lines, onAir4Lines, holdLines, pretalkConferenceEnabled, onAirConferenceEnabled, xFaderEnabled, databaseIndex, codecAudioLines, maxCallerLines, isMagicCoreStudio);
    }

    static StudioConfig create(PhonelightStudioConfig studioConfig, int maxCallerLines) {
        // The line lists from the message are stored as the same references, and the label stays
        // empty.
        return new StudioConfig(studioConfig.studioIdx,
                CallerLines.create(0, studioConfig.callerLines),
                studioConfig.onAir1Lines,
                studioConfig.onAir2Lines,
                studioConfig.onAir3Lines,
                studioConfig.onAir4Lines,
                studioConfig.holdLines,
                studioConfig.pretalkConferenceEnabled,
                studioConfig.onAirConferenceEnabled,
                studioConfig.xFaderEnabled,
                studioConfig.databaseIndex,
                CallerLines.create(0, studioConfig.codecAudioLines),
                maxCallerLines,
                studioConfig.isMagicCore());
    }

    public static StudioConfig update(StudioConfig studioConfig, PhonelightStudioConfig fromStudioConfig) {
        // Caller lines are replaced wholesale, without merging with the current ones;
        // configReceived is left unchanged.
        studioConfig.callerLines = CallerLines.create(0, fromStudioConfig.callerLines);
        studioConfig.onAir1Lines = fromStudioConfig.onAir1Lines;
        studioConfig.onAir2Lines = fromStudioConfig.onAir2Lines;
        studioConfig.onAir3Lines = fromStudioConfig.onAir3Lines;
        studioConfig.onAir4Lines = fromStudioConfig.onAir4Lines;
        studioConfig.holdLines = fromStudioConfig.holdLines;
        studioConfig.pretalkConferenceEnabled = fromStudioConfig.pretalkConferenceEnabled;
        studioConfig.onAirConferenceEnabled = fromStudioConfig.onAirConferenceEnabled;
        studioConfig.xFaderEnabled = fromStudioConfig.xFaderEnabled;
        studioConfig.databaseIndex = fromStudioConfig.databaseIndex;
        studioConfig.codecAudioLines = CallerLines.create(0, fromStudioConfig.codecAudioLines);
        // Any custom label is overwritten with the default on every full update.
        studioConfig.setLabel(getDefaultLabel(studioConfig.studioIdx));
        return studioConfig;
    }

    static String getDefaultLabel(int studioIdx) {
        // Converts to one-based, e.g. index 0 gives "Studio 1".
        return String.format("Studio %d", studioIdx + 1);
    }

    public static StudioConfig update(StudioConfig studioConfig, PhonelightSelectStudioStatus selectStudioStatus) {
        // Each incoming line is looked up in the current lines; a match is merged with the new
        // data, otherwise the new line is used, and current lines missing from the status are
        // dropped.
        studioConfig.callerLines = CallerLines.create(0, (ArrayList<CallerLine>) selectStudioStatus.getCallerLines().stream().map(newCallerLine -> {
            CallerLine existingCallerLine = studioConfig.callerLines.find(newCallerLine);
            return existingCallerLine != null ? existingCallerLine.merge(newCallerLine) : newCallerLine;
        }).collect(Collectors.toList()));
        // Status indices 0 to 3 map to onAir1 to onAir4.
        studioConfig.onAir1Lines = selectStudioStatus.getOnAirLines(0);
        studioConfig.onAir2Lines = selectStudioStatus.getOnAirLines(1);
        studioConfig.onAir3Lines = selectStudioStatus.getOnAirLines(2);
        studioConfig.onAir4Lines = selectStudioStatus.getOnAirLines(3);
        studioConfig.holdLines = selectStudioStatus.getHoldLines();
        studioConfig.pretalkConferenceEnabled = selectStudioStatus.pretalkConference;
        studioConfig.onAirConferenceEnabled = selectStudioStatus.onAirConference;
        // databaseIndex, the crossfader flag and codec lines are not touched by this update.
        studioConfig.setHasConfig(true);
        return studioConfig;
    }

    public int getStudioNumber() {
        return this.studioIdx + 1;
    }

    public boolean hasConfig() {
        return configReceived;
    }

    private void setHasConfig(boolean hasConfig) {
        // Non-MagicCore studios are always true; MagicCore studios follow the argument.
        this.configReceived = !isMagicCoreStudio() || hasConfig;
    }

    public boolean contains(CallerLine line) {
        // Checks against the getCallerLines view built with maxCallerLines, not the raw hybrid
        // lines.
        return getCallerLines().has(line);
    }

    public CallerLines getCodecAudioLines() {
        return codecAudioLines;
    }

    public CallerLines getHybridLines() {
        return callerLines;
    }

    public CallerLines getCallerLines() {
        // Builds a new CallerLines on each call from the stored lines and maxCallerLines.
        return CallerLines.create(maxCallerLines, callerLines);
    }

    public boolean isxFaderEnabled() {
        return xFaderEnabled;
    }

    public int getStudioIdx() {
        return studioIdx;
    }

    public int getContentFilter() {
        return contentFilter;
    }

    public void setContentFilter(int contentFilter) {
        this.contentFilter = contentFilter;
    }

    public boolean hasLabel() {
        return this.label != null && !this.label.isEmpty();
    }

    public String getLabel() {
        // A null or empty label yields the default, e.g. index 2 gives "Studio 3".
        return hasLabel() ? this.label : getDefaultLabel(studioIdx);
    }

    public void setLabel(String studioLabel) {
        this.label = studioLabel;
    }

    @Override
    public String toString() {
        // Prints the zero-based index next to the label, e.g. "Studio 1 (0): ...".
        return String.format(Locale.ENGLISH, "%s (%d): %s", getLabel(), getStudioIdx(), getCallerLines());
    }

    public String getStudioInfo() {
        return String.format(Locale.ENGLISH, "%s (%d)", getLabel(), getStudioIdx());
    }

    public StudioConfig update(PhonelightStudioConfig studioConfig) {
        return StudioConfig.update(this, studioConfig);
    }

    public StudioConfig update(PhonelightSelectStudioStatus selectStudioConfig) {
        return StudioConfig.update(this, selectStudioConfig);
    }

    public boolean hasDatabaseSupport() {
        return databaseSupport;
    }

    public DatabaseConfig getDatabaseConfig() {
        return databaseConfig;
    }

    public void setDatabaseConfig(DatabaseConfig databaseConfig) {
        this.databaseConfig = databaseConfig;
        // The argument must not be null. databaseSupport copies the active flag at this moment, so
        // a later setActive on the same DatabaseConfig does not change it.
        this.databaseSupport = databaseConfig.isActive();
    }
}
