/*
 * ArrayList of studio configs with lookups by zero-based studio index; contains(StudioConfig)
 * compares by index rather than identity and returns false for null, and findStudio returns the
 * first match or null.
 */
package de.beltatix.phonerset.studio;

import java.util.ArrayList;

public class StudioConfigList extends ArrayList<StudioConfig> {
    public boolean contains(int studioIndex) {
        return stream().anyMatch(s -> s.getStudioIdx() == studioIndex);
    }

    public boolean contains(StudioConfig studioConfig) {
        return studioConfig != null && stream().anyMatch(s -> s.getStudioIdx() == studioConfig.getStudioIdx());
    }

    public StudioConfig findStudio(int studioIdx) {
        return stream().filter(s -> s.getStudioIdx() == studioIdx).findFirst().orElse(null);
    }
}
