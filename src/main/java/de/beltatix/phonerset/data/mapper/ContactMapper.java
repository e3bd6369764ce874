/*
 * Groups contact rows, one row per phone number, into Contact objects keyed by caller id, adding
 * each row's number to its contact. Cities come from a cache that outlives a single map call,
 * while contacts are rebuilt on every call. toMap flattens a Contact into named entries.
 */
package de.beltatix.phonerset.data.mapper;

import de.beltatix.phonerset.data.database.ContactRow;
import de.beltatix.phonerset.data.models.City;
import de.beltatix.phonerset.data.models.Contact;
import de.beltatix.phonerset.data.models.PhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ContactMapper {

    private Map<Integer, City> cityCache;

    public ContactMapper() {
        cityCache = new HashMap<>();
    }

    public List<Contact> map(List<ContactRow> rows) {
        Map<Integer, Contact> contactMap = new HashMap<>();
        for (ContactRow row : rows) {
            Contact contact = contactMap.get(row.getCallerId());
            if (contact == null) {
                contact = Contact.createContact(row.getCallerId(), row.getFirstName(), row.getLastName());
                contactMap.put(row.getCallerId(), contact);
                // Noted and studio id come only from the first row for a caller; later rows for
                // that id only add a number and set the city again.
                contact.setNoted(row.isNoted());
                contact.setStudioId(row.getStudioId());
            }
            City city = cityCache.get(row.getCityId());
            if (city == null) {
                city = City.createCity(row.getCityId(), row.getCityName());
                cityCache.put(row.getCityId(), city);
            }
            // Runs on every row, so the last row for a caller decides its city.
            contact.setCity(city);
            PhoneNumber number = new PhoneNumber(
                    row.getPhoneNumberId(),
                    row.getPhoneNumber(),
                    PhoneNumber.NUMBER_TYPE.findByValue(row.getPhoneTypeId())
            );
            // No duplicate check is made, so two rows carrying the same number both end up in the
            // list.
            contact.addPhoneNumber(number);
        }
        // The list follows HashMap order, not row order.
        return new ArrayList<>(contactMap.values());
    }

    public Map<String, Object> toMap(Contact contact) {
        Map<String, Object> posted = new HashMap<>();
        posted.put("CallerID", contact.getId());
        posted.put("FirstName", contact.getFirstName());
        posted.put("LastName", contact.getLastName());
        // Holds the City object itself, which is never null because getCity falls back to an empty
        // city; PhoneNumbers is a copy of the contact's list.
        posted.put("City", contact.getCity());
        posted.put("PhoneNumbers", contact.getPhoneNumbers());
        posted.put("Noted", contact.isNoted());
        posted.put("StudioID", contact.getStudioId());
        return posted;
    }
}
