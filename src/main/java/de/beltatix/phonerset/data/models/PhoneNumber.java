/*
 * Models a phone number with an optional id and a type from the NUMBER_TYPE enum, and lets it
 * travel through Android Parcels. A parcel stores the type as its numeric code and findByValue
 * looks it up again on reading, so a code with no match reads back as NO_TYPE. createEmpty and
 * getNewList supply blank MOBILE entries for lists that need a placeholder row.
 */
package de.beltatix.phonerset.data.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class PhoneNumber implements Parcelable {

    /**
     * Each type pairs a numeric code with the label that toString shows; NO_TYPE has an empty
     * label.
     */
    public enum NUMBER_TYPE {
        NO_TYPE(0, ""),
        UNKNOWN(1, "Unknown"),
        MOBILE(2, "Mobile"),
        OFFICE(3, "Office"),
        HOME(4, "Home");

        public final int numVal;
        public final String label;

        NUMBER_TYPE(int typeVal, String label) {
            this.numVal = typeVal;
            this.label = label;
        }

        /**
         * Parses the text with Integer.parseInt, so non-numeric input throws NumberFormatException
         * instead of falling back to a default.
         */
        public static NUMBER_TYPE findByValue(String typeVal) {
            return findByValue(Integer.parseInt(typeVal));
        }

        /**
         * Scans the constants one by one; a code with no match, such as 7, yields NO_TYPE, not
         * UNKNOWN.
         */
        public static NUMBER_TYPE findByValue(int typeVal) {
            NUMBER_TYPE ret = NO_TYPE;
            for (NUMBER_TYPE type : values()) {
                if (type.numVal == typeVal) {
                    ret = type;
                    break;
                }
            }
            return ret;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A single shared blank instance, whereas createEmpty builds a new one on every call.
     */
    public static final PhoneNumber EMPTY = new PhoneNumber(null, "", NUMBER_TYPE.MOBILE);

    private Integer id;
    private String number;
    private NUMBER_TYPE type;

    public PhoneNumber(Integer id, String number, NUMBER_TYPE type) {
        this.id = id;
        this.number = number;
        this.type = type;
    }

    protected PhoneNumber(Parcel in) {
        id = in.readInt();
        // -1 marks a missing id, matching writeToParcel, so a real id of -1 also reads back as
        // null.
        if (id == -1) {
            id = null;
        }
        number = in.readString();
        type = NUMBER_TYPE.findByValue(in.readInt());
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };

    /**
     * Returns a new list seeded with one blank MOBILE number.
     */
    public static List<PhoneNumber> getNewList() {
        List<PhoneNumber> seedNumbers = new ArrayList<>();
        seedNumbers.add(createEmpty());
        return seedNumbers;
    }

    public static PhoneNumber createEmpty() {
        return new PhoneNumber(null, "", NUMBER_TYPE.MOBILE);
    }

    public Integer getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public NUMBER_TYPE getType() {
        return type;
    }

    public String getTypeLabel() {
        return getTypeLabel(false);
    }

    /**
     * With omitUnknown true, UNKNOWN gives "" instead of "Unknown"; every other type gives its own
     * label.
     */
    public String getTypeLabel(boolean omitUnknown) {
        return omitUnknown && type == NUMBER_TYPE.UNKNOWN ? "" : type.label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id == null ? -1 : id);
        dest.writeString(number);
        dest.writeInt(type.numVal);
    }

    @Override
    public String toString() {
        // Shows the number followed by its type label in brackets: number "123" of type MOBILE
        // gives "123 [Mobile]".
        return number + " [" + type.label + "]";
    }
}
