/*
 * Maps one result row, keyed by column name, to a ContactRow; a null map yields null.
 */
package de.beltatix.phonerset.data.database;

import java.util.Map;

public class ContactRowFactory {

	public static ContactRow fromMap(Map<String, Object> row) {
		if (row == null) return null;
		Integer CallerID = (row.get("CallerID") != null) ? ((Number)row.get("CallerID")).intValue() : null;
		String FirstName = (String)row.get("FirstName");
		String LastName = (String)row.get("LastName");
		// PhoneNumberID and PhoneTypeID are cast straight to Integer rather than converted through
		// Number like the other ids, so their values must already be Integer or null.
		Integer PhoneNumberID = (Integer)row.get("PhoneNumberID");
		String PhoneNumber = (String)row.get("PhoneNumber");
		Integer PhoneTypeID = (Integer)row.get("PhoneTypeID");
		Integer CityID = (row.get("CityID") != null) ? ((Number)row.get("CityID")).intValue() : null;
		String CityName = (String)row.get("CityName");
		// A missing Noted value counts as false.
		boolean Noted = (row.get("Noted") != null) && ((Boolean)row.get("Noted")).booleanValue();
		Integer StudioID = (row.get("StudioID") != null) ? ((Number)row.get("StudioID")).intValue() : null;

		return new ContactRow(CallerID, FirstName, LastName, PhoneNumberID, PhoneNumber, PhoneTypeID, CityID, CityName, Noted, StudioID);
	}

}
