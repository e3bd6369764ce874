package de.beltatix.phonerset.data.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A city of the phone book. In a Parcel, a null id is written as -1.
 */
public class City implements Parcelable {

    private Integer id;
    private String name;

    private City(Integer id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The read order must match writeToParcel. An id of -1 reads back as null.
     */
    protected City(Parcel in) {
        id = in.readInt();
        if (id == -1) {
            id = null;
        }
        name = in.readString();
    }

    public static final Creator<City> CREATOR = new Creator<City>() {
        @Override
        public City createFromParcel(Parcel in) {
            return new City(in);
        }

        @Override
        public City[] newArray(int size) {
            return new City[size];
        }
    };

    /**
     * A city without id and name; each call gives a new one.
     */
    public static City getEmpty() {
        return new City(null, "");
    }

    public static City createCity(Integer id, String name) {
        return new City(id, name);
    }

    public Integer getId() {
        return id;
    }

    /**
     * Gives "" for a city without a name, e.g. a contact whose city row is missing.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id == null ? -1 : id);
        dest.writeString(name);
    }
}
