/*
 * Shows a dialog with the app version and two buttons: Devices opens the device list at the last
 * stored device position, and Settings starts SettingsActivity. The version travels in the
 * fragment arguments and is read back in onCreateDialog, where the text size is also chosen by
 * device model through Info. show and dismiss are overridden so that neither throws once the
 * host's state has been saved: showing is dropped and dismissing is skipped.
 */
package de.beltatix.phonerset.AlertDialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.SettingsActivity;

public class ReconnectDialog extends AppCompatDialogFragment {
    public static final String TAG = "AlarmDialogFragment";
    private static final String ARG_VERSION = "appVersion";
    String appVersion;
    private Info platformInfo;
    /**
     * Every branch in onCreateDialog overwrites this before it is applied, so 10 is never shown.
     */
    int text_size = 10;

    /**
     * The form the fragment framework uses when it recreates the dialog; the version comes back
     * from the arguments.
     */
    public ReconnectDialog() {
    }

    /**
     * The version string is kept in the fragment's arguments, so a recreated dialog shows it too.
     */
    public ReconnectDialog(String versionName) {
        Bundle args = new Bundle();
        args.putString(ARG_VERSION, versionName);
        setArguments(args);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        @SuppressLint("InflateParams") View view = getActivity().getLayoutInflater()
                .inflate(R.layout.reconnect_layout_dialog, null);

        platformInfo = Info.getInstance();
        // Needs arguments set by the version constructor or restored by the framework.
        appVersion = getArguments().getString(ARG_VERSION);

        // GXV3350 or GXV3450 give 12 sp, GXV3370 gives 14 sp, and any other model gives 16 sp.
        if (platformInfo.is("GXV3350", "GXV3450")) {
            text_size = 12;
        } else if (platformInfo.is("GXV3370")) {
            text_size = 14;
        } else {
            text_size = 16;
        }

        TextView tvAppversion = view.findViewById(R.id.appVersion);
        tvAppversion.setText(appVersion);
        tvAppversion.setTextSize(text_size);

        // As with any AlertDialog button, each click also closes this dialog after its listener
        // runs.
        builder.setView(view)
                .setNeutralButton("Devices", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        load_device_list_dialog();
                    }
                })
                .setPositiveButton("Settings", (dialogInterface, i) -> {
                    getActivity().startActivity(new Intent(getActivity(), SettingsActivity.class));
                });
        return builder.create();
    }

    /**
     * Opens the device list at the position stored under "device_position". If nothing has been
     * stored yet, the list opens at position 0.
     */
    void load_device_list_dialog() {
        SharedPreferences preferences = getActivity().getSharedPreferences("CurrentDevice",
                Context.MODE_PRIVATE);
        int current_position = preferences.getInt("device_position", 0);

        DeviceListDialog deviceListDialog = new DeviceListDialog(false, current_position);
        // Shown through the activity's fragment manager rather than a child manager, so the list
        // stays up after this dialog closes on the click.
        deviceListDialog.show(getActivity().getSupportFragmentManager(), "DEVICE DIALOG");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Null when no dialog has been created yet; the cast holds because onCreateDialog returns
        // an AlertDialog.
        AlertDialog d = (AlertDialog) getDialog();
        if (d != null) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params.weight = 1.0f;
            params.gravity = Gravity.CENTER;
            d.show();
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // Replaces the base show with a plain add and commit; commit throws
            // IllegalStateException after the host has saved its state, and that case is swallowed
            // so the dialog simply does not appear.
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    @Override
    public void dismiss() {
        // After the state is saved the base dismiss would throw, so the call is skipped and the
        // dialog stays open until a later dismiss.
        if (!isStateSaved()) {
            super.dismiss();
        }
    }
}
