/*
 * Shows one phone number of a contact per row, with the number, a type label and alternating row
 * backgrounds. Rows come from the activity_number_lists layout, not from the resource given to the
 * constructor, and each item in the list must be a PhoneNumber.
 */
package de.beltatix.phonerset.SQLServer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.PhoneNumber;

import java.util.List;

//======================This class adapter will be use to display a list of all available numbers for the selected contact===============//
public class NumberListAdapter extends ArrayAdapter {

    private static final String TAG = "NumberListAdapter";

    Context context;
    int resource;
    List arrayList;

    public NumberListAdapter(Context context, int resource, List arrayList) {
        super(context, resource, arrayList);
        this.context = context;
        this.resource = resource;
        this.arrayList = arrayList;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result;
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_number_lists, parent, false);
        } else {
            result = convertView;
        }

        RelativeLayout relativeLayout = result.findViewById(R.id.viewNumberList);

        TextView ph_number = result.findViewById(R.id.numbers_list);
        TextView ph_type = result.findViewById(R.id.types);

        // Each item is a PhoneNumber: its number and its type's value.
        PhoneNumber number = (PhoneNumber) arrayList.get(position);
        // The type's numVal is turned into a string so it can be matched against the labels below.
        String[] separated = {number.getNumber(), String.valueOf(number.getType().numVal)};

        ph_number.setText(separated[0]);

        // The values 1, 2 and 3 give UNKNOWN, MOBILE and OFFICE; any other value gives HOME.
        if (separated[1].equals("1")) {
            ph_type.setText("UNKNOWN");
        } else if(separated[1].equals("2")) {
            ph_type.setText("MOBILE");
        } else if(separated[1].equals("3")) {
            ph_type.setText("OFFICE");
        } else {
            ph_type.setText("HOME");
        }

        int first_interval = R.color.listview_choices_dark; //set the first pair color
        int second_interval = R.color.listview_choices_light; // set the second pair color

        // Even positions use the dark color and odd positions the light one, e.g. position 3 gives
        // 3 % 2 = 1 and so the light color; setting it on every bind also overwrites whatever
        // color a recycled row had.
        relativeLayout.setBackgroundColor(position % 2 == 0 ? ContextCompat.getColor(context, first_interval): ContextCompat.getColor(context, second_interval));

        return result;


    }
}
