package de.beltatix.phonerset;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.SQLite.DBManager;

import java.sql.SQLException;

/**
 * Dialog of SettingsActivity for a new device or for editing the selected one: name, IP address,
 * workplace and control port. Save writes the device through DBManager and tells the activity to
 * reload its list; in edit mode Delete hands over to the activity's delete question.
 */
public class SettingsDeviceEditDialog extends DialogFragment {

    public static final String TAG = "SettingsDeviceEditDialog";
    public OnDeviceListener onDeviceListener;
    private Info platformInfo;
    private DBManager dbManager;

    String type, title, name, ipAddr, id;
    /**
     * 1-based, as stored in the device table; the spinner position is one less.
     */
    int workplace;
    int port;
    boolean edit;

    EditText etName, etIpAddr, etPort;
    Spinner spWorkplace;

    /**
     * id is the device's row id, used only when edit is true.
     */
    public SettingsDeviceEditDialog(String type, String title, String name, String ipAddr, int workplace, int port, String id, boolean edit) {
        this.type = type;
        this.title = title;
        this.name = name;
        this.ipAddr = ipAddr;
        this.workplace = workplace;
        this.port = port;
        this.id = id;
        this.edit = edit;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            onDeviceListener = (OnDeviceListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: SettingsDeviceEditDialog", e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, String.format("onCreateDialog: %s id '%s'", type, id));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.settings_device_edit_dialog, null);

        dbManager = new DBManager(getActivity());
        try {
            dbManager.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        etName = view.findViewById(R.id.deviceName);
        etIpAddr = view.findViewById(R.id.deviceIp);
        etPort = view.findViewById(R.id.deviceControlPort);
        spWorkplace = view.findViewById(R.id.deviceLocation);

        ArrayAdapter<String> workplaces = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.workplace_selection));
        workplaces.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spWorkplace.setAdapter(workplaces);

        etName.setText(name);
        etIpAddr.setText(ipAddr);
        etPort.setText(String.valueOf(port));
        spWorkplace.setSelection(workplace - 1);

        // The underlines are the opposite shade of the theme, as in the settings password dialog.
        SharedPreferences background_shared_preferences = getActivity().getSharedPreferences("highBackground", Context.MODE_PRIVATE);
        boolean isThemeDark = background_shared_preferences.getString(getString(R.string.background_color_set), "").equals("dark");
        for (EditText editText : new EditText[]{etName, etIpAddr, etPort}) {
            editText.setBackground(ContextCompat.getDrawable(getActivity(), isThemeDark ? R.drawable.colored_underline_light : R.drawable.colored_underline_dark));
        }

        platformInfo = Info.getInstance();
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setBackgroundColor(Color.DKGRAY);
        titleView.setPadding(30, 20, 10, 20);
        titleView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        titleView.setTextColor(Color.WHITE);
        // Title text is 18 on GXV3350/GXV3450 and 24 on other platforms.
        titleView.setTextSize((platformInfo.is("GXV3350", "GXV3450") ? 18 : 24));
        builder.setCustomTitle(titleView);

        builder.setView(view)
                .setNeutralButton(" Cancel ", (dialogInterface, i) -> {
                })
                .setPositiveButton(" Save ", (dialogInterface, i) -> saveDevice());
        if (edit) {
            builder.setNegativeButton(" Delete ", (dialogInterface, i) -> onDeviceListener.sendDeviceDeleteCall());
        }
        return builder.create();
    }

    /**
     * Saves the device: updated when editing, inserted when new. Like the settings screen's
     * Connect, an empty or non-numeric port saves nothing.
     */
    void saveDevice() {
        String new_name = etName.getText().toString().trim();
        String new_ip = etIpAddr.getText().toString().trim();
        int new_port;
        try {
            new_port = Integer.parseInt(etPort.getText().toString().trim());
        } catch (NumberFormatException e) {
            return;
        }
        int new_workplace = spWorkplace.getSelectedItemPosition() + 1;

        if (edit) {
            dbManager.updateDevice(Long.parseLong(id), new_name, new_ip, new_workplace, new_port);
        } else {
            dbManager.insertDevice(new_name, new_ip, new_workplace, new_port);
        }
        // The activity reloads its list and selects a row again, so Connect is enabled.
        onDeviceListener.sendDeviceListUpdateCall();
        onDeviceListener.sendConnectionButtonStatus();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // If the state has already been saved, commit throws IllegalStateException, which is
        // swallowed, and the dialog is just not shown.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    public interface OnDeviceListener {
        void sendDeviceListUpdateCall();
        void sendDeviceDeleteCall();
        void sendConnectionButtonStatus();
    }
}
