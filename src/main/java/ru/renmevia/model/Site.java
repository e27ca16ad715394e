/*
 * Holds one site item from a feed: its links, text, author, counters, vote and favorite state,
 * thumbnails in three sizes and a list of similar items. Objects are built empty and filled
 * through setters, or rebuilt from a Parcel. The Parcel constructor reads fields in exactly the
 * order writeToParcel writes them, and the similar-items list is written last as nested Site
 * objects. The thumbnail helpers choose between the 640, 500 and base variants by which URLs are
 * present and which heights parsed above zero. Identity is the shortUrl, with plain object
 * identity when it is null.
 */
package ru.renmevia.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import ru.renmevia.ui.support.Utils;

public class Site implements Serializable, Parcelable {

    /**
     * Shared by every instance to pick a placeholder color in the no-arg constructor.
     */
    private static Random random = new Random();

    private String title;
    private String type;
    private String url;
    private String surfUrl;
    /**
     * Defaults to the creation time, so writeToParcel, which calls getTime, has a value unless
     * setDate is given null.
     */
    private Date date = new Date();
    private ShortUser shortUser;
    private String descr;
    private String thumbUrl;
    private String thumbUrl500;
    private String thumbUrl640;
    /**
     * Heights stay 0 when unknown or unparsable, and the selection helpers below treat 0 as
     * absent.
     */
    private int thumbUrlHeight = 0;
    private int thumbUrl500Height = 0;
    private int thumbUrl640Height = 0;
    private int viewsCount;
    private int commentsCount;
    private String shortUrl;
    private String categoriesIds;
    /**
     * Parceled as its ordinal byte, so the order of the Vote constants decides how stored values
     * read back.
     */
    private Vote vote = Vote.UNSPECIFIED;
    private boolean isFavorite;
    private int favoritesCount;
    private boolean isScreenshot;
    private int likesCount;
    private String feedid;
    /**
     * Starts empty so writeToParcel can write it and the Parcel constructor can fill it in place
     * with readList.
     */
    private List<Site> similarSites = new ArrayList<>();
    private String parsedContent;
    private int stubColor;

    public Site() {
        // Chooses a random entry of STUB_COLORS once; the color is then carried in the Parcel, so
        // a rebuilt object shows the same color.
        stubColor = Utils.STUB_COLORS[random.nextInt(Utils.STUB_COLORS.length)];
    }

    public Site(Parcel in) {
        url = in.readString();
        shortUrl = in.readString();
        title = in.readString();
        type = in.readString();
        descr = in.readString();
        // The date travels as epoch milliseconds.
        date = new Date(in.readLong());
        shortUser = in.readParcelable(ShortUser.class.getClassLoader());
        viewsCount = in.readInt();
        commentsCount = in.readInt();
        categoriesIds = in.readString();
        thumbUrl = in.readString();
        thumbUrl500 = in.readString();
        thumbUrl640 = in.readString();
        thumbUrlHeight = in.readInt();
        thumbUrl500Height = in.readInt();
        thumbUrl640Height = in.readInt();
        feedid = in.readString();
        stubColor = in.readInt();
        surfUrl = in.readString();
        // The byte is used directly as an index into Vote.values(), matching the ordinal written
        // out.
        vote = Vote.values()[in.readByte()];
        isFavorite = (in.readByte() == 1);
        favoritesCount = in.readInt();
        likesCount = in.readInt();
        isScreenshot = (in.readByte() == 1);
        parsedContent = in.readString();
        // Appends to the list created by the field initializer; each element is rebuilt through
        // this same constructor.
        in.readList(similarSites, Site.class.getClassLoader());
    }

    public boolean isScreenshot() {
        return isScreenshot;
    }

