/*
 * Declares the client's remote operations: categories, collections, social connections,
 * subscriptions, surfing for sites, votes and favourites, comments, feeds, popular sites,
 * neighbours and followed users, profile, registration and password. Most methods declare
 * TransportException, so each caller has to handle a failed exchange. nop, getSocialConnectLink
 * and userRegisterToken declare no checked exception. Methods that return a PagingListHolder take
 * a cursor (a start, from, after or last id, or a page number), so a caller fetches one page per
 * call and passes the cursor for the next.
 */
package ru.renmevia;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.util.Date;
import java.util.List;

import ru.renmevia.model.Category;
import ru.renmevia.model.Collection;
import ru.renmevia.model.Comment;
import ru.renmevia.model.Country;
import ru.renmevia.model.Feed;
import ru.renmevia.model.FeedType;
import ru.renmevia.model.ShortUser;
import ru.renmevia.model.Site;
import ru.renmevia.model.Social;
import ru.renmevia.model.Socials;
import ru.renmevia.model.Subscriptions;
import ru.renmevia.model.SurfFilterType;
import ru.renmevia.model.SurferType;
import ru.renmevia.model.User;
import ru.renmevia.model.Vote;
import ru.renmevia.transport.TransportException;

public interface SurfingService {

	List<Category> getAllCategories() throws TransportException;

	/**
	 * Same as getAllCategories() but with a needSelected flag; the interface leaves its effect to
	 * the implementation.
	 */
	List<Category> getAllCategories(boolean needSelected) throws TransportException;

	List<Category> getUserCategories() throws TransportException;

	PagingListHolder<Collection> getUserCollections(String login, String startId, String type) throws TransportException;

	ShortUser addCollection(String full_name, String login, String categories, boolean isPrivate, Bitmap avatar, String url) throws TransportException;

	Socials getSocialConnections() throws TransportException;

	/**
	 * This overload carries a Social object with unbound and onlyTranslate flags; the next one
	 * sends the service name with a raw data string.
	 */
	void editSocialConnections(String service, boolean unbound, Social social, boolean onlyTranslate) throws TransportException;

	void editSocialConnections(String service, String data) throws TransportException;

	Subscriptions getSubscriptions() throws TransportException;

	void setSubscriptions(Subscriptions subs) throws TransportException;

	List<Category> getCategoryByIds(List<String> ids) throws TransportException;

	void saveCategories(List<String> ids) throws TransportException;

	/**
	 * Short form of doSurf; the next overload adds a filter rule, its SurfFilterType and a feed
	 * id.
	 */
	List<Site> doSurf(String categoryId, boolean multi) throws TransportException;

	List<Site> doSurf(String categoryId, String filterRule, SurfFilterType filterType, String feedId, boolean multi) throws TransportException;

	boolean vote(String shortUrl, Vote vote) throws TransportException;

	boolean markFavourite(String shortUrl, boolean isFavourite) throws TransportException;

	int getCommentsCount(String shortUrl) throws TransportException;

	List<Comment> getComments(String shortUrl, int page) throws TransportException;

	Comment addComment(String shortUrl, String commentText) throws TransportException;

	/**
	 * Like the two-argument addComment but also passes an id.
	 */
	Comment addComment(String shortUrl, String commentText, String id) throws TransportException;

	/**
	 * Answers with a Comment rather than a flag.
	 */
	Comment deleteComment(String shortUrl, String id) throws TransportException;

	String addSite(String url, List<Category> categories, String title, String description, String channel) throws TransportException;

	/**
	 * Takes the categories as a single string of ids, where the overload above takes a list of
	 * Category objects.
	 */
	String addSite(String url, String categoriesIds, String title, String description, String channel) throws TransportException;

	PagingListHolder<Feed> getFeeds(FeedType feedType, String login, String startId, String type) throws TransportException;

	/**
	 * Pages with both a from_id and an after_id, and takes show_own as a string rather than a
	 * boolean.
	 */
	PagingListHolder<Site> getFavorites(String login, String from_id, String after_id, String show_own) throws TransportException;

	List<Site> getPopulars() throws TransportException;

	/**
	 * Paged form of getPopulars, selected by page number instead of an id cursor.
	 */
	PagingListHolder<Site> getPopularsHolder(int page) throws TransportException;

	List<User> getNeighbours(boolean full_user) throws TransportException;

	/**
	 * The returnList flag selects whether the call returns the neighbour list.
	 */
	List<User> deleteNeighbour(String neighbourLogin, boolean returnList) throws TransportException;

	PagingListHolder<User> getSurfers(SurferType surferType, String lastId, boolean full_user) throws TransportException;

	int getFollowingUsersCount() throws TransportException;

	int getFollowersCount() throws TransportException;

	boolean follow(String login) throws TransportException;

	boolean unfollow(String login) throws TransportException;

	User getUser(String login) throws TransportException;

	Site getSiteByUrl(String url) throws TransportException;

	Site getSiteByShortUrl(String shortUrl) throws TransportException;

	List<Site> getSimilarSites(String shortUrl) throws TransportException;

	String uploadPhoto(InputStream stream) throws TransportException;

	boolean deleteAvatar(boolean delete) throws TransportException;

	List<Country> getCountries() throws TransportException;

	void nop();

	void saveProfile(String fullName, Date birthDate, String city, String countryCode, Boolean male) throws TransportException;

	void registerUser(String email, String login, String password, Boolean male, Date birthdate, String fullName, String vk_token, String fb_token) throws TransportException;

	String changePassword(String oldPassword, String newPassword) throws TransportException;

	String addToCollection(String url, List<Category> categories, String description) throws TransportException;

	String getSocialConnectLink(String service);

	void userRegisterToken(String pushToken);
}
