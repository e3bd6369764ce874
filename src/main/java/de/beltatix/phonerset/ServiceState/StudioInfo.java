/*
 * Tracks the studios announced by login responses, which one is current and which is the default.
 * Each response rebuilds the list through buildStudioConfigList. Any studio number that is already
 * known keeps its existing object, updated in place, so references such as currentStudio stay
 * valid. The rebuild then clears the cached default and repairs the current selection.
 * getCurrentStudio falls back to the default when nothing valid is selected, and
 * getStudioSelectionInfo takes a snapshot of the list for display.
 */
package de.beltatix.phonerset.ServiceState;

import android.util.Log;

import de.beltatix.phonerset.AudioCodec.AudioCodecLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioConfig;

import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

public class StudioInfo extends ServiceMessage {

    public static final String TAG = "StudioInfo";
    int defaultStudioIdx;
    StudioConfig currentStudio;
    StudioConfig defaultStudio;
    private StudioConfigList studioConfigList;

    public StudioInfo() {
        super();
        this.defaultStudioIdx = 0;
        this.currentStudio =null;
        this.defaultStudio =null;
        this.studioConfigList = new StudioConfigList();
    }

    public StudioConfig findStudio(int studioIdx) {
        return studioConfigList.stream()
                .filter(studioConfig -> studioConfig.getStudioIdx() == studioIdx)
                .findFirst()
                .orElse(null);
    }

    public StudioConfigList getStudioConfigList() {
        return (studioConfigList);
    }

    public int getCurrentIndex() {
        // indexOf matches by identity, since StudioConfig keeps Object equality; it returns -1
        // when no studio is current.
        return (studioConfigList.indexOf(currentStudio));
    }

    public StudioSelectionInfo getStudioSelectionInfo() {
        return new StudioSelectionInfo(this);
    }
    public StudioConfig getCurrentStudio() {
        // contains compares studio numbers, so a current studio that has left the list is replaced
        // by the default; a null default leaves currentStudio as it was.
        if (currentStudio == null || !studioConfigList.contains(currentStudio)) {
            setCurrentStudio(getDefaultStudio());
        }
        return (currentStudio);
    }

    /** Set studio to selected
     *
     * @param studioConfig studio to be selected
     */
    public void setCurrentStudio(StudioConfig studioConfig) throws NoSuchElementException {
        // A null argument is ignored; a studio whose number is not in the list throws.
        if (studioConfig!=null) {
            if (!studioConfigList.contains(studioConfig))
                throw new NoSuchElementException(String.format("Selected Studio `%s` Not Available.", studioConfig.getStudioInfo()));
            currentStudio = studioConfig;
        }
    }

    public boolean setCurrentStudio(int newStudioIdx) throws NoSuchElementException {
        StudioConfig newStudio  = null;
        if (studioConfigList.size() >= 0) {
            newStudio = studioConfigList.findStudio(newStudioIdx);
        }
        if (newStudio == null)
            throw new NoSuchElementException(String.format("Selected Studio Number (%d) Not Available.", newStudioIdx));
        // Returns false when this number is already current and true after switching; a number not
        // in the list throws.
        if (currentStudio == null || currentStudio.getStudioIdx() != newStudioIdx)
            currentStudio = newStudio;
        else
            return (false);
        return true;
    }

    public StudioConfig getDefaultStudio() {
        // Cached after the first lookup until the next list rebuild. If no studio has
        // the default number, the first studio with any hybrid caller line is used; otherwise
        // null.
        if (defaultStudio == null) {
            defaultStudio = studioConfigList.stream()
                    .filter(studioConfig -> studioConfig.getStudioIdx() == defaultStudioIdx)
                    .findFirst()
                    .orElse(
                            studioConfigList.stream()
                                    .filter(studioConfig -> (studioConfig.callerLines.size() > 0))
                                    .findFirst()
                                    .orElse(null));
        }
        return (defaultStudio);
    }

    public StudioConfig getStudioConfig(int studioIndex) {
        // Indexes by list position, not by studio number; an index out of range throws
        // IndexOutOfBoundsException.
        return (studioConfigList.get(studioIndex));
    }

    public int size() {
        return (studioConfigList.size());
    }

    private void buildStudioConfigList(ArrayList<PhonelightStudioConfig> studioConfigs) {
        studioConfigList = studioConfigs.
                stream().map(phonelightStudioConfig -> {
            // A known number keeps its object, updated in place, so existing references to it
            // remain valid in the new list.
            if (studioConfigList.contains(phonelightStudioConfig.studioIdx)) {
                return(studioConfigList.findStudio(phonelightStudioConfig.studioIdx).update(phonelightStudioConfig));
            } else {
                return(StudioConfig.create(phonelightStudioConfig));
            }
                    }).collect(Collectors.toCollection(StudioConfigList::new));
        // The default is looked up again in the new list.
        defaultStudio = null;
        if (studioConfigList.size() > 0) {
            // Matched by number, so a current studio that survives the rebuild is kept. If the
            // default number is absent, -1 is requested; that lookup throws unless a studio has
            // that number, and the current studio is then cleared.
            if (!studioConfigList.contains(this.currentStudio)) {
                try {
                    setCurrentStudio(studioConfigList.contains(defaultStudioIdx) ? defaultStudioIdx : -1);
                } catch (NoSuchElementException e) {
                    Log.w(TAG, String.format("Could not set current Studio, idx %s ", e));
                    currentStudio = null;
                }
            }
        } else {
            currentStudio = null;
        }
    }

    public void  update(AudioCodecLoginResponse audioCodecLoginResponse) {
        // A response without studios leaves the existing list, the selection and defaultStudioIdx
        // untouched.
        if (audioCodecLoginResponse.studioConfigs != null && audioCodecLoginResponse.studioConfigs.size()>0) {
            buildStudioConfigList(audioCodecLoginResponse.studioConfigs);
        }
    }

    public void update (PhonelightLoginResponse phonelightLoginResponse) {
        // Set before the rebuild, so the repair of the current studio uses the new default number.
        this.defaultStudioIdx = phonelightLoginResponse.defaultStudio;
        buildStudioConfigList(phonelightLoginResponse.studioConfigs);
    }

}