    public int getStubColor() {
        return stubColor;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public ShortUser getShortUser() {
        return shortUser;
    }

    public void setShortUser(ShortUser shortUser) {
        this.shortUser = shortUser;
    }

    public int getViewsCount() {
        return viewsCount;
    }

    public void setViewsCount(int viewsCount) {
        this.viewsCount = viewsCount;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getThumbUrl500() {
        return thumbUrl500;
    }

    public void setThumbUrl500(String thumbUrl500) {
        this.thumbUrl500 = thumbUrl500;
    }

    public String getThumbUrl640() {
        return thumbUrl640;
    }

    public void setThumbUrl640(String thumbUrl640) {
        this.thumbUrl640 = thumbUrl640;
    }

    public int getThumbUrlHeight() {
        return thumbUrlHeight;
    }

    /**
     * Fixed width paired with the base thumbnail; it does not depend on any field.
     */
    public int getThumbUrlWidth() {
        return 235;
    }

    /**
     * Parses the height from text; null, empty or non-numeric input such as "abc" leaves 0 instead
     * of throwing.
     */
    public void setThumbUrlHeight(String thumbUrlHeight) {
        try {
            this.thumbUrlHeight = Integer.parseInt(thumbUrlHeight);
        } catch (Exception e) {
            this.thumbUrlHeight = 0;
        }

    }

    public int getThumbUrl500Height() {
        return thumbUrl500Height;
    }

    public void setThumbUrl500Height(String thumbUrl500Height) {
        try {
            this.thumbUrl500Height = Integer.parseInt(thumbUrl500Height);
        } catch (Exception e) {
            this.thumbUrl500Height = 0;
        }
    }

    public int getThumbUrl640Height() {
        return thumbUrl640Height;
    }

    public void setThumbUrl640Height(String thumbUrl640Height) {
        try {
            this.thumbUrl640Height = Integer.parseInt(thumbUrl640Height);
        } catch (Exception e) {
            this.thumbUrl640Height = 0;
        }
    }

    public String getThumbUrlBig() {
        return getThumbUrlBig(false);
    }

    /**
     * Picks the largest thumbnail in the order 640, 500, base. With checkHeight a variant also
     * needs a height above 0, and if none qualifies the unchecked choice is used. Example:
     * thumbUrl640 set with height 0 and thumbUrl500 set with height 300 gives thumbUrl500 when
     * checked but thumbUrl640 when not. Unchecked, the base thumbUrl is returned even if it is
     * empty or null.
     */
    public String getThumbUrlBig(boolean checkHeight) {
        String bigThumbUrl;
        if (checkHeight) {
            if (!TextUtils.isEmpty(thumbUrl640) && thumbUrl640Height > 0) {
                bigThumbUrl = thumbUrl640;
            } else if (!TextUtils.isEmpty(thumbUrl500) && thumbUrl500Height > 0) {
                bigThumbUrl = thumbUrl500;
            } else if (!TextUtils.isEmpty(thumbUrl) && thumbUrlHeight > 0) {
                bigThumbUrl = thumbUrl;
            } else {
                bigThumbUrl = getThumbUrlBig(false);
            }
        } else {
            if (!TextUtils.isEmpty(thumbUrl640)) {
                bigThumbUrl = thumbUrl640;
            } else if (!TextUtils.isEmpty(thumbUrl500)) {
                bigThumbUrl = thumbUrl500;
            } else {
                bigThumbUrl = thumbUrl;
            }
        }
        return bigThumbUrl;
    }

    /**
     * Looks only at heights, in the same 640, 500, base order, and returns 470 when none parsed
     * above 0.
     */
    public int getThumbUrlBigHeight() {
        int height;
        if (thumbUrl640Height > 0) {
            height = thumbUrl640Height;
        } else if (thumbUrl500Height > 0) {
            height = thumbUrl500Height;
        } else if (thumbUrlHeight > 0) {
            height = thumbUrlHeight;
        } else {
            height = 470;
        }
        return height;
    }

    /**
     * Width follows the same height tests: 640 or 500 for those variants, otherwise 235, the base
     * width also returned by getThumbUrlWidth, even when no height is known.
     */
    public int getThumbUrlBigWidth() {
        int width;
        if (thumbUrl640Height > 0) {
            width = 640;
        } else if (thumbUrl500Height > 0) {
            width = 500;
        } else {
            width = 235;
        }
        return width;
    }

    public int getCommentsCount() {
        return commentsCount;
    }

    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    public List<Site> getSimilarSites() {
        return similarSites;
    }

    public void setSimilarSites(List<Site> similarSites) {
        this.similarSites = similarSites;
    }

    public Vote getVote() {
        return vote;
    }

    public void setVote(Vote vote) {
        this.vote = vote;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getFavoritesCount() {
        return favoritesCount;
    }

    public void setFavoritesCount(int favoritesCount) {
        this.favoritesCount = favoritesCount;
    }

    public int getLikesCount() {
        return likesCount;
    }

    public void setLikesCount(int likesCount) {
        this.likesCount = likesCount;
    }

    public String getFeedid() {
        return feedid;
    }

    public void setFeedid(String feedid) {
        this.feedid = feedid;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Site){
            // Two items match by shortUrl; without one, an item equals only itself. If this
            // shortUrl is set but the other's is null, the result is false.
            return shortUrl == null ? o == this : shortUrl.equals(((Site)o).getShortUrl());
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        // Agrees with equals: a null shortUrl hashes to 0, so identity-compared items all share
        // that bucket.
        return shortUrl == null ? 0 : shortUrl.hashCode();
    }

    public String getSurfUrl() {
        return surfUrl;
    }

    public void setSurfUrl(String surfUrl) {
        this.surfUrl = surfUrl;
    }

    public String getUrlForSurf() {
        // Falls back to url when surfUrl is null or empty.
        return TextUtils.isEmpty(surfUrl) ? url : surfUrl;
    }

    public String getCategoriesIds() {
        return categoriesIds;
    }

    public void setCategoriesIds(String categoriesIds) {
        this.categoriesIds = categoriesIds;
    }

    public void setScreenshot(boolean screenshot) {
        isScreenshot = screenshot;
    }

    public String getParsedContent() {
        return parsedContent;
    }

    public void setParsedContent(String parsedContent) {
        this.parsedContent = parsedContent;
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public Site createFromParcel(Parcel in) {
            return new Site(in);
        }

        @Override
        public Site[] newArray(int size) {
            return new Site[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(shortUrl);
        dest.writeString(title);
        dest.writeString(type);
        dest.writeString(descr);
        dest.writeLong(date.getTime());
        // Writes the author through its own writeToParcel; the constructor reads it back with
        // ShortUser's class loader.
        dest.writeParcelable(shortUser, flags);
        dest.writeInt(viewsCount);
        dest.writeInt(commentsCount);
        dest.writeString(categoriesIds);
        dest.writeString(thumbUrl);
        dest.writeString(thumbUrl500);
        dest.writeString(thumbUrl640);
        dest.writeInt(thumbUrlHeight);
        dest.writeInt(thumbUrl500Height);
        dest.writeInt(thumbUrl640Height);
        dest.writeString(feedid);
        dest.writeInt(stubColor);
        dest.writeString(surfUrl);
        // The ordinal is cast to a byte, which holds it for enums with up to 127 constants.
        dest.writeByte((byte) vote.ordinal());
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeInt(favoritesCount);
        dest.writeInt(likesCount);
        dest.writeByte((byte) (isScreenshot ? 1 : 0));
        dest.writeString(parsedContent);
        // Each similar item is written as a full Site, including its own similar items, so nested
        // lists make the Parcel grow with their depth.
        dest.writeList(similarSites);
    }
}
