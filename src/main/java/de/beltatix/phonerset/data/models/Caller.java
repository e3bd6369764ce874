/*
 * Holds one call record with an optional linked Contact whose name and city take precedence when
 * present. Only the contact can change after creation.
 */
package de.beltatix.phonerset.data.models;

import org.threeten.bp.LocalDateTime;

public class Caller {

    private Contact contact;
    private final Integer id;
    private final String displayName;
    private final String phoneNumber;
    private final int callState;
    private final LocalDateTime callStart;
    private final LocalDateTime callEnd;

    private Caller(Integer id, String displayName, String phoneNumber, int callState,
                   LocalDateTime callStart, LocalDateTime callEnd) {
        this.id = id;
        this.displayName = displayName;
        this.phoneNumber = phoneNumber;
        this.callState = callState;
        this.callStart = callStart;
        this.callEnd = callEnd;
    }

    public static Caller createCaller(Integer id, String displayName, String phoneNumber,
                                      int callState, LocalDateTime callStart, LocalDateTime callEnd) {
        return new Caller(id, displayName, phoneNumber, callState, callStart, callEnd);
    }

    public Integer getId() {
        return id;
    }

    /**
     * Picks the contact's full name, then the raw display name, then the phone number. For
     * example, no contact, display name "" and number "123" gives "123". A display name of only
     * spaces is chosen over the number and then trimmed to "", so the result is "" rather than the
     * number.
     */
    public String getDisplayName() {
        String name = "";
        if (contact != null && !contact.getFullName().isEmpty()) {
            name = contact.getFullName();
        } else if (displayName != null && !displayName.isEmpty()) {
            name = displayName;
        } else if (phoneNumber != null) {
            name = phoneNumber;
        }
        return name == null || name.trim().isEmpty() ? "" : name;
    }

    /**
     * True when the contact's full name or the raw display name is non-empty; a phone number alone
     * does not count.
     */
    public boolean hasName() {
        return contact != null && !contact.getFullName().isEmpty() ||
                displayName != null && !displayName.isEmpty();
    }

    public LocalDateTime getCallStart() {
        return callStart;
    }

    /**
     * Returns "" when there is no contact.
     */
    public String getCityName() {
        return contact != null && contact.getCity() != null ? contact.getCity().getName() : "";
    }

    public Contact getContact() {
        return contact;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setContact(Contact contact) {
        this.contact = contact;
    }

    /**
     * Tests bit 0x80 of the state: 0x81 gives 128 > 0, so true; 0x01 gives 0, so false. The mask
     * keeps the result non-negative even for negative states.
     */
    public boolean isIncoming() {
        return (callState & 0x80) > 0;
    }
}
