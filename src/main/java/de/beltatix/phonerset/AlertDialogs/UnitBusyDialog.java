package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;

import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;

/**
 * Blocking dialog while the studio unit reports itself busy, with the reason as its message.
 * MainActivity shows and dismisses it on the unit busy status, and may do either more than once
 * on the same instance.
 */
public class UnitBusyDialog extends AppCompatDialogFragment {

    public static final String TAG = "UnitBusyDialog";
    private Info platformInfo;
    String message;

    public UnitBusyDialog(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.autosave_dialog, null);
        TextView messageView = view.findViewById(R.id.restartText);
        messageView.setText(message);
        platformInfo = Info.getInstance();
        TextView title = new TextView(getActivity());
        title.setText("UNIT BUSY");
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 15, 0, 15);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.WHITE);
        // Size is 24, 26 or 28 depending on the model, the same as the other dialogs.
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 24 : (platformInfo.is("GXV3370") ? 26 : 28)));
        builder.setCustomTitle(title);
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back and outside taps cannot close it; it closes when the unit is no longer busy.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
        }
    }

    /**
     * Shown at most once at a time, because adding a fragment that is already added throws. If
     * the activity has saved its state, the dialog is not shown.
     */
    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        if (isAdded()) return;
        try {
            super.show(manager, tag);
        } catch (IllegalStateException ignored) {
        }
    }

    /**
     * Does nothing when the dialog is not shown, e.g. on a "not busy" status without a busy one
     * before.
     */
    @Override
    public void dismiss() {
        if (isAdded()) dismissAllowingStateLoss();
    }
}
