/*
 * Shows a blocking configuration-error dialog with a centred, model-sized title and two buttons.
 * One button opens the device list dialog at the stored device position, and the other starts the
 * settings activity. onCreateDialog builds the view, onResume makes the dialog non-cancelable and
 * shows it, and show adds the fragment in its own transaction, dropping an IllegalStateException.
 */
package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.beltatix.phonerset.DeviceConfiguration.DeviceListDialog;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.SettingsActivity;

public class ConfigErrorDialog extends AppCompatDialogFragment{

public static final String TAG = "ConfigErrorDialog";
Button configerrorSettings;
Button configerrorDevices;
int text_size = 18;
    AlertDialog.Builder builder;
    private Info platformInfo;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.config_error_layout, null);
        platformInfo = Info.getInstance();
        TextView title = new TextView(getActivity());
        title.setText(getResources().getString(R.string.dialogTitleConfigurationError));
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 15, 0, 15);
        title.setGravity(Gravity.CENTER);
        title.setAllCaps(true);
        title.setTextColor(Color.WHITE);
        // Same sizing rule as the other dialogs: 24 for two listed models, 26 for one more, and 28
        // otherwise.
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 24 : (platformInfo.is("GXV3370") ? 26 : 28)));
        configerrorSettings = view.findViewById(R.id.configSettings);
        configerrorDevices = view.findViewById(R.id.configDevices);
        // Neither button dismisses this dialog, so it stays underneath whatever it opens.
        configerrorDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_device_list_dialog();
            }
        });
        configerrorSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        builder.setCustomTitle(title);
        builder.setView(view);

        return builder.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getDialog is null when no dialog was created, hence the check. After this the dialog
        // cannot be closed by the back key or by a touch outside it.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if(alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

    }

    void load_device_list_dialog() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE);
        // Reads the saved list position from the "CurrentDevice" preferences, defaulting to 0, the
        // first entry, when none is stored; the false flag is passed to DeviceListDialog
        // unchanged.
        int current_position = sharedPreferences.getInt("device_position", 0);
        DeviceListDialog deviceListDialog = new DeviceListDialog(false, current_position);
        deviceListDialog.show(getActivity().getSupportFragmentManager(), "DEVICE DIALOG");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // If the transaction throws IllegalStateException, it is caught and ignored, and the
        // dialog is not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

}
