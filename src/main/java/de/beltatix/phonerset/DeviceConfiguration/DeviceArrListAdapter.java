/*
 * List adapter that turns each stored device map into a row showing name, IP, port and workplace.
 * Rows alternate dark and light backgrounds, and the row that matches the saved current device
 * shows an indicator. getView builds a DeviceDetails from the map keys device_name,
 * device_ip_address, device_control_port and device_location. It compares that against details
 * read from the CurrentDevice preferences, which DeviceListDialog writes when a row is picked. The
 * from and to arrays are handed to SimpleAdapter, but getView binds every view itself.
 */
package de.beltatix.phonerset.DeviceConfiguration;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.beltatix.phonerset.DeviceDetails;
import de.beltatix.phonerset.R;

import java.util.List;
import java.util.Map;

public class DeviceArrListAdapter extends SimpleAdapter {

    Context context;
    String from[];
    int to[];

    int resource;
    private final static String TAG = "DeviceArrListAdapter";
    List<Map<String, String>> arrayListMap;

    public DeviceArrListAdapter(Context context, List<Map<String, String>> arrayListMap, int resource, String[] from, int[] to) {
        super(context, arrayListMap, resource, from, to);
        this.context = context;
        this.resource = resource;
        this.arrayListMap = arrayListMap;
        this.from = from;
        this.to = to;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled row is reused when one is given. Otherwise the row is inflated without
        // attaching, because the ListView attaches it itself.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            row = inflater.inflate(R.layout.activity_view_device_dialog, parent, false);
        }

        LinearLayout deviceLayoutContainer = row.findViewById(R.id.viewContainerDevices);

        TextView tvName = row.findViewById(R.id.device_name);
        TextView tvip_addr = row.findViewById(R.id.ip_address);
        TextView tv_wp = row.findViewById(R.id.work_place);
        TextView tv_port = row.findViewById(R.id.control_port);
        // Integer.parseInt throws NumberFormatException when the port or location entry is missing
        // or not numeric.
        DeviceDetails deviceDetails = new DeviceDetails(arrayListMap.get(position).get("device_name"), arrayListMap.get(position).get("device_ip_address"), Integer.parseInt(arrayListMap.get(position).get("device_control_port")), Integer.parseInt(arrayListMap.get(position).get("device_location")));

        tvName.setText(deviceDetails.name);
        tvip_addr.setText(deviceDetails.ip);
        tv_port.setText(String.valueOf(deviceDetails.port));
        tv_wp.setText(String.valueOf(deviceDetails.workplace));

        ImageView active_device_indicator = row.findViewById(R.id.activeIndicatorDialog);
        // The preferences are read again for every row, so after a device is picked, rows redrawn
        // from then on mark the new device.
        DeviceDetails currentDeviceDetails = get_current_device_details();
        if (DeviceDetails.compare(deviceDetails, currentDeviceDetails)) {
            active_device_indicator.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the indicator's space, so marked and unmarked rows
            // line up.
            active_device_indicator.setVisibility(View.INVISIBLE);
        }

        int colorId_dark = R.color.listview_choices_dark;
        int colorId_light = R.color.listview_choices_light;
        // Even positions get the dark colour and odd ones the light colour, so row 0 is dark and
        // row 1 is light. The colour is set on every call because recycled rows keep the one they
        // had before.
        deviceLayoutContainer.setBackgroundColor((position % 2 == 0) ? ContextCompat.getColor(context, colorId_dark) : ContextCompat.getColor(context, colorId_light));

        return row;
    }

    public DeviceDetails get_current_device_details() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CurrentDevice", Context.MODE_PRIVATE);
        String name = sharedPreferences.getString("name", "No Device");
        String ip = sharedPreferences.getString("ip", "");
        int port;
        // port and wp are stored as ints by DeviceListDialog, but they may also exist as strings.
        // getInt throws ClassCastException for a string value, so the fallback parses it instead
        // (for example "5000" gives 5000). When the key is absent, the value is 0.
        try {
            port = sharedPreferences.getInt("port", 0);
        } catch (ClassCastException ex) {
            port =  Integer.parseInt(sharedPreferences.getString("port", "0"));
        }
        int wp ;
        try {
            wp =  sharedPreferences.getInt("wp", 0);
        } catch (ClassCastException ex) {
            wp =  Integer.parseInt(sharedPreferences.getString("wp", "0"));
        }
        return new DeviceDetails(name, ip, port, wp);
    }
}
