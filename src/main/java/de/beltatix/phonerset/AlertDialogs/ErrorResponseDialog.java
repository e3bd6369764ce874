/*
 * Shows a blocking error dialog whose title, message and subtext come from the constructor, with
 * buttons leading to the device list dialog or the settings activity. onCreateDialog copies the
 * stored texts into a custom title and the inflated layout. onResume locks the dialog against
 * back-key and outside-touch cancelling. show adds the fragment in its own transaction and ignores
 * an IllegalStateException.
 */
package de.beltatix.phonerset.AlertDialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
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

public class ErrorResponseDialog extends AppCompatDialogFragment{

public static final String TAG = "ErrorResponseDialog";
Button errorResponseSettings;
Button errorResponseDevices;
int text_size = 18;
AlertDialog.Builder builder;
private Info platformInfo;
TextView errorResponseMessage;
TextView errorResponseSubtext;
String title = "";
String errorMessage = "";
String errorSubtext = "";

    /**
     * subtext is trimmed right away, so it must be non-null; for example, "  retry later " is
     * stored as "retry later". title and errorText are kept exactly as given.
     */
    public ErrorResponseDialog (String title, String errorText, String subtext){
        this.title = title;
        this.errorMessage = errorText;
        this.errorSubtext = subtext.trim();
    }
    /**
     * Gives an empty title, message and subtext, so a dialog made this way shows blank texts.
     */
    public ErrorResponseDialog (){
       this("", "", "");
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        platformInfo = Info.getInstance();
        final View view = inflater.inflate(R.layout.error_response_dialog, null);
        TextView title = new TextView(getActivity());
        title.setText(this.title);
        title.setTypeface(null, Typeface.BOLD);
        title.setPadding(0, 15, 0, 15);
        title.setGravity(Gravity.CENTER);
        title.setAllCaps(true);
        title.setTextColor(Color.WHITE);
        // 24 for two listed models, 26 for one more, and 28 for all others, matching the sibling
        // dialogs.
        title.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 24 : (platformInfo.is("GXV3370") ? 26 : 28)));
        errorResponseMessage = view.findViewById(R.id.tvErrorResponseMessage);
        errorResponseMessage.setText(this.errorMessage);
        errorResponseSubtext = view.findViewById(R.id.tvErrorResponseSubtext);
        errorResponseSubtext.setText(this.errorSubtext);
        // The subtext row's visibility follows the main message: an empty or null errorMessage
        // hides it with GONE, and otherwise it is shown.
        errorResponseSubtext.setVisibility(TextUtils.isEmpty(errorMessage)? View.GONE : View.VISIBLE);
        Button errorResponseSettings = view.findViewById(R.id.errorSettings);
        Button errorResponseDevices = view.findViewById(R.id.errorDevices);
        errorResponseDevices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                load_device_list_dialog();
            }
        });
        errorResponseSettings.setOnClickListener(new View.OnClickListener() {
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
        // Reapplied on every resume; when the dialog is null, nothing happens.
        final AlertDialog alertDialog = (AlertDialog) getDialog();
        if(alertDialog != null) {
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

    }

    void load_device_list_dialog() {
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE);
        // Opens the device list at the position stored in "CurrentDevice", or at 0 when unset.
        int current_position = sharedPreferences.getInt("device_position", 0);
        DeviceListDialog deviceListDialog = new DeviceListDialog(false, current_position);
        deviceListDialog.show(getActivity().getSupportFragmentManager(), "DEVICE DIALOG");
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // An IllegalStateException from the transaction is caught and dropped, and the dialog is
        // then not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException e) {
        }
    }

}
