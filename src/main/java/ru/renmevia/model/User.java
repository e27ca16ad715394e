/*
 * Parcelable holder for a user's profile: a ShortUser, a birthdate, strings for city, country,
 * country code, full name, age and email, and six counters. A Parcel carries no field names, so
 * the Parcel constructor must read the fields in the same order and with the same types that
 * writeToParcel writes them. Country, country code, age and email have setters but no getters
 * here, and all four still take part in parcelling.
 */
package ru.renmevia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class User implements Parcelable {

    private ShortUser shortUser;

    /**
     * The setter keeps the given Date object and the getter returns that same object.
     */
    private Date birthdate;

    private String city;

    private String country;

    private String countryCode;

    private String fullName;

    /**
     * Age is stored as a string, not a number.
     */
    private String age;

    private String email;

    private int addedCount;

    private int likedCount;

    private int favedCount;

    private int collCount;

    private int followersCount;

    private int followingCount;

    public User() {

    }

    public User(Parcel in) {
        shortUser = in.readParcelable(ShortUser.class.getClassLoader());
        // Reads a presence byte first and reads the long only when it is 1, e.g. byte 1 then 1000
        // gives a Date 1000 ms after the epoch; byte 0 gives null.
        birthdate = in.readByte() == 1 ? new Date(in.readLong()) : null;
        city = in.readString();
        country = in.readString();
        countryCode = in.readString();
        fullName = in.readString();
        age = in.readString();
        email = in.readString();
        // The six counts come last, in the same order writeToParcel uses: added, liked, faved,
        // coll, followers, following.
        addedCount = in.readInt();
        likedCount = in.readInt();
        favedCount = in.readInt();
        collCount = in.readInt();
        followersCount = in.readInt();
        followingCount = in.readInt();
    }

    public ShortUser getShortUser() {
        return shortUser;
    }

    public void setShortUser(ShortUser shortUser) {
        this.shortUser = shortUser;
    }

    public Date getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(Date birthdate) {
        this.birthdate = birthdate;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public void setAddedCount(int addedCount) {
        this.addedCount = addedCount;
    }

    public int getLikedCount() {
        return likedCount;
    }

    public void setLikedCount(int likedCount) {
        this.likedCount = likedCount;
    }

    public int getFavedCount() {
        return favedCount;
    }

    public void setFavedCount(int favedCount) {
        this.favedCount = favedCount;
    }

    public int getCollCount() {
        return collCount;
    }

    public void setCollCount(int collCount) {
        this.collCount = collCount;
    }

    public int getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    public int getFollowingCount() {
        return followingCount;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The nested ShortUser is written with its class name so readParcelable can rebuild it;
        // null is allowed and reads back as null.
        dest.writeParcelable(shortUser, flags);
        // Writes the presence byte before the optional long to match the conditional read in the
        // Parcel constructor; writing the long without the byte would shift every field after it.
        dest.writeByte((byte) (birthdate == null ? 0 : 1));
        if (birthdate != null) {
            dest.writeLong(birthdate.getTime());
        }
        dest.writeString(city);
        dest.writeString(country);
        dest.writeString(countryCode);
        dest.writeString(fullName);
        dest.writeString(age);
        dest.writeString(email);
        dest.writeInt(addedCount);
        dest.writeInt(likedCount);
        dest.writeInt(favedCount);
        dest.writeInt(collCount);
        dest.writeInt(followersCount);
        dest.writeInt(followingCount);
    }
}
