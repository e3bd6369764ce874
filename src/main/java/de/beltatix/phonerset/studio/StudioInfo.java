package de.beltatix.phonerset.studio;

import android.util.Log;

import de.beltatix.phonerset.AudioCodec.AudioCodecLoginResponse;
import de.beltatix.phonerset.CallerLine.CallerLine;
import de.beltatix.phonerset.PhonelightMessages.PhonelightContentFilterInformation;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLineStatus;
import de.beltatix.phonerset.PhonelightMessages.PhonelightLoginResponse;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioConfig;
import de.beltatix.phonerset.PhonelightMessages.PhonelightStudioNamesInfo;
import de.beltatix.phonerset.PhonerCommands;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.ServiceState.ServiceMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;

/**
 * Studio configuration received with the login information: the configured
 * studios, the current and the default studio and their caller lines.
 */

public class StudioInfo extends ServiceMessage implements Cloneable {


    public static final String TAG = "StudioInfo";
    public static final int MAX_STUDIO_NUM = 6;     // maximum number of studios configurable

    /**
     * StudioIdx of the default studio, as received at login.
     */
    int defaultStudioIdx = 0;
    /**
     * The selected studio.
     */
    private StudioConfig currentStudio = null;
    /**
     * Default studio: the one with defaultStudioIdx, else the first one with caller lines.
     */
    StudioConfig defaultStudio = null;
    /**
     * List of the configured studios.
     */
    private StudioConfigList studioConfigList = new StudioConfigList();
    /**
     * A list of all Calllines known to this studio object.
     * (That is the union of all callerlines of all configured studios.)
     */
    private HashSet<CallerLine> allCallerLines;
    private boolean studioNamesSet = false;
    private boolean studioConfigReceived = false;
    private boolean changed = true;


    public StudioConfig findStudio(int studioIdx) {
        // Returns null when no studio has this idx.
        return studioConfigList.stream().filter(studioConfig -> studioConfig.getStudioIdx() == studioIdx).findFirst().orElse(null);
    }

    public StudioConfigList getStudioConfigList() {
        return studioConfigList;
    }


    public int getCurrentIndex() {
        // Returns -1 when no studio is selected or the selected one is no longer listed.
        return studioConfigList.indexOf(currentStudio);

    }

    public StudioSelectionInfo getStudioSelectionInfo() {
        return new StudioSelectionInfo(this);
    }


    public boolean isChanged() {
        return changed;

    }

    /**
     * Get current studio, falling back to the default studio if none is set
     *
     * @return studio
     */
    public StudioConfig getCurrentStudio() {
        // A rebuilt list can leave currentStudio pointing to a dropped studio. If the default is
        // null, the setter ignores it and the old or null value is returned.
        if (currentStudio == null || !studioConfigList.contains(currentStudio)) {
            setCurrentStudio(getDefaultStudio());
        }
        return currentStudio;
    }


    /**
     * Set a studio configuration as current.
     * If it is not in the list, the first configured studio is used instead.
     *
     * @param studioConfig to set as current or null to leave the current unchanged.
     */
    public void setCurrentStudio(StudioConfig studioConfig) throws NoSuchElementException {

        if (studioConfig != null) {
            // Membership uses the list's contains. On an empty list the current studio becomes
            // null.
            if (!studioConfigList.contains(studioConfig)) {
                Log.w(TAG, String.format("Selected Studio `%s` Not Available." , studioConfig.getStudioInfo()));
                currentStudio = studioConfigList.size() > 0 ? studioConfigList.get(0) : null;
            }else{
                currentStudio = studioConfig;
            }
        }

    }

