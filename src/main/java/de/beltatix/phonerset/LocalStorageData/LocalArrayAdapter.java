/*
 * Supplies the rows of a list of phone numbers. Each row is inflated from the last-call layout or
 * taken from a recycled view. It is then given the number at its position and a background that
 * alternates between a dark and a light color.
 */
package de.beltatix.phonerset.LocalStorageData;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.beltatix.phonerset.R;

import java.util.List;

public class LocalArrayAdapter extends ArrayAdapter
{
    private static final String TAG = "localArrayAdapter";
    // Member variables.
    Context context;
    int resource;
    List<String> lastCalledNumbers;

    /**
     * The list goes both to the base adapter, which counts the rows, and to the field that getView
     * reads, so both work on the same list object.
     */
    public LocalArrayAdapter(Context context, int resource, int textViewResourceId, List lastCalledNumbers)
    {
        super(context, resource, textViewResourceId, lastCalledNumbers);
        this.context = context;
        this.resource = resource;
        this.lastCalledNumbers = lastCalledNumbers;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        View result;
        if (convertView == null)
        {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.local_lastcall_layout, parent, false);
        }
        else
        {
            result = convertView;
        }
        LinearLayout deviceLayoutContainer = result.findViewById(R.id.layout_view_container_local);
        TextView view = result.findViewById(R.id.tvLastCallNumber);
        view.setText(lastCalledNumbers.get(position));
        // Set alternate color for a layout
        int darkBackground = R.color.listview_choices_dark;
        int lightBackground = R.color.listview_choices_light;
        // Even positions get the dark color and odd ones the light, so rows 0, 1 and 2 come out
        // dark, light, dark; the color is set on every call because a recycled view still carries
        // the color of the row it showed before.
        deviceLayoutContainer.setBackgroundColor(position % 2 == 0 ?
                                                 ContextCompat.getColor(context, darkBackground) :
                                                 ContextCompat.getColor(context, lightBackground));
        return result;
    }
}
