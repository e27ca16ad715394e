/*
 * Parcelable holder for a feed entry: a Site, an author ShortUser, a time string and a FeedType.
 * The Parcel constructor reads them back in the same order writeToParcel writes them.
 */
package ru.renmevia.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Feed implements Parcelable {

    private Site site;

    private ShortUser author;

    private String time;

    private FeedType feedType;

    public Feed() {

    }

    public Feed(Parcel in) {
        // Each class loader is passed so the nested Parcelable can be rebuilt; a null written by
        // writeParcelable reads back as null.
        site = in.readParcelable(Site.class.getClassLoader());
        author = in.readParcelable(ShortUser.class.getClassLoader());
        time = in.readString();
        int type = in.readInt();
        // The type travels as its ordinal, with -1 for null; e.g. ordinal 2 restores
        // FeedType.values()[2], so reordering FeedType's constants changes what parcelled data
        // restores to.
        feedType = type < 0 ? null : FeedType.values()[type];
    }

    public Site getSite() {
        return site;
    }

    public void setSite(Site site) {
        this.site = site;
    }

    public ShortUser getAuthor() {
        return author;
    }

    public void setAuthor(ShortUser author) {
        this.author = author;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public FeedType getFeedType() {
        return feedType;
    }

    public void setFeedType(FeedType feedType) {
        this.feedType = feedType;
    }

    public static final Creator<Feed> CREATOR = new Creator<Feed>() {
        @Override
        public Feed createFromParcel(Parcel in) {
            return new Feed(in);
        }

        @Override
        public Feed[] newArray(int size) {
            return new Feed[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(site, flags);
        dest.writeParcelable(author, flags);
        dest.writeString(time);
        // Writes the ordinal that the Parcel constructor maps back through FeedType.values().
        dest.writeInt(feedType == null ? -1 : feedType.ordinal());
    }
}
