/*
 * Collects Contact entries in insertion order and exports them as a list of string maps, one map
 * per contact, in the same order.
 */
package de.beltatix.phonerset;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@SuppressWarnings("WeakerAccess")
public class ContactList {
    private final ArrayList<Contact> contacts;

    public ContactList() {
        contacts = new ArrayList<>();
    }

    public void add(Contact contact) {
        contacts.add(contact);
    }

    public void add(String firstName, String lastName, String city, String phoneNumber, int callState, Timestamp lastCallEnd) {
        contacts.add(new Contact(firstName, lastName, city, phoneNumber, callState, lastCallEnd));
    }

    public List<Map<String,String>> as_list(){

        // Builds a new list on every call; an empty collection gives an empty list.
        return contacts.stream().map(Contact::as_hashmap).collect(Collectors.toList());
    }
}
