/*
 * Serves the service calls the app's screens make by building every result locally, without
 * sending anything. Sites, comments, users and counts come from small fixed tables and
 * Math.random(), so repeated calls return different values. Several methods first block for two
 * seconds through simulateDelay, while others return null, empty lists or new empty objects. The
 * private create and generate helpers are shared, and createShortUser supplies the users inside
 * sites, comments, profiles and neighbour lists.
 */
package ru.renmevia;

import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.renmevia.model.Category;
import ru.renmevia.model.Comment;
import ru.renmevia.model.Country;
import ru.renmevia.model.Feed;
import ru.renmevia.model.FeedType;
import ru.renmevia.model.ShortUser;
import ru.renmevia.model.Site;
import ru.renmevia.model.SurferType;
import ru.renmevia.model.User;
import ru.renmevia.model.Vote;
import ru.renmevia.transport.TransportException;
import ru.renmevia.ui.support.Utils;

public class SurfingServiceStub {
    /**
     * The login is ignored, and each call yields a new random site from createSite.
     */
    public Site doSurf(String login) {
        return createSite();
    }

    public List<Comment> getComments(String shortUrl) throws TransportException {
        // Blocks the calling thread for two seconds, so this and the other delayed calls belong
        // off the UI thread.
        simulateDelay();
        List<Comment> comments = new ArrayList<Comment>();
        // The list always holds 15 comments, and parent and author are drawn independently, so
        // both can carry the same login.
        for (int i = 0; i < 15; i++) {
            Comment comment = new Comment();
            comment.setParentUser(createShortUser());
            comment.setShortUser(createShortUser());
            // The length draw of 0 to 499 is scaled again by generateString's own random factor,
            // so a draw of 400 with a second factor of 0.5 gives 200 characters.
            int commentLength = (int) (500 * Math.random());
            comment.setText(generateString(commentLength));
            comment.setDate(new Date());
            comments.add(comment);
        }
        return comments;
    }

    public Comment addComment(String url, String comment) throws TransportException {
        simulateDelay();
        // The check runs after the delay, so a rejected call still takes two seconds before
        // TransportException is thrown.
        if (Utils.isEmpty(url) || Utils.isEmpty(comment))
            throw new TransportException("Empty url or text");
        // The returned Comment keeps its default fields, and the url and text passed in are not
        // stored in it.
        return new Comment();
    }

    public int getCommentsCount(String shortUrl) throws TransportException {
        // Unlike getComments, this count is drawn in the range 0 to 99 with no delay and is
        // unrelated to any list returned elsewhere.
        return (int) (100 * Math.random());
    }

    public String addSite(String url, List<Category> categories, String title) throws TransportException {
        simulateDelay();
        // After the delay the result is always null, so callers must handle a missing value.
        return null;
    }

    public void vote(String shortUrl, Vote vote) throws TransportException {
        simulateDelay();
    }

    public void markFavourite(String shortUrl, boolean inFavourites) throws TransportException {
        simulateDelay();
    }

    /**
     * Both paging calls return null with no delay, so callers must handle a missing holder.
     */
    public PagingListHolder<Site> getPopularsHolder(int pageSize) throws TransportException {
        return null;
    }

    public PagingListHolder<Feed> getFeeds(FeedType type, String login, int lastId, String startDate) throws TransportException {
        return null;
    }

    public List<Site> getPopulars() throws TransportException {
        List<Site> result = new ArrayList<Site>();
        // The list always holds ten independent random sites.
        for (int i = 0; i < 10; i++) {
            result.add(createSite());
        }
        return result;
    }

    public List<ShortUser> deleteNeighbour(String login) throws TransportException {
        // The login is ignored and a fresh random neighbour list is returned, so the same login
        // can still appear in it.
        return getNeighbours();
    }

    /**
     * Both follow and unfollow report success at once, with no delay.
     */
    public boolean follow(String login) throws TransportException {
        return true;
    }

    public boolean unfollow(String login) throws TransportException {
        return true;
    }

    public int getFollowersCount() throws TransportException {
        return (int) (100 * Math.random());
    }

    public int getFollowingUsersCount() throws TransportException {
        return (int) (100 * Math.random());
    }

