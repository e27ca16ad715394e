/*
 * Holds a compact user record (login, gender flag, avatar, following and channel flags) that can
 * be passed between Android components either by Java serialization or as a Parcel. Identity is
 * the login alone: equals and hashCode look only at that field, so two records with the same login
 * match in sets and maps even when their flags differ. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them.
 */
package ru.renmevia.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import ru.renmevia.ui.support.Utils;

public class ShortUser implements Serializable, Parcelable {

    /**
     * Starts as an empty string rather than null, so hashCode on a freshly built instance returns
     * the empty string's hash instead of the null branch.
     */
    private String login = "";

    private boolean male;

    private String avatar;

    private boolean following;

    private boolean isChanel;

    public ShortUser() {

    }

    /**
     * Reads login, male, isChanel, avatar and following in that order; each flag is one byte where
     * 1 means true and any other value means false.
     */
    public ShortUser(Parcel in) {
        login = in.readString();
        male = in.readByte() == 1;
        isChanel = in.readByte() == 1;
        avatar = in.readString();
        following = in.readByte() == 1;
    }

    public boolean isChanel() {
        return isChanel;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public boolean isFollowing() {
        return following;
    }

    public void setFollowing(boolean following) {
        this.following = following;
    }

    public int getStubColor() {
        return Utils.getStubColor(login);
    }

    @Override
    public boolean equals(Object o) {
        // Compares only logins; for any other type the check falls back to Object identity.
        if (o instanceof ShortUser){
          String login = ((ShortUser)o).getLogin();
            return login.equals(this.login);
        } else {
            return super.equals(o);
        }

    }

    @Override
    public int hashCode() {
        return login == null ? 0 : login.hashCode();
    }

    public void setChanel(boolean b) {
        this.isChanel = b;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public ShortUser createFromParcel(Parcel in) {
            return new ShortUser(in);
        }

        @Override
        public ShortUser[] newArray(int size) {
            return new ShortUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must mirror the Parcel constructor field for field, or values land in the
        // wrong fields when read back.
        dest.writeString(login);
        dest.writeByte((byte) (male ? 1 : 0));
        dest.writeByte((byte) (isChanel ? 1 : 0));
        dest.writeString(avatar);
        dest.writeByte((byte) (following ? 1 : 0));
    }
}
