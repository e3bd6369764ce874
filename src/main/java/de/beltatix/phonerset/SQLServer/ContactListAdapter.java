/*
 * Binds contact rows in a list view: the map list given to the constructor sets the row count and
 * item lookups, while each row's content comes from the Contact at the same index in the list
 * passed to setContacts. Each row shows the full name, a hidden number field and a round initial
 * icon whose tint is derived from the contact's details. The contact list starts empty, so
 * setContacts must be called with at least as many contacts as there are maps before the list
 * draws.
 */
package de.beltatix.phonerset.SQLServer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import de.beltatix.phonerset.Helpers.Misc;
import de.beltatix.phonerset.R;
import de.beltatix.phonerset.data.models.Contact;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends SimpleAdapter {

    private static final String TAG = "ContactListAdapter";

    Context context;
    int resource;
    List<Map<String, Object>> contactList;
    List<Contact> contacts;
    String[] from;
    int[] to;

    // add a constructor to initialize the instance variables
    public ContactListAdapter(Context context, List<Map<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
        this.resource = resource;
        this.contactList = data;
        this.contacts = new ArrayList<>();

        this.from = from;
        this.to = to;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result;
        if (convertView == null) {
            result = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_view_contact, parent, false);
        } else {
            result = convertView;
        }

        TextView contact_icon = result.findViewById(R.id.contact_icon);
        TextView tvFullName = result.findViewById(R.id.contact_last);
        TextView numToCall = result.findViewById(R.id.numToCall);
        numToCall.setVisibility(View.INVISIBLE);    //Make the phone number invisible but still occupy the space on the layout view.

        // Row data comes from contacts, not from the map list that getCount uses, so both lists
        // must line up index for index.
        Contact contact = getContactAt(position);

        final String lastName = contact.getLastName();
        final String firstName = contact.getFirstName();

        // Both branches set visibility, so a recycled view that was hidden for a nameless contact
        // becomes visible again when it is rebound to a named one.
        result.setVisibility(firstName == null && lastName == null ? View.GONE : View.VISIBLE);
        if (contact_icon != null) {
            String iconChar = null;
            // An empty last name makes charAt throw, and a leading blank trims to an empty string;
            // both cases end as "?", e.g. the last name " X" gives "?".
            try {
                if (lastName != null) {
                    iconChar = String.valueOf(lastName.charAt(0)).trim();
                }
            } catch (IndexOutOfBoundsException ignored){}
            if (iconChar == null || iconChar.isEmpty()) {
                iconChar = "?";
            }
            contact_icon.setText(iconChar);
            int backgroundColor = Color.parseColor(Misc.stringToRGB(contact.getFullDetails(), true)); // Parse color as an integer
            contact_icon.setBackgroundTintList(ColorStateList.valueOf(Misc.adjustedColors(backgroundColor, context.getColor(R.color.white))));
        }
        tvFullName.setText(contact.getFullName());

        return result;
    }

    @Override
    public int getCount() {
        return contactList.size();
    }

    @Override
    public Object getItem(int position) {
        return contactList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public Contact getContactAt(int position) {
        return contacts.get(position);
    }

    public void setContacts(List<Contact> contacts) {
        this.contacts = contacts;
    }
}
