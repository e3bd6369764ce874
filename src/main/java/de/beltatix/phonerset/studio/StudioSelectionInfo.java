/*
 * Builds a serializable list of selection entries from a StudioInfo, one per configured studio in
 * list order, marking the current studio's entry as selected.
 */
package de.beltatix.phonerset.studio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.stream.Collectors;

/**
 * Entries for the studio selection, one per configured studio.
 */
public class StudioSelectionInfo implements Serializable {




    private final ArrayList<StudioSelectionEntry> studioSelectionEntries;

    StudioSelectionInfo(StudioInfo studioInfo) {
        // getCurrentStudio may fall back to the default studio and set it as current, so building
        // this can change the StudioInfo; the match is by object identity.
        studioSelectionEntries =studioInfo.getStudioConfigList().stream().map(studioConfig ->   new StudioSelectionEntry(studioConfig,studioConfig== studioInfo.getCurrentStudio())).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Positions follow the studio config list order.
     */
    public  StudioSelectionEntry get(int position) {
        return studioSelectionEntries.get(position);

    }


    public int size() {
        return studioSelectionEntries.size();
    }
}
