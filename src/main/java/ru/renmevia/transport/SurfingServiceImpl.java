/*
 * Implements the app's surfing API client on top of an HttpService. Each public method picks a
 * server method name and a set of "key=value" query fragments, sends them through the private call
 * helper, and turns the returned JSON text into model objects with the org.json classes. call
 * builds a GET request against a fixed endpoint. Before sending, it appends whatever the
 * application-wide seen-sites manager holds and then clears that manager, so every request made
 * through it also drains the pending seen list. Shared private parsers nest inside one another: a
 * feed row embeds a site, and a site or comment embeds a short user. Most parse failures are
 * rethrown wrapped in TransportException, and paged results come back in a PagingListHolder
 * carrying the server's boundary ids.
 */
package ru.renmevia.transport;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renmevia.PagingListHolder;
import ru.renmevia.SurfingService;
import ru.renmevia.RenmeviaApplication;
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
import ru.renmevia.ui.support.DateUtils;
import ru.renmevia.ui.support.Utils;

/**
 * The only per-instance state is the HttpService; the mutable state these methods touch is the
 * seen-sites manager reached through RenmeviaApplication inside call.
 */
public class SurfingServiceImpl implements SurfingService {

	private static final String LOG_TAG = SurfingServiceImpl.class.getSimpleName();
	/**
	 * Performs the network I/O: GET requests go through call, and the photo upload calls it
	 * directly.
	 */
	private final HttpService httpService;

	public SurfingServiceImpl(HttpService httpService) {
		this.httpService = httpService;
	}

	@Override
	public List<Category> getAllCategories() throws TransportException {
		// Passes needSelected as true, so every row in the response must carry a numeric
		// "selected" key or the whole call fails with TransportException.
		return getAllCategories(true);
	}

	@Override
	public List<Category> getAllCategories(boolean needSelected) throws TransportException {
		List<Category> categories = new ArrayList<Category>();
		// The response is expected to be a JSON array of category objects; anything else makes the
		// JSONArray constructor throw, which is wrapped below.
		String response = call("user.getCategories");

		try {
			JSONArray categoriesArray = new JSONArray(response);
			for (int i = 0; i < categoriesArray.length(); i++) {
				JSONObject categoryObject = categoriesArray.getJSONObject(i);
				Category category = new Category();
				category.setId(categoryObject.getString("id"));
				category.setName(categoryObject.getString("name"));
				// getInt throws JSONException when the sort value is missing or not numeric, so
				// one malformed row discards the whole list.
				category.setMaleSort(categoryObject.getInt("male_sorting"));
				category.setFemaleSort(categoryObject.getInt("female_sorting"));
				// With needSelected false the "selected" key is never read and every category
				// starts unselected, so the result does not depend on the server's selection
				// state.
				if(needSelected) {
					category.setSelected(categoryObject.getInt("selected") == 1);
				} else {
					category.setSelected(false);
				}
				categories.add(category);
			}
		} catch (JSONException e) {
			throw new TransportException(e);
		}

		return categories;
	}

	@Override
	public List<Category> getUserCategories() throws TransportException {
		// Makes a fresh request for all categories and keeps only those whose "selected" value was
		// 1; the server's order is preserved.
		return Utils.filter(getAllCategories(), new Utils.Predicate<Category>() {
			@Override
			public boolean evaluate(Category object) {
				return object.isSelected();
			}
		});
	}