    public User getUser(String login) {
        // Only the city table is read, and multiplying Math.random() by city.length gives an index
        // from 0 to 3, since the random value stays below 1.
        String[] city = new String[]{"Moscow", "Minsk", "Bern", "Vitebsk"};
        String[] country = new String[]{"Russia", "Belarussia", "Germany"};
        User simpleUser = new User();
        simpleUser.setShortUser(createShortUser());
        // The random login is overwritten with the requested one so the profile matches the
        // request, while the following flag stays random.
        simpleUser.getShortUser().setLogin(login);
        simpleUser.setCity(city[(int) (Math.random() * city.length)]);
        simpleUser.setFullName("Petrov Alexander");
        return simpleUser;
    }

    public List<ShortUser> getNeighbours() throws TransportException {
        List<ShortUser> result = new ArrayList<ShortUser>();
        // The bound is redrawn on each pass, so the loop stops at the first draw not above the
        // current count and the list holds 0 to 4 users.
        for (int i = 0; i < (int) (5 * Math.random()); i++) {
            result.add(createShortUser());
        }
        return result;
    }

    private Site createSite() {
        String[] mainDomains = new String[]{"tut.by", "mail.ru", "google.com", "vk.com", "facebook.com"};

        Site site = new Site();
        // The url is the same for every site, while shortUrl takes one of the five mainDomains
        // entries behind an http prefix, through an index from 0 to 4.
        site.setUrl("www.tut.by");
        site.setShortUrl("http://www." + mainDomains[(int) (5 * Math.random())]);
        site.setTitle(generateLongString());
        // The offset reaches at most 999999999 ms, about 11.6 days, so every date falls within the
        // last twelve days.
        site.setDate(new Date(System.currentTimeMillis() - (long) (999999999 * Math.random())));
        site.setShortUser(createShortUser());
        // Views range from 0 to 129 and comments from 0 to 69, with no link to what getComments
        // returns.
        site.setViewsCount((int) (130 * Math.random()));
        site.setCommentsCount((int) (70 * Math.random()));
        return site;
    }

    private User createUser() {
        User user = new User();
        user.setCity("Minsk");
        user.setFullName("Petrov Alexander");
        user.setShortUser(createShortUser());
        return user;
    }

    private ShortUser createShortUser() {
        String[] users = new String[]{"Marina", "Badyaga", "LOL", "eiSenHauer", "Hubabuba"};
        ShortUser shortUser = new ShortUser();
        // The factor 5 matches the five logins, and the following flag is true with roughly even
        // odds.
        shortUser.setLogin(users[(int) (5 * Math.random())]);
        shortUser.setFollowing(Math.random() > 0.5d);
        return shortUser;
    }

    private void simulateDelay() {
        SystemClock.sleep(2 * 1000);
    }

    private String generateShortString() {
        return generateString(50);
    }

    private String generateLongString() {
        return generateString(500);
    }

    /**
     * The result length is a random share of length; for example, 500 with a draw of 0.3 gives 150
     * characters, and a length of 0 always gives an empty string.
     */
    private String generateString(int length) {
        String all = "абвгдеёжз ийклмнопрстуфхцчшщъ ыьэюя!№;%:?*()1234567890";
        int realLength = (int) (length * Math.random());
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < realLength; i++) {
            int index = (int) (Math.random() * (all.length() - 1));
            b.append(all.charAt(index));
        }
        return b.toString();
    }

    public List<Category> getAllCategories() throws TransportException {
        // The category lookups return Collections.emptyList(), which is immutable, so adding to a
        // result throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    public List<Category> getUserCategories() throws TransportException {
        return Collections.emptyList();
    }

    public List<Category> getCategoryByIds(List<String> categories) throws TransportException {
        return Collections.emptyList();
    }

    public void saveCategories(List<String> newUserCategories) throws TransportException {
    }

    public String uploadPhoto(InputStream inputStream) throws TransportException {
        return null;
    }

    public Site getSiteByUrl(String subQuery) throws TransportException {
        // Both site lookups ignore their argument and return a new Site with default fields.
        return new Site();
    }

    public Site getSiteByShortUrl(String shortUrl) throws TransportException {
        return new Site();
    }

    public List<Country> getCountries() throws TransportException {
        return Collections.emptyList();
    }

    public void saveProfile(String fullname, Date date, String city, String country, Boolean gender) throws TransportException {

    }

    public void changePassword() throws TransportException {

    }

    public PagingListHolder<User> getSurfers(SurferType surferType, Integer pageNo, boolean checkNeed) throws TransportException {
        return null;
    }
}
