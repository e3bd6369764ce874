/*
 * Builds a serializable list of StudioSelectionEntry from a StudioInfo, in the same order as its
 * studio list and read by position.
 */
package de.beltatix.phonerset.ServiceState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.stream.Collectors;

public class StudioSelectionInfo implements Serializable {

    private final ArrayList<StudioSelectionEntry> studioSelectionEntries;


    StudioSelectionInfo(StudioInfo studioInfo) {
        // Each config is compared by identity against the currentStudio field itself, so no
        // default fallback applies; with no current studio, no entry is marked selected.
        studioSelectionEntries = studioInfo.getStudioConfigList().stream()
                .map((studioConfig) -> new StudioSelectionEntry(studioConfig, (studioConfig == studioInfo.currentStudio)))
                .collect(Collectors.toCollection(() -> new ArrayList<>()));
    }

    public StudioSelectionEntry get(int position) {
        return (studioSelectionEntries.get(position));
    }

    public int size() {
        return (studioSelectionEntries.size());
    }

}
