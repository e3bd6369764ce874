/*
 * Dialog that lists the devices stored in the database, where tapping a row makes that device the
 * active one. The tap handler reads name, IP, workplace and port back from the row's text views.
 * loadNewDevice then writes them to the default preferences with the workplace converted to a
 * 0-based location, and saveActiveDeviceDetails writes them to the CurrentDevice preferences that
 * DeviceArrListAdapter uses for its active marker. After a 100 ms timer, the dialog is dismissed
 * (or the settings activity is finished) and PhonerService is stopped and started again. The host
 * activity learns of the new device through OnDeviceListDialogListener, which it has to implement.
 */
package de.beltatix.phonerset.DeviceConfiguration;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import de.beltatix.phonerset.PhonerService;
import de.beltatix.phonerset.Platform.Info;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.SQLite.DBManager;

import java.sql.SQLException;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceListDialog extends DialogFragment {

    /**
     * These keys and ids only reach SimpleAdapter; DeviceArrListAdapter fills its rows from its
     * own map keys.
     */
    final String[] from = {"_id", "DeviceName", "DeviceType", "DeviceIP", "Workplace"};
    final int[] to = {R.id.id, R.id.device_name, R.id.control_port, R.id.ip_address, R.id.work_place};
    int text_size = 18;
    public static final String TAG = "DeviceListDialog";
    public boolean is_settings_activity;
    public OnDeviceListDialogListener onDeviceListDialogListener;
    private Info platformInfo;
    int scroll_to_current_device = 0;

    public DeviceListDialog(boolean is_settings_activity, int _scroll_position) {
        this.is_settings_activity = is_settings_activity;
        scroll_to_current_device = _scroll_position;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // If the activity does not implement the listener, the error is only logged and the
            // field stays null, so picking a device later throws NullPointerException in
            // loadNewDevice.
            onDeviceListDialogListener = (OnDeviceListDialogListener) getActivity();
        } catch (ClassCastException e) {
            Log.e(TAG, "onAttach: DeviceEditDialog", e);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.configured_devices_dialog, null);

        DBManager dbManager = new DBManager(getActivity());
        // An SQLException from open is printed and not rethrown, so the dialog is still built.
        try {
            dbManager.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        final ListView lv = view.findViewById(R.id.configured_device_list);
        final DeviceArrListAdapter adapter = new DeviceArrListAdapter(getActivity(), dbManager.arraylist_fetch_device("", 0), R.layout.activity_view_device_dialog, from, to);
        adapter.notifyDataSetChanged();
        lv.setAdapter(adapter);
        // The list opens at the position given to the constructor.
        lv.setSelection(scroll_to_current_device);

        lv.setOnItemClickListener((adapterView, itemView, position, id) -> {
            itemView.setSelected(true);
            TextView idTextView = itemView.findViewById(R.id.id);
            TextView nameTextView = itemView.findViewById(R.id.device_name);
            TextView ipTextView = itemView.findViewById(R.id.ip_address);
            TextView wpTextView = itemView.findViewById(R.id.work_place);
            TextView portTextView = itemView.findViewById(R.id.control_port);

            String strDbId = idTextView.getText().toString();
            String name = nameTextView.getText().toString();
            String ip = ipTextView.getText().toString();
            // The values come from the text that getView displayed, not from the adapter's map, so
            // these views must hold plain integers or parseInt throws.
            int workplace = Integer.parseInt(wpTextView.getText().toString());
            int control_port = Integer.parseInt(portTextView.getText().toString());
            // loadNewDevice stores a converted location, while saveActiveDeviceDetails stores the
            // unconverted workplace, and that unconverted value is what DeviceArrListAdapter
            // compares each row's device_location against.
            loadNewDevice(name, ip, workplace, control_port);
            saveActiveDeviceDetails(name, ip, workplace, control_port, "yes", position);

        });

        platformInfo = Info.getInstance();

        TextView title = new TextView(getActivity());
        title.setText(" DEVICES ");
        title.setTypeface(null, Typeface.BOLD);

        // The title text size depends on the device model reported by Info (24, 26 or 28), so the
        // initial 18 is always replaced.
        if (platformInfo.is("GXV3350", "GXV3450")) {
            text_size = 24;
        } else if (platformInfo.is("GXV3370")) {
            text_size = 26;
        } else {
            text_size = 28;
        }

        title.setPadding(50, 15, 10, 10);
        title.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        title.setTextColor(Color.WHITE);
        title.setTextSize(text_size);
        title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ic_sharp_clear_24), null);
        // Tapping the title, which carries a clear icon, closes the dialog without changing the
        // device.
        title.setOnClickListener(v -> {
            dismiss();
        });
        builder.setCustomTitle(title);
        builder.setView(view);

        return (builder.create());
    }

    @SuppressLint("ApplySharedPref")
    public void loadNewDevice(@NonNull String name, @NonNull final String ip_new, int location_new, int control_port) {
        // convert the 1-based workplace to a 0-based location, falling back to 0 when out of range
        if ((--location_new < 0) || (location_new > 7)) {
            // This is reached for a workplace of 0 or less, or 9 or more. For example, 0 gives -1
            // and 9 gives 8, and both are reset to 0, while workplace 3 passes through as location
            // 2.
            location_new = 0;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(getString(R.string.device_name), name);
        editor.putString(getString(R.string.device_ip_address), ip_new);
        editor.putInt(getString(R.string.device_location), location_new);
        editor.putInt(getString(R.string.device_control_port), control_port);
        editor.apply();
        //  restart connection with new parms
        closeDialog(100);
        // This runs before the close and the service restart, because closeDialog only schedules
        // them.
        onDeviceListDialogListener.sendDeviceDetails(name, ip_new, location_new, control_port);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // The add transaction is committed directly. An IllegalStateException, such as one from
        // committing after the activity has saved its state, is swallowed, and the dialog then
        // does not appear.
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            fragmentTransaction.commit();
        } catch (IllegalStateException ignored) {
        }
    }

    @SuppressLint("ApplySharedPref")
    public void saveActiveDeviceDetails(String name, String ip, int wp, int control_port, String currentDevice, int current_device_position) {
        // The workplace is stored here still 1-based, as an int under wp, with the port as an int
        // under port. DeviceArrListAdapter reads both with a string fallback.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("name", name);
        editor.putString("ip", ip);
        editor.putInt("wp", wp);
        editor.putInt("port", control_port);
        editor.putString("current_device", currentDevice);
        // device_position records the list position that was tapped.
        editor.putInt("device_position", current_device_position);
        editor.apply();
    }

    public interface OnDeviceListDialogListener {
        void sendDeviceDetails(String name, String ip, int location, int controlPort);
    }

    private void startService() {
        // Stopping first means a running PhonerService is ended before the new start, instead of
        // only receiving another start command.
        getActivity().stopService(new Intent(getActivity(), PhonerService.class));
        getActivity().startService(new Intent(getActivity(), PhonerService.class));
    }

    private void closeDialog(int delay) {
        // The task runs on the Timer's own thread after the delay, so finish, dismiss and the
        // service calls happen off the UI thread.
        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Opened from settings, the whole activity is finished; otherwise only this dialog
                // is dismissed. The service is restarted in both cases.
                if (is_settings_activity) {
                    getActivity().finish();
                } else {
                    dismiss();
                }
                startService();
            }
        };
        timer.schedule(timerTask, delay);
    }
}
