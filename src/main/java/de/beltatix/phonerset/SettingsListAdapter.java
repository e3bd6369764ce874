/*
 * Adapts a list of device rows, each a string map, into device list items and marks the row that
 * matches the device saved in the "CurrentDevice" preferences. getView parses each row into a
 * DeviceDetails, fills the text views and compares the row with get_current_device_details, which
 * also rewrites the stored port and workplace values as ints. Count, item and id come straight
 * from the same list that was given to the base adapter. add_default_device inserts a fixed
 * default device through DBManager.
 */
package de.beltatix.phonerset;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.beltatix.phonerset.SQLite.DBManager;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public class SettingsListAdapter extends SimpleAdapter {
    private static final String TAG = "SettingsArrListAdapter";
    Context context;
    int resource;
    String[] from;
    int[] to;
    /**
     * The same list passed to SimpleAdapter; rows are read from it by position.
     */
    List<Map<String,String>> arrayListMap;

    public SettingsListAdapter(@NonNull Context context, List<Map<String,String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.resource = resource;
        this.arrayListMap = data;
        this.from = from;
        this.to = to;
    }



    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_view_device, parent, false);
        }
        if(this.getCount() == 0) {
            add_default_device();
        }
        ImageView active_device_indicator = convertView.findViewById(R.id.activeIndicator);
        TextView tvID = convertView.findViewById(R.id.id);
        TextView tvName = convertView.findViewById(R.id.device_name);
        TextView tvip_addr = convertView.findViewById(R.id.ip_address);
        TextView tv_wp = convertView.findViewById(R.id.work_place);
        TextView tv_port = convertView.findViewById(R.id.control_port);

        // Rows must carry numeric strings under "device_control_port" and "device_location"; a
        // missing or non-numeric value makes Integer.parseInt throw.
        final String deviceID = arrayListMap.get(position).get("device_id");
        final DeviceDetails deviceDetails = new DeviceDetails (arrayListMap.get(position).get("device_name"),
                                                               arrayListMap.get(position).get("device_ip_address"),
                                                               Integer.parseInt(arrayListMap.get(position).get("device_control_port")),
                                                               Integer.parseInt(arrayListMap.get(position).get("device_location")));

        tvID.setText(deviceID);
        tvName.setText(deviceDetails.name);
        tvip_addr.setText(deviceDetails.ip);
        tv_wp.setText(String.valueOf(deviceDetails.workplace));
        tv_port.setText(String.valueOf(deviceDetails.port));

        // Reads preferences on every row bind. The indicator is VISIBLE only when
        // DeviceDetails.equals reports a match; otherwise it is INVISIBLE and still takes its
        // space.
        DeviceDetails currentDeviceDetails = get_current_device_details();
        if (currentDeviceDetails.equals(deviceDetails)) {
            active_device_indicator.setVisibility(View.VISIBLE);
        }else{
            active_device_indicator.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }
    public DeviceDetails get_current_device_details() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE);
        int port;
        int wp;
        try {
            // A value stored as a string makes getInt throw ClassCastException. The string is then
            // parsed, so "10300" becomes 10300, and it is written back as an int so later getInt
            // calls succeed. A missing key yields 0.
            port = sharedPreferences.getInt("port", 0);
        } catch (ClassCastException e) {
            port = Integer.parseInt(sharedPreferences.getString("port", "0"));
        }
        // commit writes synchronously, and it runs on every call, even when the value was already
        // an int.
        sharedPreferences.edit().putInt("port", port).commit();
        try {
            wp = sharedPreferences.getInt("wp", 0);
        } catch (ClassCastException e) {
            wp = Integer.parseInt(sharedPreferences.getString("wp", "0"));
        }
        sharedPreferences.edit().putInt("wp", wp).commit();
        // A missing name defaults to "No_Device" and a missing ip to an empty string.
        return new DeviceDetails (sharedPreferences.getString("name", "No_Device"),
                                  sharedPreferences.getString("ip", ""),
                                  sharedPreferences.getInt("port", 0),
                                  sharedPreferences.getInt("wp", 0));
    }
    @Override
    public int getCount() {
        return arrayListMap.size();
    }

    @Override
    public Object getItem(int position) {
        return arrayListMap.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when rows move.
        return position;
    }
    public void add_default_device(){
        // Inserts a device named by the default_device resource, at the default IP, with location
        // 1 and control port 10300. An SQLException from open is printed, and the insert is still
        // attempted.
        DBManager dbManager = new DBManager(this.context);
        try {
            dbManager.open();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        String name = context.getString(R.string.default_device);
        String ip_addr = context.getString(R.string.default_ip_address);
        int location = 1;
        int c_port = 10300;
        dbManager.insertDevice(name, ip_addr, location, c_port);
    }
}
