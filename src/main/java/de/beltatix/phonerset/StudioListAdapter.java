/*
 * Presents the studio entries of a StudioSelectionInfo as a single group with a hidden header; the
 * group's own header view keeps it expanded, so the list looks flat. Each child row maps by
 * position to an entry, shows its label and a selected-studio indicator, and passes the entry to
 * the StudioTagCallback when its text is tapped. Rows alternate between two background shades.
 */
package de.beltatix.phonerset;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import de.beltatix.phonerset.studio.StudioSelectionEntry;
import de.beltatix.phonerset.studio.StudioSelectionInfo;

public class StudioListAdapter extends BaseExpandableListAdapter {

    private static final String TAG = "StudioListAdapter";
    private static final String HEADER = "STUDIOS";
    private final Context context;
    private final StudioSelectionInfo studioSelectionInfo;
    /**
     * Implemented by the owner to react to a tapped studio; the adapter itself only reports the
     * entry and changes nothing in the selection.
     */
    public interface StudioTagCallback {
        void onStudioSelected(StudioSelectionEntry entry);
    }
   private final StudioTagCallback studioSelectCallback;

    public StudioListAdapter(Context context, StudioSelectionInfo studioSelectionInfo, StudioTagCallback studioSelectCallback) {
        this.context = context;
        this.studioSelectionInfo = studioSelectionInfo;
        this.studioSelectCallback = studioSelectCallback;
    }

    @Override
    public StudioSelectionEntry getChild(int groupPos, int childPos) {
        // groupPos is ignored because there is only one group; childPos indexes straight into the
        // selection info.
        return this.studioSelectionInfo.get(childPos);
    }

    @Override
    public long getChildId(int groupPos, int childPos) {
        return childPos;
    }

    @Override
    public View getChildView(int groupPos, int childPos, boolean isLastChild, @Nullable View convertView, ViewGroup parent) {

        StudioSelectionEntry studioSelectionEntry = getChild(groupPos, childPos);
        String childText = studioSelectionEntry.getLabel();

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.studio_child_list, null);
        }
        TextView textView = convertView.findViewById(R.id.childListSelector);
        textView.setText(childText);
        ImageView currentStudioIndicator = convertView.findViewById(R.id.activeStudioIndicator);
        int tag = studioSelectionEntry.getStudioIdx();
        textView.setTag(tag);
        currentStudioIndicator.setVisibility(studioSelectionEntry.isSelected()? View.VISIBLE : View.INVISIBLE);
        // The listener is replaced on each bind. When tapped, it looks the entry up again by
        // childPos instead of using the bind-time variable.
        textView.setOnClickListener(view ->{

            view.setBackgroundColor(ContextCompat.getColor(context,R.color.listview_choices_selected));
            StudioSelectionEntry selectedEntry = studioSelectionInfo.get(childPos);
            studioSelectCallback.onStudioSelected(selectedEntry);
        });
        int dark_blue = R.color.listview_choices_dark;
        int light_blue = R.color.listview_choices_light;
        LinearLayout ll = convertView.findViewById(R.id.viewContainerStudios);
        ll.setSelected(true);
        // Even positions get the dark shade and odd ones the light shade; for example, child 3 is
        // light.
        ll.setBackgroundColor((childPos%2 == 0)? ContextCompat.getColor(context,dark_blue) : ContextCompat.getColor(context, light_blue));
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPos) {
        return this.studioSelectionInfo.size();
    }

    @Override
    public Object getGroup(int groupPos) {
        // The single group's object is the whole selection info.
        return this.studioSelectionInfo;
    }

    @Override
    public int getGroupCount() {

        // Exactly one group, so getChildrenCount returns the same size for any groupPos.
        return 1;
    }

    @Override
    public long getGroupId(int groupPos) {
        return groupPos;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, @Nullable View convertView, ViewGroup parent) {
        // parent must be an ExpandableListView, or the cast throws. Expanding on each draw reopens
        // the group whenever its header is laid out.
        ExpandableListView expandableListView = (ExpandableListView) parent;
        expandableListView.expandGroup(groupPosition);

        if (convertView==null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.studio_header_list, null);
        }
        TextView tvListHeader = convertView.findViewById(R.id.studioHeader);
        TextView tvClose = convertView.findViewById(R.id.studioHeaderClose);
        tvListHeader.setTypeface(null, Typeface.BOLD);
        tvListHeader.setText(HEADER );
        // The header text is set but then hidden, together with the close label, both as GONE, so
        // no header content is visible.
        tvListHeader.setVisibility(View.GONE);
        tvClose.setVisibility(View.GONE);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions rather than being tied to entries, so they are not stable.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPos, int childPos) {
        return true;
    }
    @Override
    public void onGroupCollapsed(int groupPosition) {
        super. onGroupCollapsed( groupPosition);
    }
}
