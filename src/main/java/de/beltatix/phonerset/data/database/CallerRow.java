/*
 * Immutable record of one call, joined with the caller's contact and city data, which
 * CallerRowFactory builds from a query row map. Nullable contact and city ids are stored as 0, and
 * hasContact relies on this to tell calls with a known contact from the rest.
 */
package de.beltatix.phonerset.data.database;

import org.threeten.bp.LocalDateTime;

public class CallerRow {
	private int callId;
	private int contactId;
	private String displayName;
	private String phoneNumber;
	private int callState;
	private LocalDateTime callStart;
	private LocalDateTime callEnd;
	private String firstName;
	private String lastName;
	private int cityId;
	private String cityName;

	public CallerRow(
			int CallID,
			Integer CallerID,
			String DisplayName,
			String PhoneNumber,
			String FirstName,
			String LastName,
			Integer CityID,
			String CityName,
			int CallState,
			LocalDateTime CallStart,
			LocalDateTime CallEnd) {
		callId = CallID;
		// A null CallerID becomes 0. hasContact treats 0 or any negative id as having no contact.
		contactId = (CallerID == null) ? 0 : CallerID;
		displayName = DisplayName;
		phoneNumber = PhoneNumber;
		firstName = FirstName;
		lastName = LastName;
		// A null CityID becomes 0, so getCityId cannot tell a missing city from a city whose id is
		// 0.
		cityId = (CityID == null) ? 0 : CityID;
		cityName = CityName;
		callState = CallState;
		callStart = CallStart;
		callEnd = CallEnd;
	}

	public int getCallId() {
		return callId;
	}

	public int getContactId() {
		return contactId;
	}

	public boolean hasContact() {
		return (contactId > 0);
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public int getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public int getCallState() {
		return callState;
	}

	public LocalDateTime getCallStart() {
		return callStart;
	}

	public LocalDateTime getCallEnd() {
		return callEnd;
	}
}