	@Override
	public PagingListHolder<Collection> getUserCollections(String login, String startId, String type) throws TransportException {
		// A null login or startId turns into an empty string, which call drops; startId is
		// prefixed with the caller's type string verbatim, so type must already hold the parameter
		// name and '=', e.g. type "from_id=" and startId "42" add "&from_id=42".
		String response = call("user.getCollections", login == null ? "" : "login=" + login,
			"pic_sizes=100,500", startId == null ? "" : type + startId);
		PagingListHolder<Collection> pagingList = new PagingListHolder<Collection>();
		List<Collection> collections = new ArrayList<Collection>();

		try {
			JSONObject jsonObject = new JSONObject(response);
			// Only last_id is stored for collections; first_id is not read here, unlike in
			// getFeeds and getFavorites.
			pagingList.setLastId(jsonObject.getString("last_id"));

			JSONArray items = jsonObject.getJSONArray("rows");

			for (int i = 0; i < items.length(); i++){
				collections.add(parseCollection(items.getJSONObject(i)));
			}
			pagingList.setList(collections);
			return pagingList;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}


	@Override
	public ShortUser addCollection(String full_name, String login, String categories,
								   boolean isPrivate, Bitmap avatar, String url) throws TransportException {

		try {
			// Only full_name is URL-encoded; login, categories and url are appended as given, so
			// the caller must pass them already query-safe. private=1 is sent only when isPrivate
			// is true.
			call("user.addCollection", "full_name="+ URLEncoder.encode(full_name, "UTF-8"),
					"login="+login, "categories="+categories, isPrivate ? "private=1" : "",
					url == null ? "" : "url="+url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The server response is not parsed, so callers always receive null from this method.
		return null;
	}

	@Override
	public Socials getSocialConnections() throws TransportException {
		Socials socials = new Socials();
		String response = call("user.getSocialConnections");

		try {
			JSONObject jsonObject = new JSONObject(response);
			// Each network block is optional; a missing key leaves that Socials field at whatever
			// value Socials starts with.
			if (jsonObject.has("fb")){
				socials.setFb(parseSocial(jsonObject.getJSONObject("fb")));
			}

			if (jsonObject.has("tw")){
				socials.setTw(parseSocial(jsonObject.getJSONObject("tw")));
			}

			if (jsonObject.has("vk")){
				socials.setVk(parseSocial(jsonObject.getJSONObject("vk")));
			}

		} catch (JSONException e) {
			throw new TransportException(e);
		}
		return socials;
	}

	@Override
	public void editSocialConnections(String service, boolean unbound, Social social,
									  boolean onlyTranslate) throws TransportException {
		// Three modes, checked in order: unbinding wins over onlyTranslate, and neither of those
		// two reads anything from social except post_feed in the onlyTranslate case.
		if (unbound){
			call("user.editSocialConnections", "unbound=1", "service="+service);
		}else if (onlyTranslate){
			// Sends a one-member JSON object built inline, e.g. post_feed 1 gives
			// data={"post_feed":1} with the value unquoted.
			call("user.editSocialConnections", "data={\"post_feed\":"+social.getPost_feed()+"}", "service="+service);
		}else {
			// Builds the body of a JSON object by hand: each non-null string field is quoted with
			// JSONObject.quote, which escapes quotes and backslashes, and is followed by a comma.
			String data = "";
			data += social.getAccess_token()==null ? "" : "\"access_token\":"+JSONObject.quote(social.getAccess_token())+",";
			data += social.getAccess_token_secret()==null ? "" : "\"access_token_secret\":"+JSONObject.quote(social.getAccess_token_secret())+",";
			data += social.getCity()==null ? "" : "\"city\":"+JSONObject.quote(social.getCity())+",";
			data += social.getCountry()==null ? "" : "\"country\":"+JSONObject.quote(social.getCountry())+",";
			data += social.getDate()==null ? "" : "\"bdate\":"+JSONObject.quote(social.getDate())+",";
			data += social.getDomain()==null ? "" : "\"domain\":"+JSONObject.quote(social.getDomain())+",";
			data += social.getFirst_name()==null ? "" : "\"first_name\":"+JSONObject.quote(social.getFirst_name())+",";
			data += social.getLast_name()==null ? "" : "\"last_name\":"+JSONObject.quote(social.getLast_name())+",";
			data += social.getLogin()==null ? "" : "\"login\":"+JSONObject.quote(social.getLogin())+",";
			data += social.getPhoto_big()==null ? "" : "\"photo_big\":"+JSONObject.quote(social.getPhoto_big())+",";
			// post_feed is always written, and here as a quoted string, e.g. 1 becomes
			// "post_feed":"1", unlike the bare number in the onlyTranslate branch; this also
			// guarantees data is never empty.
			data += "\"post_feed\":\""+social.getPost_feed()+"\",";
			data += social.getProfile()==null ? "" : "\"profile\":"+JSONObject.quote(social.getProfile())+",";
			data += social.getSex()==null ? "" : "\"sex\":"+JSONObject.quote(social.getSex())+",";
			data += social.getUid()==null ? "" : "\"uid\":"+JSONObject.quote(social.getUid())+",";
			// token comes last and carries no trailing comma of its own.
			data += social.getToken()==null ? "" : "\"token\":"+JSONObject.quote(social.getToken());
			// Removes the comma left behind when token is null, e.g. "post_feed":"0","uid":"7",
			// becomes "post_feed":"0","uid":"7" before the braces are added.
			if (data.endsWith(",")){
				data = data.substring(0, data.length()-1);
			}
			try {
				// The whole braced object is URL-encoded, so its quotes, braces and colons reach
				// the server as percent escapes.
				call("user.editSocialConnections", "data="+ URLEncoder.encode("{"+data+"}", "UTF-8"), "service="+service);
			} catch (UnsupportedEncodingException e) {
				throw new TransportException(e);
			}
		}
	}

	@Override
	public void editSocialConnections(String service, String data) throws TransportException {
		try {
			Log.i("data", "service=" + service);
			// The caller supplies only the inner members; braces are added here, e.g. data
			// "post_feed":1 is sent as the encoded form of {"post_feed":1}. Parameter order inside
			// the query string does not matter to call.
			call("user.editSocialConnections", "service=" + service, "data="+ URLEncoder.encode("{" + data + "}", "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is printed and not rethrown, so the method returns normally.
			e.printStackTrace();
		}
	}



	@Override
	public Subscriptions getSubscriptions() throws TransportException {
		Subscriptions subscriptions = new Subscriptions();
		String response = call("user.getSubscriptions");

		try {
			JSONObject jsonObject = new JSONObject(response);
			// A flag absent from the response keeps its Subscriptions default, and any nonzero
			// number counts as true, e.g. 2 becomes true.
			if (jsonObject.has("edited")) {
				subscriptions.setEdited(jsonObject.getInt("edited") != 0);
			}
			if (jsonObject.has("service")) {
				subscriptions.setService(jsonObject.getInt("service") != 0);
			}
			if (jsonObject.has("project")) {
				subscriptions.setProject(jsonObject.getInt("project") != 0);
			}
			if (jsonObject.has("personal")) {
				subscriptions.setPersonal(jsonObject.getInt("personal") != 0);
			}

		} catch (JSONException e) {
			throw new TransportException(e);
		}

		return subscriptions;
	}

	@Override
	public void setSubscriptions(Subscriptions subs) throws TransportException {
		// All four flags are always sent as 0 or 1, so every call transmits the complete
		// subscription state rather than a partial change.
		call("user.setSubscriptions",
				"edited=" + (subs.isEdited() ? "1" : "0"),
				"service=" + (subs.isService() ? "1" : "0"),
				"project=" + (subs.isProject() ? "1" : "0"),
				"personal=" + (subs.isPersonal() ? "1" : "0")
		);
	}

	@Override
	public List<Category> getCategoryByIds(final List<String> ids) throws TransportException {
		// Costs one request for the full category list; matching uses String equality on ids, the
		// result follows the server's order rather than the order of ids, and ids with no matching
		// category are simply dropped.
		return Utils.filter(getAllCategories(), new Utils.Predicate<Category>() {
			@Override
			public boolean evaluate(final Category object) {
				return ids.contains(object.getId());
			}
		});
	}

	@Override
	public void saveCategories(List<String> ids) throws TransportException {
		// The ids are joined without quotes inside brackets, e.g. ["3","7"] sends categories=[3,7]
		// and an empty list sends categories=[].
		call("user.setCategories", "categories=[" + TextUtils.join(",", ids) + "]");
	}

	@Override
	public List<Site> doSurf(String categoryId, boolean multi) throws TransportException {
		// Options the caller does not want become empty strings, which call skips when it builds
		// the query.
		String response = call("surf",
			categoryId == null ? "" : ("surf_cat=" + categoryId),
			"pic_sizes=235,500,640", "site_short_descr=1",
			multi ? "multi=1" : "",
			"parsed_content=1"
		);
		try {
			// The initial capacity of 5 is only a sizing hint; the list grows as needed.
			List<Site> res = new ArrayList<Site>(5);

			// multi decides the response shape: an array of site objects, or a single site object
			// that yields a one-element list.
			if(multi) {
				// получаем массив json
				JSONArray sitesArray = new JSONArray(response);
				for(int i=0; i<sitesArray.length(); i++) {
					res.add(parseSite(sitesArray.getJSONObject(i)));
				}
			} else {
				// получаем объект json
				res.add(parseSite(new JSONObject(response)));
			}
			return res;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public List<Site> doSurf(String categoryId, String filterRule, SurfFilterType filterType, String feedId, boolean multi) throws TransportException {
		// This overload always sends a feed parameter built from filterRule and does not ask for
		// parsed_content, so parseSite stores an empty parsed content unless the server includes
		// that key anyway.
		String filter = "feed=" + filterRule;
		String response = call("surf", 
				categoryId == null ? "" : ("surf_cat=" + categoryId),
				"pic_sizes=235,500,640", "site_short_descr=1",
				feedId == null ? "" :  ("feedid=" +  feedId),
				filter, 
				multi ? "multi=1" : "");

		try {
			List<Site> res = new ArrayList<Site>(5);

			if(multi) {
				// получаем массив json
				JSONArray sitesArray = new JSONArray(response);
				for(int i=0; i<sitesArray.length(); i++) {
					res.add(parseSite(sitesArray.getJSONObject(i)));
				}
			} else {
				// получаем объект json
				res.add(parseSite(new JSONObject(response)));
			}
			return res;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public boolean vote(String shortUrl, Vote vote) throws TransportException {
		boolean result = false;
		// DISLIKE is sent as -1 and LIKE as 1; any other value, including UNSPECIFIED, is sent as
		// 0.
		String response = call("site.vote", 
				shortUrl == null ? "" : ("short_url=" + shortUrl),
				"vote=" + (vote == Vote.DISLIKE ? "-1" : (vote == Vote.LIKE ? "1" : "0"))
			);

		try {
			// Success means the "success" key is present, whatever its value; a response that is
			// not a JSON object leaves the result false instead of throwing.
			result = new JSONObject(response).has("success");
		} catch (JSONException e) {
		}

		return result;
	}
	@Override
	public boolean markFavourite(String shortUrl, boolean isFavourite) throws TransportException {
		boolean result = false;
		// The favourite flag is sent as 1 for true and 0 for false.
		String response = call("site.fav", 
				shortUrl == null ? "" : ("short_url=" + shortUrl),
				"fav=" + (isFavourite? 1 : 0)
			);

		try {
			result = new JSONObject(response).has("success");
		} catch (JSONException e) {
		}

		return result;
	}

	@Override
	public int getCommentsCount(String shortUrl) throws TransportException {
		String response = call("site.commentsCount", 
				shortUrl == null ? "" : ("short_url=" + shortUrl)
			);

		try {
			// A missing or non-numeric "count" is wrapped in TransportException.
			return new JSONObject(response).getInt("count");
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public List<Comment> getComments(String shortUrl, int page) throws TransportException {
		// A page of 0 or less omits the page parameter, so the server applies its own default
		// page.
		String response = call("site.comments",
				shortUrl == null ? "" : ("short_url=" + shortUrl),
				page > 0 ? ("page=" + page) : ""
		);

		List<Comment> comments = new ArrayList<Comment>();

		try {
			JSONArray commentsArray = new JSONArray(response);

			for (int i = 0; i < commentsArray.length(); i++) {
				comments.add(parseComment(commentsArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new TransportException(e);
		}

		return comments;
	}

	@Override
	public Comment addComment(String shortUrl, String commentText) throws TransportException {
		try {
			// URLEncoder turns spaces into '+' and escapes reserved characters, e.g. "hi there" is
			// sent as text=hi+there.
			String encodedComment = URLEncoder.encode(commentText, "UTF-8");

			call("site.addComment",
				shortUrl == null? "" : ("short_url=" + shortUrl), "text=" + encodedComment);

		} catch (UnsupportedEncodingException e) {
			throw new TransportException(e);
		}
		// The server's reply is not parsed; this overload always returns null.
		return null;
	}


	@Override
	public Comment addComment(String shortUrl, String commentText, String id) throws TransportException {
		try {
			String encodedComment = URLEncoder.encode(commentText, "UTF-8");

			// reply_to is added only when id is non-null, which is what marks the new comment as a
			// reply to an existing one.
			call("site.addComment",
					shortUrl == null? "" : ("short_url=" + shortUrl), "text=" + encodedComment, id == null? "" : ("reply_to=" + id));

		} catch (UnsupportedEncodingException e) {
			throw new TransportException(e);
		}
		return null;
	}

	@Override
	public Comment deleteComment(String shortUrl, String id) throws TransportException {
		// Both identifiers are optional in the query; the response is ignored and the method
		// always returns null.
		call("site.deleteComment", shortUrl == null ? "" : ("short_url=" + shortUrl), id == null ? "" : ("comment_id=" + id));
		return null;
	}

	@Override
	public String addSite(String url, final List<Category> categories, String title, String description, String channel) throws TransportException {
		// Builds a comma-terminated id list, e.g. ids 3 and 7 give "3,7,"; an empty list gives "",
		// which the other overload sends as categories=0.
		String categoryIds = "";
		for(Category category : categories) {
			categoryIds += category.getId() + ",";
		}
		return addSite(url, categoryIds, title, description, channel);
	}

	@Override
	public String addSite(String url, String categoriesIds, String title, String description, String channel) throws TransportException {
		try{

			String encodedDescr;
			// Title and description are encoded only when present, and their parameters are left
			// out entirely when they are null.
			if (description == null){
				encodedDescr = "";
			}else{
				encodedDescr = URLEncoder.encode(description, "UTF-8");
			}
			String encodedTitle;
			if (title == null){
				encodedTitle = "";
			}else{
				encodedTitle = URLEncoder.encode(title, "UTF-8");
			}

			// The url is always encoded, while categoriesIds and channel are appended as given.
			call("site.add", "url=" + URLEncoder.encode(url, "UTF-8"),
					title == null ? "" : ("title=" + encodedTitle),
					description == null ? "" : ("descr="+encodedDescr),
					(TextUtils.isEmpty(categoriesIds)) ? "categories=0" : ("categories=" + categoriesIds),
					channel == null ? "" : "channel="+channel
			);

		}catch (UnsupportedEncodingException e) {
			throw new TransportException(e);
		}

		// The server's reply is not parsed, so this method always returns null.
		return null;
	}

	@Override
	public PagingListHolder<Feed> getFeeds(FeedType feedType, String login,
											String startId, String type) throws TransportException {
		// The feed type is sent as its enum ordinal, and the same index is used to map the reply
		// back, so FeedType's declaration order must match the server's numeric types.
		String response = call("feed.list",
			feedType == null ? "" : "type="+feedType.ordinal(),
			"pic_sizes=235,500,640",
			login == null ? "" : ("login=" + login),
			startId == null ? "" : (type + startId));

		PagingListHolder<Feed> pagingList = new PagingListHolder<Feed>();
		List<Feed> feeds = new ArrayList<Feed>();

		try {
			JSONObject jsonObject = new JSONObject(response);
			// Both boundary ids are required here; a missing first_id or last_id fails the whole
			// page.
			pagingList.setFirstId(jsonObject.getString("first_id"));
			pagingList.setLastId(jsonObject.getString("last_id"));

			JSONArray items = jsonObject.getJSONArray("rows");

			for (int i = 0; i < items.length(); i++) {
				JSONObject feedObject = items.getJSONObject(i);
				Feed feed = new Feed();
				// Each row must contain a site_short object, while the author is optional.
				feed.setSite(parseSite(feedObject.getJSONObject("site_short")));
				if (feedObject.has("author")) {
					feed.setAuthor(parseShortUser(feedObject.getJSONObject("author")));
				}
				feed.setTime(feedObject.getString("feed_time"));
				// The server's type value is used as an array index, so it must lie between 0 and
				// the number of FeedType constants minus one, or ArrayIndexOutOfBoundsException is
				// thrown (not a TransportException).
				feed.setFeedType(FeedType.values()[feedObject.getInt("type")]);

				feeds.add(feed);
			}
			pagingList.setList(feeds);

			return pagingList;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public PagingListHolder<Site> getFavorites(String login, String from_id, String after_id, String show_own) throws TransportException {
		// from_id and after_id are independent optional cursors, and show_own is passed through
		// verbatim; any null argument is left out of the query.
		String response = call("user.getFavorites",
				login == null ? "" : ("login=" + login),
				"pic_sizes=235,500,640",
				from_id == null ? "" : ("from_id=" + from_id),
				after_id == null ? "" : ("after_id=" + after_id),
				show_own == null ? "" : ("show_own=" + show_own)
		);

		PagingListHolder<Site> pagingList = new PagingListHolder<Site>();
		List<Site> sites = new ArrayList<Site>();

		try {
			JSONObject jsonObject = new JSONObject(response);
			pagingList.setFirstId(jsonObject.getString("first_id"));
			pagingList.setLastId(jsonObject.getString("last_id"));

			JSONArray items = jsonObject.getJSONArray("rows");

			for(int i=0; i < items.length(); i++) {
				sites.add(parseSite(items.getJSONObject(i)));
			}

			pagingList.setList(sites);
			return pagingList;

		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public List<Site> getPopulars() throws TransportException {
		// Requests the popular list without paging and expects a bare JSON array of sites.
		String response = call("popular.list", "pic_sizes=235,500,640");
		List<Site> sites = new ArrayList<Site>();

		try {
			JSONArray sitesArray = new JSONArray(response);

			for (int i = 0; i < sitesArray.length(); i++) {
				sites.add(parseSite(sitesArray.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new TransportException(e);
		}
		return sites;
	}

	@Override
	public PagingListHolder<Site> getPopularsHolder(int page) throws TransportException {
		// A page of 1 or less omits the parameter, so pages 0 and 1 fetch the same default page.
		// The holder gets no boundary ids, so callers page by number.
		String response = call("popular.list", "pic_sizes=235,500,640", page > 1 ? ("page="+page) : "");
		List<Site> sites = new ArrayList<Site>();

		try {
			JSONArray sitesArray = new JSONArray(response);

			for (int i = 0; i < sitesArray.length(); i++) {
				sites.add(parseSite(sitesArray.getJSONObject(i)));
			}

			PagingListHolder<Site> sitesHolder = new PagingListHolder<Site>();
			sitesHolder.setList(sites);
			return sitesHolder;

		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public List<User> getNeighbours(boolean full_user) throws TransportException {
		// With full_user false no extra parameter is sent.
		String response = call("user.listNeighbours", full_user ? "full_user=1" : "");
		List<User> users = new ArrayList<User>();

		try {
			JSONArray usersArray = new JSONArray(response);

			for (int i = 0; i < usersArray.length(); i++) {
				users.add(parseUser(usersArray.getJSONObject(i)));
			}
			
		} catch (JSONException e) {
			throw new TransportException(e);
		}

		return users;
	}

    @Override
    public List<User> deleteNeighbour(String neighbourLogin, boolean returnList) throws TransportException {
		// When returnList is false the response is not parsed at all and the method returns null.
		String response = call("user.deleteNeighbour", neighbourLogin != null ? "neighbour_login="+neighbourLogin : "", returnList ? "return_list=1" : "");
        List<User> users = null;

		if(returnList) {
			users = new ArrayList<User>();

			try {
				JSONArray usersArray = new JSONArray(response);

				for (int i = 0; i < usersArray.length(); i++) {
					users.add(parseUser(usersArray.getJSONObject(i)));
				}
			} catch (JSONException e) {
				throw new TransportException(e);
			}
		}
		return users;
    }

    @Override
	public PagingListHolder<User> getSurfers(SurferType surferType,
			String lastId, boolean full_user) throws TransportException {
		String method;

		// FOLLOWER and FOLLOWING select their own server methods; any other value, including null,
		// falls through to the newSurfers listing.
		if (surferType == SurferType.FOLLOWER) {
			method = "user.getFollowers";
		} else if (surferType == SurferType.FOLLOWING) {
			method = "user.getFollowing";
		} else {
			method = "newSurfers";
		}

		// lastId is sent as from_id, so a null lastId requests the first page.
		String response = call(method, 
				lastId == null ? "" : ("from_id=" + lastId),
				full_user ? "full_user=1" : ""
			);

		PagingListHolder<User> holder = new PagingListHolder<User>();

		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray items = jsonObject.getJSONArray("rows");
			List<User> users = new ArrayList<User>();
			holder.setLastId(jsonObject.getString("last_id"));
			holder.setList(users);

			for (int i = 0; i < items.length(); i++) {
				users.add(parseUser(items.getJSONObject(i)));
			}
		} catch (JSONException e) {
			throw new TransportException(e);
		}

		return holder;
	}

    @Override
    public int getFollowingUsersCount() throws TransportException {
        String response = call("user.getFollowingCount");
        try {
            return new JSONObject(response).getInt("count");
        } catch (JSONException e) {
            throw new TransportException(e);
        }
    }

    @Override
    public int getFollowersCount() throws TransportException {
        String response = call("user.getFollowersCount");
        try {
            return new JSONObject(response).getInt("count");
        } catch (JSONException e) {
            throw new TransportException(e);
        }
    }

    @Override
	public boolean follow(String login) throws TransportException {
		String response = call("user.follow", "login=" + login);

		try {
			// Success requires the integer 1 under "success"; unlike vote, a missing key throws
			// TransportException.
			return new JSONObject(response).getInt("success") == 1;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public boolean unfollow(String login) throws TransportException {
		String response = call("user.unfollow", "login=" + login);

		try {
			return new JSONObject(response).getInt("success") == 1;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public User getUser(String login) throws TransportException {
		// A null login omits the parameter and leaves the choice of user to the server.
		String response = call("user.get", "full=1", login == null ? "" : ("login=" + login));

		try {
			// Reads the same base fields as parseUser, plus the email, age and six counters; any
			// missing key fails the whole call.
			JSONObject userObject = new JSONObject(response);

			User user = new User();
			user.setBirthdate(DateUtils.parseDate(userObject.getString("birthdate")));
			user.setCity(userObject.getString("city"));
			user.setCountry(userObject.getString("country"));
			user.setCountryCode(userObject.getString("country_code"));
			user.setFullName(userObject.getString("full_name"));
			user.setShortUser(parseShortUser(userObject.getJSONObject("user_short")));
			user.setAge(userObject.getString("age"));
			user.setEmail(userObject.getString("email"));
			user.setAddedCount(userObject.getInt("added_cnt"));
			user.setLikedCount(userObject.getInt("liked_cnt"));
			user.setFavedCount(userObject.getInt("faved_cnt"));
			user.setCollCount(userObject.getInt("coll_cnt"));
			user.setFollowersCount(userObject.getInt("followers_cnt"));
			user.setFollowingCount(userObject.getInt("following_cnt"));

			return user;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public Site getSiteByUrl(String url) throws TransportException {
		String response;
		try {
			// The full url is URL-encoded, and unlike the short-url lookup no picture sizes are
			// requested.
			response = call("site.get", "url=" + URLEncoder.encode(url, "UTF-8"), "parsed_content=1");
		} catch (UnsupportedEncodingException e) {
			throw new TransportException(e);
		}

		try {
			return parseSite(new JSONObject(response));
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public Site getSiteByShortUrl(String shortUrl) throws TransportException {
		String response = call("site.get", "short_url=" + shortUrl, "pic_sizes=235,500,640", "parsed_content=1");

		try {
			return parseSite(new JSONObject(response));
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public List<Site> getSimilarSites(String shortUrl) throws TransportException {
		String response = call("site.getSimilar", "short_url=" + shortUrl, "pic_sizes=235,500,640", "site_short_descr=1", "parsed_content=1");
		try {
			List<Site> res = new ArrayList<Site>(15);
			// получаем массив json
			JSONArray sitesArray = new JSONArray(response);
			for(int i=0; i<sitesArray.length(); i++) {
				res.add(parseSite(sitesArray.getJSONObject(i)));
			}
			return res;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public String uploadPhoto(InputStream stream) throws TransportException {
		Log.d(LOG_TAG, "Uploading: " + stream);
		// Bypasses call, so no seen-sites parameter is appended and the seen-sites manager is not
		// cleared by an upload.
		String response = httpService.uploadBitmap(String.format("%s?%s=%s",
			"https://service.example/oauth/api", "method", "user.uploadPhoto"), stream);

		Log.d(LOG_TAG, "Upload response: " + response);

		try {
			// On success the server is expected to answer with an object holding avatar_path,
			// which is returned as is.
			return new JSONObject(response).getString("avatar_path");
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public boolean deleteAvatar(boolean delete) throws TransportException {
		// With delete false the request carries no extra parameter; either way the reply must hold
		// an integer "success".
		String response = call("user.uploadPhoto", (delete ? "delete_avatar=1" : ""));

		try {
			return new JSONObject(response).getInt("success") == 1;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public List<Country> getCountries() throws TransportException {
		// The reply is a flat array in which a two-character entry is taken as a country code and
		// the element after it as that country's name, e.g. ["RU","Russia","FR","France"] yields
		// two Country objects.
		String response = call("getList", "list_name=country");

		try {
			List<Country> countries = new ArrayList<Country>();

			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++) {
				String value = jsonArray.getString(i);
				if (value.length() == 2) {
					countries.add(new Country(value, jsonArray.getString(i + 1)));
				}
			}

			return countries;
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public void nop() {
		try {
			// Failures are printed and swallowed; like any request made through call, this still
			// drains the seen-sites list.
			call("nop");
		} catch (TransportException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void saveProfile(String fullName, Date birthDate, String city,
			String countryCode, Boolean male) throws TransportException {
		try {
			// An empty or null field is omitted. The full name and city are URL-encoded, the
			// country code is sent raw, and the birth date is formatted by DateUtils.toJsonString.
			String fullNameParam = Utils.isEmpty(fullName) ? "" : "full_name=" + URLEncoder.encode(fullName, "UTF-8");
			String birthDateParam = (birthDate == null) ? "" : "birthdate=" + DateUtils.toJsonString(birthDate);
			String cityParam = Utils.isEmpty(city) ? "" : "city=" + URLEncoder.encode(city, "UTF-8");
			String countryCodeParam = Utils.isEmpty(countryCode) ? "" : "country_code=" + countryCode;
			// A null male leaves gender unchanged on the request; true is sent as 1 and false as
			// 0.
			call("user.saveProfile",
					fullNameParam, birthDateParam, cityParam, countryCodeParam,
					(male == null) ? "" : "male=" + (male ? 1 : 0));
		} catch (UnsupportedEncodingException e) {
			throw new TransportException(e);
		}
	}

	@Override
	public void registerUser(String email, String login, String password,
			Boolean male, Date birthdate, String fullName, String vk_token,
			String fb_token) throws TransportException {
		String fullNameParam = fullName == null ? "" : "full_name=" + fullName;
		String vkTokenParam = vk_token == null ? "" : "vk_token" + vk_token;
		String fbTokenParam = fb_token == null ? "" : "fb_token=" + fb_token;
	}

	@Override
	public String changePassword(String oldPassword, String newPassword)
			throws TransportException {
		try {
			// Returns the raw response text without parsing it.
			return call("user.changePass",
					"old_password=" + URLEncoder.encode(oldPassword, "UTF-8"),
					"new_password=" + URLEncoder.encode(newPassword, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new TransportException(e);
		}
	}

	/**
	 * Strips the outer bracket pair and then the first and last character of each comma-separated
	 * element, e.g. ["a","b"] becomes a and b; an element containing a comma would be split.
	 */
	private List<String> parseArray(String array) {
		String[] quotedValues = array.substring(1, array.length()-1).split(",");
		List<String> result = new ArrayList<String>();
		for (String quoted : quotedValues) {
			result.add(quoted.substring(1, quoted.length()-1));
		}

		return result;
	}

	/**
	 * The date, id, text and user_short keys are required, while parent is optional and becomes
	 * the replied-to user.
	 */
	private Comment parseComment(JSONObject commentObject) throws JSONException {
		Comment comment = new Comment();

		comment.setDate(DateUtils.parseDateTime(commentObject.getString("date")));
		comment.setId(commentObject.getString("id"));
		comment.setText(commentObject.getString("text"));
		if(commentObject.has("parent")) {
			ShortUser parent = parseShortUser(commentObject.getJSONObject("parent"));
			comment.setParentUser(parent);
		}
		comment.setShortUser(parseShortUser(commentObject.getJSONObject("user_short")));
		return comment;
	}

	/**
	 * Every key read without a has() check is required, so one missing field such as fav_cnt makes
	 * the whole site, and the list it belongs to, fail.
	 */
	private Site parseSite(JSONObject siteObject) throws JSONException, TransportException {
		int vote = siteObject.getInt("vote");
		String categories = siteObject.getString("tags");

		Site site = new Site();
		site.setDate(DateUtils.parseDateTime(siteObject.getString("date")));
		site.setCommentsCount(siteObject.getInt("comments"));
		// The server sends -1, 1 or another number; only -1 and 1 map to DISLIKE and LIKE, and
		// anything else maps to UNSPECIFIED.
		site.setVote(vote == -1 ? Vote.DISLIKE : (vote == 1 ? Vote.LIKE : Vote.UNSPECIFIED));
		if (siteObject.has("feedid"))
			site.setFeedid(siteObject.getString("feedid"));

		site.setLikesCount(siteObject.getInt("like_cnt"));
		// The tags array text is flattened into a plain comma list, e.g. ["3","7"] becomes 3,7.
		site.setCategoriesIds(categories.replace("[", "").replace("]", "").replace("\"", ""));
		site.setViewsCount(siteObject.getInt("views"));
		if (siteObject.has("is_screenshot")) {
			site.setScreenshot(siteObject.getInt("is_screenshot") != 0);
		}
		// parsed_content defaults to an empty string, so callers never receive null for it.
		if(siteObject.has("parsed_content"))
			site.setParsedContent(siteObject.getString("parsed_content"));
		else
			site.setParsedContent("");

		// The thumbnails correspond to the pic_sizes values requested by the callers; each URL and
		// height is set only when present, and heights are kept as strings.
		if(siteObject.has("thumb235"))
			site.setThumbUrl(siteObject.getString("thumb235"));
		if(siteObject.has("thumb_height235"))
			site.setThumbUrlHeight(siteObject.getString("thumb_height235"));
		if(siteObject.has("thumb500"))
			site.setThumbUrl500(siteObject.getString("thumb500"));
		if(siteObject.has("thumb_height500"))
			site.setThumbUrl500Height(siteObject.getString("thumb_height500"));
		if(siteObject.has("thumb640"))
			site.setThumbUrl640(siteObject.getString("thumb640"));
		if(siteObject.has("thumb_height640"))
			site.setThumbUrl640Height(siteObject.getString("thumb_height640"));

		site.setFavorite(siteObject.getInt("fav") == 1);
		site.setUrl(siteObject.getString("url"));
		site.setTitle(siteObject.getString("title"));
		site.setShortUrl(siteObject.getString("short_url"));
		site.setType(siteObject.getString("type"));
		site.setShortUser(parseShortUser(siteObject.getJSONObject("user_short")));
		site.setFavoritesCount(siteObject.getInt("fav_cnt"));
		if (siteObject.has("descr")) {
			site.setDescr(siteObject.getString("descr"));
		}
		if(siteObject.has("surf_url")) {
			site.setSurfUrl(siteObject.getString("surf_url"));
		}
		return site;
	}

	// объект с site_short и descr
	private Site parseFullSite(JSONObject siteObject) throws JSONException, TransportException {
		// Here descr is required, whereas parseSite treats it as optional.
		Site site = parseSite(siteObject.getJSONObject("site_short")); // получаем короткую
		site.setDescr(siteObject.getString("descr")); // парсим полную
		return site;
	}

	private ShortUser parseShortUser(JSONObject userShortObject)
			throws JSONException {
		// ava100 must be present; the literal text "null", in any letter case, is stored as a Java
		// null so that callers can test for a missing avatar.
		String avatarString = userShortObject.getString("ava100");

		ShortUser shortUser = new ShortUser();
		shortUser.setLogin(userShortObject.getString("login"));
		shortUser.setAvatar("null".equalsIgnoreCase(avatarString) ? null : avatarString);
		shortUser.setMale(userShortObject.getInt("male") == 1);
		// has() is checked first, so a missing "following" key yields false instead of throwing.
		shortUser.setFollowing(userShortObject.has("following") && userShortObject.getInt("following") == 1);
		if(userShortObject.has("is_channel"))
			shortUser.setChanel(userShortObject.getInt("is_channel") != 0);
		return shortUser;
	}

	/**
	 * Sets only the base profile fields and the short user; the counters filled in by getUser are
	 * left unset.
	 */
	private User parseUser(JSONObject userObject) throws JSONException {
		User user = new User();
		user.setBirthdate(DateUtils.parseDate(userObject.getString("birthdate")));
		user.setCity(userObject.getString("city"));
		user.setCountry(userObject.getString("country"));
		user.setCountryCode(userObject.getString("country_code"));
		user.setFullName(userObject.getString("full_name"));
		user.setShortUser(parseShortUser(userObject.getJSONObject("user_short")));


		return user;
	}

	private Collection parseCollection(JSONObject collectionObject) throws JSONException, TransportException {
		Collection collection = new Collection();

		// The "following" value is stored as a number, not as a flag.
		collection.setFollowingCount(collectionObject.getInt("following"));
		collection.setFullName(collectionObject.getString("full_name"));
		collection.setLogin(collectionObject.getString("login"));
		collection.setTempLogin(collectionObject.getString("temp_login"));
		collection.setThumbUrl(collectionObject.getString("ava100"));
		collection.setThumbUrl400(collectionObject.getString("ava500"));

		return collection;
	}

	private Social parseSocial(JSONObject social) throws JSONException, TransportException {
		Social soc = new Social();
		// Absent keys become null, which matches the null checks in editSocialConnections, so a
		// parsed Social sent back leaves those fields out.
		soc.setAccess_token(social.has("access_token")? social.getString("access_token") : null);
		soc.setAccess_token_secret(social.has("access_token_secret")? social.getString("access_token_secret") : null);
		soc.setCity(social.has("city")? social.getString("city") : null);
		soc.setCountry(social.has("country")? social.getString("country") : null);
		soc.setDate(social.has("bdate")? social.getString("bdate") : null);
		soc.setDomain(social.has("domain")? social.getString("domain") : null);
		soc.setFirst_name(social.has("first_name")? social.getString("first_name") : null);
		soc.setLast_name(social.has("last_name")? social.getString("last_name") : null);
		soc.setLogin(social.has("login")? social.getString("login") : null);
		soc.setPhoto_big(social.has("photo_big")? social.getString("photo_big") : null);
		try {
			// A post_feed value that is not numeric raises JSONException, which is swallowed here,
			// so that field stays unset while parsing continues with the other fields.
			soc.setPost_feed(social.has("post_feed")? social.getInt("post_feed") : null);
		} catch (JSONException e) {
		}
		soc.setProfile(social.has("profile")? social.getString("profile") : null);
		soc.setSex(social.has("sex")? social.getString("sex") : null);
		soc.setToken(social.has("token")? social.getString("token") : null);
		soc.setUid(social.has("uid")? social.getString("uid") : null);
		return soc;
	}

	/**
	 * Builds the request from the method name and fragments; fragments are appended verbatim, so
	 * any URL encoding must already be done by the caller.
	 */
	private String call(String method, String... params) throws TransportException {
		String request = String.format("%s?%s=%s", "https://service.example/oauth/api", "method", method);
		for(String param : params) {
			// Empty or null fragments are skipped, e.g. call("site.vote", "short_url=ab", "")
			// appends only "&short_url=ab" after the method.
			request += Utils.isEmpty(param) ? "" : String.format("&%s", param);
		}

		// если есть просмотренные сайты, передаём их и очищаем список
		if(RenmeviaApplication.getInstance().getSeenSitesManager().getSeenSitesCount() > 0) {
			// добавим шаблонный параметр помеченного
			request += "&mark_seen=" + RenmeviaApplication.getInstance().getSeenSitesManager()
					.toString();
			// The list is cleared before httpService.get runs, so a request that then throws has
			// still consumed the seen sites.
			RenmeviaApplication.getInstance().getSeenSitesManager().clearSeenSites();
		}
		
		Log.d(LOG_TAG, "request: " + method);
		long now = System.currentTimeMillis();
		String response = httpService.get(request);
		Log.d(LOG_TAG, "response time: " + (System.currentTimeMillis() - now));
		// Responses longer than 1100 characters log only their first 1000; anything up to 1100 is
		// logged in full.
		if (response.length() > 1100) {
			Log.d(LOG_TAG, "response: " + response.substring(0, 1000));
		} else {
			Log.d(LOG_TAG, "response: " + response);
		}
		return response;
	}

	@Override
	public String addToCollection(String url, List<Category> categories,
								  String description) throws TransportException {
		// Makes no request and always returns null.
		return null;
	}

	@Override
	public String getSocialConnectLink(String service) {
		// On a TransportException the error is printed and an empty string is returned; otherwise
		// the raw response text is returned.
		String response = "";
		try {
			response =  call("user.getSocialConnectLink", "service="+service);
		} catch (TransportException e) {
			e.printStackTrace();
		}
		return response;
	}

	@Override
	public void userRegisterToken(String pushToken) {
		try {
			// Any TransportException is ignored, so callers get no sign that registering the token
			// failed.
			call("user.registerToken", "token=" + pushToken);
		} catch (TransportException e) {
		}
	}
}
