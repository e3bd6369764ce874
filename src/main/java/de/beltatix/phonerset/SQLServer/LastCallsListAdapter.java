/*
 * Binds call history rows: the map list decides the row count, item lookups and item ids, while
 * each row's views are filled from the Caller at the same position. Both lists are replaced
 * through their setters and must stay the same length and order; the caller list starts empty.
 * Each row shows the display name, the number for named callers, a direction icon, the call start,
 * and either a tinted letter icon or a tinted unknown-caller icon.
 */
package de.beltatix.phonerset.SQLServer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.beltatix.phonerset.Helpers.Misc;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.Caller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LastCallsListAdapter extends SimpleAdapter {

    private static final String TAG = "LastCallsListAdapter";

    private Context context;
    private int resource;
    private List<Map<String, Object>> callerList;
    private List<Caller> callers; // the data list
    private String[] from; // the keys to use for the column names
    private int[] to; // the IDs of the views to bind the data to

    public LastCallsListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.resource = resource;
        this.callerList = data;
        this.callers = new ArrayList<>(); // initialize the new list
        this.from = from;
        this.to = to;
    }
    @Override
    public int getCount() {
        return callerList.size();
    }
    @Override
    public Map<String, Object> getItem(int position) { return callerList.get(position); }
    @Override
    public long getItemId(int position) { return (Long) getItem(position).getOrDefault("callId", 0L); }
    public Caller getCallerAt(int position) { return callers.get(position); }
    public void setCallerList(List<Map<String, Object>> callerList) {
        this.callerList = callerList;
    }
    public void setCallers(List<Caller> callers) {
        this.callers = callers;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result;
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_view_caller, parent, false);
        } else {
            result = convertView;
        }

        TextView tvDisplayName = result.findViewById(R.id.display_name);
        ImageView ivCallDirection = result.findViewById(R.id.call_direction);
        TextView tvPhoneNumber = result.findViewById(R.id.phone_number);
        TextView tvCallStart = result.findViewById(R.id.call_start);

        Caller caller = getCallerAt(position);

        tvDisplayName.setText(caller.getDisplayName());
        // The number line is filled only for callers with a name and is left blank otherwise.
        tvPhoneNumber.setText(caller.hasName() ? caller.getPhoneNumber() : "");
        ivCallDirection.setImageResource(caller.isIncoming() ? R.drawable.baseline_call_received_24 : R.drawable.baseline_call_made_24);
        // Shows the default string forms of the call start's date and time, joined by a comma and
        // a space.
        tvCallStart.setText(String.format("%s, %s", caller.getCallStart().toLocalDate().toString(), caller.getCallStart().toLocalTime()));

        TextView contactIcon = result.findViewById(R.id.contact_icon);
        ImageView contactUnknown = result.findViewById(R.id.contact_unknown_icon);

        // Stays empty for unnamed callers and for a contact whose last name is empty, since charAt
        // then throws and the catch leaves the value unchanged.
        String iconChar = "";
        if (caller.hasName()) {
            int backgroundColor;
            // A linked contact supplies both the letter and the tint source; without one, the
            // display name supplies both.
            if(caller.getContact() != null) {
                try {
                    iconChar = String.valueOf(caller.getContact().getLastName().charAt(0)).trim();
                } catch (IndexOutOfBoundsException ignored){}
                backgroundColor = Color.parseColor(Misc.stringToRGB(caller.getContact().getFullDetails(), true)); // Parse color as an integer
            } else {
                iconChar =  String.valueOf(caller.getDisplayName().charAt(0)).trim();
                backgroundColor = Color.parseColor(Misc.stringToRGB(caller.getDisplayName(), true));
            }
            // The base color is passed to Misc.adjustedColors together with the white resource
            // color, and the result tints the letter icon.
            contactIcon.setBackgroundTintList(ColorStateList.valueOf(Misc.adjustedColors(
                    backgroundColor, context.getColor(R.color.white))));
            contactIcon.setVisibility(View.VISIBLE);
            contactUnknown.setVisibility(View.INVISIBLE);
        } else {
            int backgroundColor = Color.parseColor(Misc.stringToRGB(caller.getDisplayName(), true));
            contactUnknown.setBackgroundTintList(ColorStateList.valueOf(Misc.adjustedColors(
                    backgroundColor, context.getColor(R.color.white))));
            contactIcon.setVisibility(View.INVISIBLE);
            contactUnknown.setVisibility(View.VISIBLE);
        }

        // Set on every bind, so a recycled row never keeps the previous caller's letter.
        contactIcon.setText(iconChar);

        return result;
    }

}
