package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.os.Bundle;

import de.beltatix.phonerset.R;

/**
 * Blocking configuration error for a studio whose caller lines have no audio configured. It has
 * the layout and the device-list and settings buttons of ErrorResponseDialog, with fixed texts.
 * MainActivity keeps one instance and shows and dismisses it as its broadcasts say.
 */
public class AudioConfigDialog extends ErrorResponseDialog {

    public static final String TAG = "AudioConfigDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The texts need resources, so they are set here rather than in the constructor.
        this.title = getString(R.string.dialogTitleConfigurationError);
        this.errorMessage = getString(R.string.no_caller_lines);
        this.errorSubtext = getString(R.string.check_configurations).trim();
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void dismiss() {
        // The broadcast receiver stays registered while MainActivity is stopped, so this can run
        // after the state is saved, when a plain dismiss would throw. A dialog that was never
        // shown has nothing to dismiss.
        if (isAdded()) dismissAllowingStateLoss();
    }
}
