/*
 * Turns flat call rows into Caller objects and flattens a Caller back into a key-value map. map
 * builds one Caller per row. When the row carries a contact, map attaches a Contact and a City
 * taken from two caches that live as long as the mapper, so rows sharing a contact id or city id
 * share one object, even across calls. toMap reads only Caller getters, so its values reflect the
 * fallbacks those getters apply.
 */
package de.beltatix.phonerset.data.mapper;

import de.beltatix.phonerset.data.database.CallerRow;
import de.beltatix.phonerset.data.models.Caller;
import de.beltatix.phonerset.data.models.City;
import de.beltatix.phonerset.data.models.Contact;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CallerMapper {

    /**
     * Keyed by contact id and kept across map calls, so a reused mapper returns the same Contact
     * instance for an id it has seen before.
     */
    private Map<Integer, Contact> contactCache;
    private Map<Integer, City> cityCache;

    public CallerMapper() {
        contactCache = new HashMap<>();
        cityCache = new HashMap<>();
    }

    public List<Caller> map(List<CallerRow> rows) {
        Map<Integer, Caller> callerMap = new HashMap<>();
        for (CallerRow row : rows) {
            Caller caller = Caller.createCaller(row.getCallId(), row.getDisplayName(),
                    row.getPhoneNumber(), row.getCallState(), row.getCallStart(), row.getCallEnd());
            // The city is set again on every matching row, so a shared Contact ends with the city
            // of the last row that names it.
            if (row.hasContact()) {
                Contact contact = contactCache.get(row.getContactId());
                if (contact == null) {
                    contact = Contact.createContact(row.getContactId(), row.getFirstName(), row.getLastName());
                    contactCache.put(row.getContactId(), contact);
                }
                City city = cityCache.get(row.getCityId());
                if (city == null) {
                    city = City.createCity(row.getCityId(), row.getCityName());
                    cityCache.put(row.getCityId(), city);
                }
                contact.setCity(city);
                caller.setContact(contact);
            }
            // Keyed by call id: a later row with the same id replaces the earlier Caller, and the
            // returned list follows HashMap order, not row order.
            callerMap.put(row.getCallId(), caller);
        }
        return new ArrayList<>(callerMap.values());
    }

    /**
     * DisplayName uses the Caller's name fallback chain, and City is "" when no contact is
     * attached.
     */
    public Map<String, Object> toMap(Caller caller) {
        Map<String, Object> posted = new HashMap<>();
        posted.put("CallID", caller.getId());
        posted.put("DisplayName", caller.getDisplayName());
        posted.put("City", caller.getCityName());
        posted.put("PhoneNumber", caller.getPhoneNumber());
        posted.put("isIncoming", caller.isIncoming());
        posted.put("callStart", caller.getCallStart());
        return posted;
    }
}
