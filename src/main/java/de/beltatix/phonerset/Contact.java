/*
 * Holds one call-list entry that cannot change after construction and turns it into a string map
 * for display, with a direction icon chosen from one bit of the call state.
 */
package de.beltatix.phonerset;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("WeakerAccess")
public class Contact {
    private final String firstName;
    private final String lastName;
    private final String city;
    private final String phoneNumber;
    private final int callState;
    private final Timestamp lastCallEnd;

    public Contact(String firstName, String lastName, String city, String phoneNumber, int callState, Timestamp lastCallEnd) {
        // Null name, city and number become "", so the isEmpty checks below never meet null.
        this.firstName = firstName != null ? firstName : "";
        this.lastName = lastName != null ? lastName : "";
        this.city = city != null ? city : "";
        this.phoneNumber = phoneNumber != null ? phoneNumber : "";
        this.callState = callState;
        this.lastCallEnd = lastCallEnd;
    }

    /**
     * Joins first and last name with one space and falls back to the number. Example: ("", "Doe",
     * …, "0301") gives "Doe", and ("", "", …, "0301") gives "0301".
     */
    public String getDisplayName() {
        String display = "";

        if (!firstName.isEmpty()) display += firstName;
        if (!lastName.isEmpty()) display += (display.isEmpty()?"":" ") + lastName;

        if (display.isEmpty()) display = phoneNumber;

        return display;
    }
    /**
     * Tests bit 7, value 128. Example: callState 130 counts as incoming, 2 does not.
     */
    public boolean isIncoming() {return (this.callState & (1 << 7)) > 0;}

    public Map<String, String> as_hashmap(){
        final Map<String, String> datanum = new HashMap<>();
        datanum.put("CallerDisplayName", this.getDisplayName());
        datanum.put("CallerFirstName", this.firstName);
        datanum.put("CallerLastName", this.lastName);
        datanum.put("CallerCity", this.city);
        // The phone number is stored under the key "LastCall".
        datanum.put("LastCall", this.phoneNumber);
        // The drawable resource id is stored as its decimal string.
        datanum.put("DirectionIcon", String.valueOf(this.isIncoming() ? R.drawable.baseline_call_received_24 : R.drawable.baseline_call_made_24));
        // The constructor keeps lastCallEnd even when it is null, so it must be set for this call
        // to succeed.
        datanum.put("LastCallEnd", this.lastCallEnd.toLocaleString());

        return  datanum;
    }
}
