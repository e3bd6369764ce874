/*
 * Holds a fixed snapshot of one studio for the selection list: label and studioIdx are copied from
 * the StudioConfig when built, so later relabelling of that config does not show here.
 */
package de.beltatix.phonerset.studio;

import java.io.Serializable;

public class StudioSelectionEntry implements Serializable {
    private final boolean selected;
    private final String label;

    private final int studioIdx;
    public StudioSelectionEntry(StudioConfig studioConfig,boolean selected) {
        this.selected=selected;
        this.label=studioConfig.getLabel();
        this.studioIdx =studioConfig.studioIdx;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getLabel() {
        return label;
    }

    public int getStudioIdx() {
        return studioIdx;
    }
}
