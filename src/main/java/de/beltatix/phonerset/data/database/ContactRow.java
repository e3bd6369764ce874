/*
 * Holds one contact's name, phone number, phone type, city, noted flag and studio id, as read by
 * ContactRowFactory. All ids are kept in nullable Integer fields.
 */
package de.beltatix.phonerset.data.database;

public class ContactRow {

	private Integer callerId;
	private String firstName;
	private String lastName;
	private Integer phoneNumberId;
	private Integer phoneTypeId;
	private String phoneNumber;
	private Integer cityId;
	private String cityName;
	private boolean noted;
	private Integer studioId;

	public ContactRow(
			Integer CallerId,
			String FirstName,
			String LastName,
			Integer PhoneNumberId,
			String PhoneNumber,
			Integer PhoneTypeId,
			Integer CityID,
			String CityName,
			boolean Noted,
			Integer StudioID) {
		this.callerId = CallerId;
		this.firstName = FirstName;
		this.lastName = LastName;
		this.phoneNumberId = PhoneNumberId;
		this.phoneNumber = PhoneNumber;
		this.phoneTypeId = PhoneTypeId;
		this.cityId = CityID;
		this.cityName = CityName;
		this.noted = Noted;
		this.studioId = StudioID;
	}

	/**
	 * The int-returning getters unbox their Integer field, so that field must be non-null.
	 * getCityId and getStudioId return the Integer itself and may yield null.
	 */
	public int getCallerId() { return callerId; }

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Integer getCityId() {
		return cityId;
	}

	public String getCityName() {
		return cityName;
	}

	public int getPhoneNumberId() {
		return phoneNumberId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public int getPhoneTypeId() {
		return phoneTypeId;
	}

	public boolean isNoted() {
		return noted;
	}

	public Integer getStudioId() {
		return studioId;
	}

}