    /**
     * Set Studio by studio idx
     *
     * @param newStudioIdx idx of the studio to select
     * @return true if the current studio changed
     * @throws NoSuchElementException if no studio with this idx is configured
     */
    public boolean setCurrentStudio(int newStudioIdx) throws NoSuchElementException {

        StudioConfig newStudio = (studioConfigList.size() >= 0) ? studioConfigList.findStudio(newStudioIdx) : null;
        if (newStudio == null) {
            throw new NoSuchElementException(String.format("Selected Studio Number (%d) Not Available.", newStudioIdx));
        }

        /**
         * If current studio is null set it to selected
         * and report a change
         */

        if (currentStudio == null) {
            currentStudio = newStudio;
            return true;
        }

        /**
         * If selected is the current one, no action
         * also return false
         */
        if (currentStudio.getStudioIdx() == newStudioIdx) {
            return false;
        }

        currentStudio = newStudio;
        return true;

    }

    /**
     * Get the default studio, determined on first access after each rebuild of the list.
     */

    public StudioConfig getDefaultStudio() {

        if (defaultStudio == null) {
            // Cached until the next rebuild. The orElse argument is evaluated eagerly, so the
            // caller-line search always runs. The result is null when no studio matches either
            // rule.
            defaultStudio = studioConfigList.stream().filter(
                    studioConfig -> studioConfig.getStudioIdx() == defaultStudioIdx)
                    .findFirst().orElse(
                            studioConfigList.stream().filter(
                                    studioConfig -> studioConfig.callerLines.size() > 0).findFirst().orElse(null));
        }
        return defaultStudio;

    }

    public StudioConfig getStudioConfig(int studioIndex) {
        return studioConfigList.get(studioIndex);
    }

    public boolean configReceived() {
        return true;
    }


    /**
     * Get a list of all callerLines known to this studioInfo object
     * (that is including the information for all configured Studios)
     *
     * @return the set of all caller lines
     */

    private HashSet<CallerLine> getAllCallerLines() {
        // Built lazily and reset on every rebuild. The HashSet keeps a line shared by several
        // studios once only if CallerLine equality treats the two as equal.
        if (allCallerLines == null) {
            allCallerLines = new HashSet<CallerLine>();
            for (StudioConfig studioConfig : studioConfigList) {
                allCallerLines.addAll(studioConfig.callerLines.getAll());
            }
        }
        return allCallerLines;
    }


    /**
     * Evaluate a LineStatus data object.
     * Find the callerLine with the Id in the set of this studio and set it's
     * status informaiton.
     *
     * @param lineStatus The Linestatus object received.
     * @return the CallerLine to wich the status field belongs if this field is
     * also cofigured in the current studio (might be null if the field receveived does
     * not belong to the current studio.)
     */


    public CallerLine setLineStatus(PhonelightLineStatus lineStatus) {
        List<CallerLine> callerLines = getAllCallerLines().stream().filter(lineStatus::isOf).collect(Collectors.toList());
        CallerLine[] currentCallerLine = {null}; //array used as mutable holder inside the lambda
        if (callerLines != null) {
            callerLines.forEach(callerLine -> {
                callerLine.setStatus(lineStatus);
                // Every matching line gets the status, but only the first one that is also in the
                // current studio (or the default studio, while none is set) is returned.
                if (currentCallerLine[0] == null && this.getCurrentStudio().callerLines.has(callerLine)) {
                    currentCallerLine[0] = callerLine;
                }
            });
        }
        return currentCallerLine[0];
    }

    public boolean allReceived() {
        if (currentStudio != null) {
            // allMatch on an empty stream is true, so a current studio without caller lines counts
            // as fully received. A lineState of -1 counts as not received.
            return currentStudio.callerLines.getAll().stream().allMatch(callerLine -> {
                PhonelightLineStatus lineStatus = callerLine.getLineStatus();
                Log.d(TAG, String.format("allReceived: check for callerLine received [%s] [%s] %d [%s]", callerLine.getTag(), callerLine, lineStatus != null ? lineStatus.lineState : null, lineStatus));
                return (lineStatus != null && lineStatus.lineState != -1);
            });
        }
        return false;
    }

    /// ---------------------------------------
    /// update handling
    /// ---------------------------------------

    /**
     * Names Handling
     */
    public boolean hasStudioNames() {
        return studioNamesSet;
    }


