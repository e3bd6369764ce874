/*
 * Holds one studio's line setup: which line numbers serve as callers, on-air groups 1 to 4 and
 * hold, three switches for pretalk conference, on-air conference and crossfader, and a database
 * index. Two constructors accept the line groups either as lists or as int arrays; both end in
 * init, which stores every value into the public fields. toString renders the whole setup on one
 * line and tolerates null line lists.
 */
package de.beltatix.phonerset.AudioCodec;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class AudioCodecLinesConfig {

    public int studioIdx;
    public List<Integer> callerLines;
    public List<Integer> onAir1Lines;
    public List<Integer> onAir2Lines;
    public List<Integer> holdLines;
    public boolean pretalkConference;
    public boolean onAirConference;
    public boolean xFader;
    public List<Integer> onAir3Lines;
    public List<Integer> onAir4Lines;
    public int databaseIndex;

    /**
     * The given lists are stored as they are, so later changes made through the caller's
     * references show up in this object.
     */
    public AudioCodecLinesConfig(int studio_idx, List<Integer> caller_lines,
                                 List<Integer> onAir1_lines, List<Integer> onAir2_lines,
                                 List<Integer> hold_lines, boolean pretalk_conference,
                                 boolean on_air_conference, boolean x_fader,
                                 List<Integer> onAir3_lines, List<Integer> onAir4_lines,
                                 int database_index)
    {
        init(studio_idx, caller_lines, onAir1_lines, onAir2_lines, hold_lines, pretalk_conference,
                on_air_conference, x_fader, onAir3_lines, onAir4_lines, database_index);
    }

    /**
     * Each array is boxed into a new ArrayList sized to its length; empty arrays give empty lists,
     * and a null array throws NullPointerException when its length is read.
     */
    public AudioCodecLinesConfig(int studio_idx, int[] caller_lines,
                                 int[] onAir1_lines, int[] onAir2_lines,
                                 int[] hold_lines, boolean pretalk_conference,
                                 boolean on_air_conference, boolean x_fader,
                                 int[] onAir3_lines, int[] onAir4_lines,
                                 int database_index)
    {
        List<Integer> _caller_lines = new ArrayList<>(caller_lines.length);
        for (int i : caller_lines) { _caller_lines.add(i); }
        List<Integer> _onAir1_lines = new ArrayList<>(onAir1_lines.length);
        for (int i : onAir1_lines) { _onAir1_lines.add(i); }
        List<Integer> _onAir2_lines = new ArrayList<>(onAir2_lines.length);
        for (int i : onAir2_lines) { _onAir2_lines.add(i); }
        List<Integer> _hold_lines = new ArrayList<>(hold_lines.length);
        for (int i : hold_lines) { _hold_lines.add(i); }
        List<Integer> _onAir3_lines = new ArrayList<>(onAir3_lines.length);
        for (int i : onAir3_lines) { _onAir3_lines.add(i); }
        List<Integer> _onAir4_lines = new ArrayList<>(onAir4_lines.length);
        for (int i : onAir4_lines) { _onAir4_lines.add(i); }
        init(studio_idx, _caller_lines, _onAir1_lines, _onAir2_lines, _hold_lines, pretalk_conference,
                on_air_conference, x_fader, _onAir3_lines, _onAir4_lines, database_index);
    }

    /**
     * Shared by both constructors so that the fields are assigned in one place.
     */
    private void init(int studio_idx, List<Integer> caller_lines,
                      List<Integer> onAir1_lines, List<Integer> onAir2_lines,
                      List<Integer> hold_lines, boolean pretalk_conference,
                      boolean on_air_conference, boolean x_fader,
                      List<Integer> onAir3_lines, List<Integer> onAir4_lines,
                      int database_index)
    {
        this.studioIdx = studio_idx;
        this.callerLines = caller_lines;
        this.onAir1Lines = onAir1_lines;
        this.onAir2Lines = onAir2_lines;
        this.holdLines = hold_lines;
        this.pretalkConference = pretalk_conference;
        this.onAirConference = on_air_conference;
        this.xFader = x_fader;
        this.onAir3Lines = onAir3_lines;
        this.onAir4Lines = onAir4_lines;
        this.databaseIndex = database_index;
    }

    @NonNull
    @Override
    public String toString()
    {
        // Null lists print placeholder text instead of throwing; studio 1 with callers [1, 2],
        // onAir1 [3], hold null, flags false/true/false, empty onAir2/3/4 and index 5 gives
        // "Studio 1: [1, 2] [3] [] No hold lines available false true false[] [] db_index 5".
        return "Studio " + this.studioIdx + ": " +
                ((this.callerLines != null)?this.callerLines.toString():"No caller_lines available") + " " +
                ((this.onAir1Lines != null)?this.onAir1Lines.toString():"No onAir1lines available") + " " +
                ((this.onAir2Lines != null)?this.onAir2Lines.toString():"No onAir2lines available") + " " +
                ((this.holdLines != null)?this.holdLines.toString():"No hold lines available") + " " +
                this.pretalkConference + " " +
                this.onAirConference + " " +
                this.xFader +
                ((this.onAir3Lines != null)?this.onAir3Lines.toString():"No onAir2lines available") + " " +
                ((this.onAir4Lines != null)?this.onAir4Lines.toString():"No onAir2lines available") + " db_index " +
                this.databaseIndex;
    }
}
