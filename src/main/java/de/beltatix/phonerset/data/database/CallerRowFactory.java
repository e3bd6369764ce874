/*
 * Converts one result row, given as a map from column name to value, into a CallerRow, and returns
 * null for a null map.
 */
package de.beltatix.phonerset.data.database;

import java.util.Map;

import org.threeten.bp.LocalDateTime;

public class CallerRowFactory {
	public static CallerRow fromMap(Map<String, Object> row) {
		if (row == null) return null;
		// Numeric columns are read through Number, so any numeric type works; e.g. a Long 42
		// becomes 42. CallID and CallState must be present because the CallerRow constructor takes
		// them as int.
		Integer CallID = (row.get("CallID") != null) ? ((Number)row.get("CallID")).intValue() : null;
		Integer CallerID = (row.get("CallerID") != null) ? ((Number)row.get("CallerID")).intValue() : null;
		String FirstName = (String)row.get("FirstName");
		String LastName = (String)row.get("LastName");
		String DisplayName = (String)row.get("DisplayName");
		Integer CityID = (row.get("CityID") != null) ? ((Number)row.get("CityID")).intValue() : null;
		String CityName = (String)row.get("CityName");
		String PhoneNumber = (String)row.get("PhoneNumber");
		Integer CallState = (row.get("CallState") != null) ? ((Number)row.get("CallState")).intValue() : null;
		// Both timestamps must be non-null strings. The space between date and time is replaced
		// with T so that ISO parsing accepts values in the form yyyy-MM-dd HH:mm:ss.
		LocalDateTime CallStart = LocalDateTime.parse(((String)row.get("CallStart")).replace(' ','T'));
		LocalDateTime CallEnd = LocalDateTime.parse(((String)row.get("CallEnd")).replace(' ','T'));

		return new CallerRow(CallID, CallerID, DisplayName, PhoneNumber, FirstName, LastName, CityID, CityName, CallState, CallStart, CallEnd);
	}

}
