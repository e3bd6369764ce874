/*
 * Models a contact with a name, city, phone numbers, a noted flag and a studio id, and lets it
 * travel through Android Parcels. Instances come from static factories that chain into one
 * constructor, which copies the given number list. Writing to and reading from a Parcel must keep
 * the same field order. Noted and studio id are not part of the parcel, so an unparceled contact
 * has noted false and studio id null.
 */
package de.beltatix.phonerset.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Contact implements Parcelable {

    private Integer id;
    private String firstName;
    private String lastName;

    private City city;
    private List<PhoneNumber> phoneNumbers;
    private boolean noted;

    private Integer studioId;

    private Contact(String firstName, String lastName, City city) {
        this(null, firstName, lastName, city);
    }

    private Contact(Integer id, String firstName, String lastName, City city) {
        this(id, firstName, lastName, city, new ArrayList<>(), false, null);
    }

    private Contact(Integer id, String firstName, String lastName, City city,
                    List<PhoneNumber> phoneNumbers, boolean noted, Integer studioId) {
        this.id = id;
        this.firstName = firstName;
        this.lastName = lastName;
        this.city = city;
        // Copies the list so that later changes by the caller do not reach this contact.
        this.phoneNumbers = new ArrayList<>(phoneNumbers);
        this.noted = noted;
        this.studioId = studioId;
    }

    protected Contact(Parcel in) {
        id = in.readInt();
        // -1 is the marker that writeToParcel writes for a missing id, so a real id of -1 also
        // comes back as null.
        if (id == -1) {
            id = null;
        }
        firstName = in.readString();
        lastName = in.readString();
        city = in.readParcelable(City.class.getClassLoader());
        phoneNumbers = new ArrayList<>();
        in.readTypedList(phoneNumbers, PhoneNumber.CREATOR);
    }

    public static Contact getEmpty() {
        // A blank contact with an empty city, seeded with one blank MOBILE number from
        // PhoneNumber.getNewList.
        return new Contact(null, "", "", City.getEmpty(), PhoneNumber.getNewList(), false, null);
    }

    public static Contact createContact(Integer id, String firstName, String lastName) {
        // Leaves the city null; getCity then substitutes an empty city.
        return new Contact(id, firstName, lastName, null);
    }

    public static Contact createContact(Integer id, String firstName, String lastName, City city) {
        return new Contact(id, firstName, lastName, city);
    }

    public static final Creator<Contact> CREATOR = new Creator<Contact>() {
        @Override
        public Contact createFromParcel(Parcel in) {
            return new Contact(in);
        }

        @Override
        public Contact[] newArray(int size) {
            return new Contact[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor: id, first name, last name, city,
        // numbers.
        dest.writeInt(id == null ? -1 : id);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeParcelable(city, flags);
        dest.writeTypedList(phoneNumbers);
    }

    public Integer getId() {
        return id;
    }

    public String getFirstName() {
        return firstName == null ? "" : firstName;
    }

    public String getLastName() {
        return lastName == null ? "" : lastName;
    }

    /**
     * Puts the last name first and adds ", " only when both parts are non-empty: last "B" and
     * first "A" give "B, A"; only first "A" gives "A"; neither gives "".
     */
    public String getFullName() {
        return String.format(
                "%s%s%s",
                getLastName(),
                !getLastName().isEmpty() && !getFirstName().isEmpty() ? ", " : "",
                getFirstName()
        );
    }

    public String getFullDetails() {
        // Reads the field directly rather than getCity, so a null city adds nothing. A non-empty
        // city name "X" turns "B, A" into "B, A; X".
        String cityName = city == null ? "" : city.getName();
        return String.format(
                "%s%s%s",
                getFullName(),
                !cityName.isEmpty() ? "; " : "",
                cityName
        );
    }

    public City getCity() {
        // Never returns null; a missing city is replaced by City.getEmpty().
        return city != null ? city : City.getEmpty();
    }

    public void setCity(City city) {
        this.city = city;
    }

    public boolean isNoted() {
        return noted;
    }

    public void setNoted(boolean noted) {
        this.noted = noted;
    }

    public Integer getStudioId() {
        return studioId;
    }

    public void setStudioId(Integer studioId) {
        this.studioId = studioId;
    }

    public void addPhoneNumber(PhoneNumber number) {
        phoneNumbers.add(number);
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return getPhoneNumbers(false);
    }

    public void setPhoneNumbers(List<PhoneNumber> numbers) {
        // Copies the given list, so later changes to it do not affect the contact.
        phoneNumbers = new ArrayList<>(numbers);
    }

    /**
     * Returns a copy, so changes to the result leave the contact untouched. With addEmpty, a fresh
     * blank MOBILE entry is appended to the copy only.
     */
    public List<PhoneNumber> getPhoneNumbers(boolean addEmpty) {
        List<PhoneNumber> seedNumbers = new ArrayList<>(phoneNumbers);
        if (addEmpty) {
            seedNumbers.add(PhoneNumber.createEmpty());
        }
        return seedNumbers;
    }
}
