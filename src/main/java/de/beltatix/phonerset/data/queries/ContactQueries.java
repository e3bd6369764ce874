/*
 * Builds SQL text for caller records: a filtered, searchable contact list joined with city, phone
 * number and latest history entry, and an insert-or-update for one caller. Values are spliced into
 * the text, and escapeSql doubles single quotes so strings stay inside their literals.
 */
package de.beltatix.phonerset.data.queries;

import de.beltatix.phonerset.data.models.Contact;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class ContactQueries {

    private ContactQueries() {
        // Prevent instantiation
    }

    /**
     * Returns one row per caller and phone number, not one row per caller, so a caller with three
     * qualifying numbers uses three of the 250 rows.
     */
    public static String getContacts(Integer filterID, String searchQuery) {
        StringBuilder query = new StringBuilder();

        query.append("SELECT ");
        query.append("C.CallerID, ");
        query.append("C.LastName, ");
        query.append("C.FirstName, ");
        query.append("TH_City.CityID, ");
        query.append("TH_City.City AS CityName, ");
        query.append("TH_PhoneNumber.PhoneNumberID, ");
        query.append("TH_PhoneNumber.PhoneNumber, ");
        query.append("TH_PhoneNumber.PhoneTypeID, ");
        query.append("thh.Noted, ");
        query.append("thh.StudioID ");
        query.append("FROM TH_Caller C ");
        query.append("LEFT JOIN TH_City ON C.CityID = TH_City.CityID ");
        query.append("LEFT JOIN TH_PhoneNumber ON C.CallerID = TH_PhoneNumber.CallerID ");
        // The derived table numbers each caller's history rows newest first by EntryDateTime.
        // Joining only rn = 1 attaches at most the latest entry, so history never multiplies the
        // rows.
        query.append("LEFT JOIN ( ");
        query.append("SELECT *,ROW_NUMBER() OVER ( PARTITION BY CallerID ORDER BY EntryDateTime DESC ) AS rn ");
        query.append("FROM TH_History ");
        query.append(") thh ON C.CallerID = thh.CallerID AND thh.rn = 1 ");

        query.append("WHERE ");

        // optional filterID condition
        if (filterID != null) {
            // The filter clause ends with AND so the fixed phone conditions below complete the
            // WHERE clause with or without a filter.
            query.append("FilterID = '").append(filterID).append("' AND ");
        }

        query.append("TH_PhoneNumber.PhoneTypeID <= 4 ");
        // Requiring a phone number ID drops callers that the phone LEFT JOIN left unmatched, so
        // only callers with a number of type 4 or lower appear.
        query.append("AND TH_PhoneNumber.PhoneNumberID IS NOT NULL ");
        query.append("AND C.CallerID IS NOT null ");

        // Takes the first 250 contacts ordered by lastname
        // Lastname & Firstname is not null condition is the default if no search was performed.
        if (searchQuery != null && !searchQuery.trim().isEmpty()) {
            // Example: a search for O'Neil becomes O''Neil and is matched anywhere in last name,
            // phone number, first name or city name.
            String search = escapeSql(searchQuery);
            query.append("AND (LastName LIKE '%").append(search).append("%' OR PhoneNumber LIKE '%").append(search).append("%'");
            query.append(" OR FirstName LIKE '%").append(search).append("%'");
            query.append(" OR City LIKE '%").append(search).append("%') ");
        }else {
            query.append("AND LastName IS NOT null AND FirstName IS NOT null ");
        }

        // OFFSET and FETCH need this ORDER BY; together they cap the result at the first 250 rows
        // in name order.
        query.append("ORDER BY C.LastName, C.FirstName ASC ");
        query.append("OFFSET 0 ROWS ");
        query.append("FETCH NEXT 250 ROWS ONLY");

        return query.toString();
    }

    /**
     * An update rewrites only the names and leaves the city unchanged. An insert reads the city ID
     * from contact.getCity(), so a city object must be set, and stamps LastChange with the
     * device's current local time.
     */
    public static String addOrUpdateContact(Contact contact) {
        /*
        If the contact has an ID, it will be updated
        Otherwise, a new contact record will be created.

         */
        String query;

        if (contact.getId() != null) {
        query = String.format(
                "UPDATE TH_Caller SET FirstName = '%s', LastName = '%s' WHERE CallerID = %d",
                escapeSql(contact.getFirstName()),
                escapeSql(contact.getLastName()),
                contact.getId());
        } else {
            query = String.format(
                "INSERT INTO TH_Caller(FirstName, LastName, CityID, LastChange) " +
                        "VALUES " +
                        "('%s' , '%s' , %d , '%s')",
                escapeSql(contact.getFirstName()),
                escapeSql(contact.getLastName()),
                contact.getCity().getId(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
        );
        }
        return query;
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }


}