    public void setStudioNames(PhonelightStudioNamesInfo phonelightStudioNamesInfo) {
        for (StudioConfig studioConfig : this.getStudioConfigList()) {
            // Names are looked up by studioIdx, not by the position in the list.
            studioConfig.setLabel(phonelightStudioNamesInfo.getStudioNames().get(studioConfig.getStudioIdx()));
        }
        studioNamesSet = true;
    }

    /**
     * Content Filter Handling
     */

    public void setContentFilter(PhonelightContentFilterInformation phonelightContentFilterInformation) {
        for (StudioConfig studioConfig : this.getStudioConfigList()) {
            // The filter is looked up per studioIdx.
            studioConfig.setContentFilter(phonelightContentFilterInformation.getFilter(studioConfig.studioIdx));
        }
    }


    public int size() {
        return studioConfigList.size();
    }

    /**
     * builds a StudioConfigList comming from Updates form Phone or Rest
     * calleLines are configured to maxCallerLines
     *
     * @param phoneStudioConfigs received studio configurations
     * @param maxCallerLines maximum number of caller lines per studio
     */
    private void buildStudioConfigList(ArrayList<PhonelightStudioConfig> phoneStudioConfigs, int maxCallerLines) {
        // Inside this lambda studioConfigList is still the previous list, because the field is
        // only reassigned after collect finishes. Studios with a known idx are updated in place,
        // new ones are created, and studios missing from the input are dropped. The order follows
        // the input.
        this.studioConfigList = phoneStudioConfigs.stream().map(phonelightStudioConfig -> {
            if (studioConfigList.contains(phonelightStudioConfig.studioIdx)) {
                return studioConfigList.findStudio(phonelightStudioConfig.studioIdx).update(phonelightStudioConfig);
            } else {
                return StudioConfig.create(phonelightStudioConfig, maxCallerLines);
            }
        }).collect(Collectors.toCollection(StudioConfigList::new));
        if(this.studioConfigList.size() > 0){
            if (!this.studioConfigList.contains(this.currentStudio)) {
                try {
                    // If defaultStudioIdx is not configured, -1 is passed. That throws unless a
                    // studio has idx -1, and the catch leaves currentStudio null so that
                    // getCurrentStudio later falls back to the default studio.
                    this.setCurrentStudio(this.studioConfigList.contains(this.defaultStudioIdx) ? this.defaultStudioIdx : -1);
                } catch (NoSuchElementException e) {
                    Log.w(TAG, String.format("Could not set current Studio, idx %s ", e));
                    currentStudio = null;
                }
            }
        }else {
            currentStudio = null;
        }

        // Cleared so that getAllCallerLines and getDefaultStudio rebuild from the new list.
        allCallerLines = null;
        defaultStudio = null;
    }


    /**
     * update internal Configuration with values provided by AudioCodecLoginResponse
     *
     * @param audioCodecLoginResponse the received login response
     */
    public void update(AudioCodecLoginResponse audioCodecLoginResponse) {
        // A null or empty config list keeps the existing studios unchanged.
        if (audioCodecLoginResponse.studioConfigs != null && audioCodecLoginResponse.studioConfigs.size() > 0) {
            buildStudioConfigList(audioCodecLoginResponse.studioConfigs, Info.getInstance().getPlatform().getMaxCallerLines());
        }
    }

    /// ---------------------------------------
    /// The ServiceMessage Handling methods
    /// ---------------------------------------


    /**
     * update internal Configuration with values provided by PhonelightLoginResponse
     *
     * @param phonelightLoginResponse the received login response
     */
    public void update(PhonelightLoginResponse phonelightLoginResponse) {
        // A new login invalidates the names, so hasStudioNames stays false until setStudioNames
        // runs again.
        this.studioNamesSet = false;
        this.studioConfigReceived = (phonelightLoginResponse.softwareApplication != PhonerCommands.DEVICE.MAGIC_CORE);
        this.defaultStudioIdx = phonelightLoginResponse.defaultStudio;

        // Always rebuilds, so an empty config list here clears the current studio.
        buildStudioConfigList(phonelightLoginResponse.studioConfigs, Info.getInstance().getPlatform().getMaxCallerLines());

    }


}
