/*
 * A serializable snapshot of one studio for a selection list, holding its label, its number and
 * whether it was current. All three are copied at construction, so later changes to the
 * StudioConfig are not reflected.
 */
package de.beltatix.phonerset.ServiceState;

import java.io.Serializable;

public class StudioSelectionEntry implements Serializable {
    private final boolean selected;
    private final String label;
    private final int studioIdx;

    public StudioSelectionEntry(StudioConfig studioConfig, boolean selected) {
        this.selected = selected;
        this.label = studioConfig.getLabel();
        this.studioIdx = studioConfig.getStudioIdx();
    }

    public boolean isSelected() {
        return (selected);
    }

    public String getLabel() {
        return (label);
    }

    public int getStudioIdx() {
        return (studioIdx);
    }
}
