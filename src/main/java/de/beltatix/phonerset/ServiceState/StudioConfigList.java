/*
 * A list of studio configs that is searched by studio number, not by object identity. contains
 * with a StudioConfig compares only numbers and returns false for null, while findStudio returns
 * the first match or null.
 */
package de.beltatix.phonerset.ServiceState;

import java.util.ArrayList;

public class StudioConfigList extends ArrayList<StudioConfig> {

    public boolean contains(int studioIndex) {
        return stream().anyMatch(studioConfig -> studioConfig.getStudioIdx() == studioIndex);

    }

    public boolean contains(StudioConfig config) {
        return (config != null && stream().anyMatch(studioConfig -> studioConfig.getStudioIdx() == config.getStudioIdx()));

    }

    public StudioConfig findStudio(int studioIdx) {
        return (stream().filter(studioConfig -> studioConfig.getStudioIdx() == studioIdx).findFirst().orElse(null));
    }



}
