/*
 * Parcelable holder for a category: an id, a name, two sort numbers and a selected flag. Equality
 * and hash code depend on the id alone, so two objects with the same id are equal whatever their
 * name or selection. A category with a null id equals nothing, not even itself, and hashes to 0.
 */
package ru.renmevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Category implements Parcelable {

    private String id;

    private String name;

    private int maleSort;

    private int femaleSort;

    private boolean selected;

    public Category() {

    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side without the
     * other misreads every later field.
     */
    public Category(Parcel in) {
        id = in.readString();
        name = in.readString();
        maleSort = in.readInt();
        femaleSort = in.readInt();
        // The boolean travels as a byte: 1 for true, 0 for false.
        selected = in.readByte() == 1;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMaleSort() {
        return maleSort;
    }

    public void setMaleSort(int maleSort) {
        this.maleSort = maleSort;
    }

    public int getFemaleSort() {
        return femaleSort;
    }

    public void setFemaleSort(int femaleSort) {
        this.femaleSort = femaleSort;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        // Compares ids only, matching hashCode, so hashed sets and maps keep one entry per id.
        return o instanceof Category && id != null && id.equals(((Category) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    /** The name, as the category lists (MultipleChoiceListView) show it. */
    @Override
    public String toString() {
        return name;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeInt(maleSort);
        dest.writeInt(femaleSort);
        dest.writeByte((byte) (selected ? 1 : 0));
    }
}
