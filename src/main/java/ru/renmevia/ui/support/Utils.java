/*
 * Static helpers shared across the app's screens: activity navigation, toasts, input checks,
 * stream, hashing and list utilities, and the network calls that obtain access tokens or register
 * a user. Each token or registration request builds a form body, signs it with a matching calc
 * method (an MD5 over the sorted parameters plus a secret), posts it through VerifedHttpClient,
 * reads the body with streamToString and parses it as JSON. Other helpers turn Site and Collection
 * paging holders into Feed holders, persist objects by Java serialization in private files, save
 * downloaded images to external storage, and rescale bitmaps and CSS font sizes. Shared static
 * state is the last server-error toast, one image loader and the stub colour palette.
 */
package ru.renmevia.ui.support;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renmevia.PagingListHolder;
import ru.renmevia.R;
import ru.renmevia.RenmeviaApplication;
import ru.renmevia.model.Collection;
import ru.renmevia.model.Feed;
import ru.renmevia.model.FeedType;
import ru.renmevia.model.ShortUser;
import ru.renmevia.model.Site;
import ru.renmevia.transport.VerifedHttpClient;
import ru.renmevia.ui.NewMainActivity;
import ru.renmevia.ui.PreLoginActivity;
import ru.renmevia.ui.SurfPreviewActivity;

public class Utils {
	
	/**
	 * One loader instance serves every loadImageAsync call, so whatever it caches or queues is
	 * shared app-wide.
	 */
	private static final ImageViewLoader IMAGE_LOADER = new ImageViewLoader();
	
	/**
	 * Palette indexed by getStubColor; its length is the modulus, so adding or removing a colour
	 * reshuffles which colour each name gets.
	 */
	public final static int[] STUB_COLORS = { Color.parseColor("#A8E2FF"),
											  Color.parseColor("#7EB8DD"),
											  Color.parseColor("#6E90A5"),
											  Color.parseColor("#D6DDA1"),
											  Color.parseColor("#CDDA67"),
											  Color.parseColor("#B5D0B3") };
	
	public static final String FLURRY_KEY = "YOUR_FLURRY_KEY";
	
	/**
	 * Holds the last toast shown by showServerUnavailable so the next call can cancel it first.
	 */
	private static Toast mServerErrorToast;
	
	/**
	 * Picks a stable colour per name: hashCode % 6 lies in -5..5 and abs maps it to 0..5, e.g. a
	 * hash of -7 gives -1, then index 1. A null name yields 0 rather than a palette colour.
	 */
	public static int getStubColor(String viewName) {
		return viewName == null ? 0 : STUB_COLORS[Math.abs(viewName.hashCode() % STUB_COLORS.length)];
	}
	
	/**
	 * Converts using the screen density and truncates toward zero, e.g. 16 dp at density 1.5 is 24
	 * px and 15 dp at 1.5 is 22.5, giving 22.
	 */
	public static int dpToPx(Resources res, int dp) {
		DisplayMetrics displayMetrics = res.getDisplayMetrics();
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}
	
	public static void loadImageAsync(String imageUrl, ImageView view) {
		IMAGE_LOADER.load(imageUrl, view);
	}

    /**
     * Ends the session before starting the pre-login screen, so that screen never sees a logged-in
     * user.
     */
    public static void doLogout(Context currentContext) {
        Log.d("test", "Logout requested from context: " + currentContext);
        RenmeviaApplication.getInstance().getUserSession().logout();
        // CLEAR_TOP together with NEW_TASK lets this start from a non-Activity context as well.
        startClearSingleTop(currentContext, PreLoginActivity.class);
        // A non-Activity context fails the cast; the exception is caught and printed, so logout
        // still completes.
        try {
        	((Activity) currentContext).finish();
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    public static void goToMain(Context currentContext) {
        Log.i("goToMain", currentContext.getClass().getName());
        startClearSingleTop(currentContext, NewMainActivity.class);
    }    
    
    public static void goToSurf(Context currentContext) {
        Log.i("goToSurf", currentContext.getClass().getName());
        // commit writes synchronously, so the flag is stored before the surf activity starts and
        // can read it.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(currentContext.getApplicationContext());
        SharedPreferences.Editor spEditor = prefs.edit();
        spEditor.putBoolean("new_serf", true);
        spEditor.commit();
        Intent intent = new Intent(currentContext, SurfPreviewActivity.class);
        // A saved URL is handed over once and then the saved flag is cleared, so a later visit
        // starts without it.
        if (RenmeviaApplication.getInstance().getSettings().isSaved()) {
            
            intent.putExtra("saved_url", RenmeviaApplication.getInstance().getSettings().getSavedUrl());                    
            RenmeviaApplication.getInstance().getSettings().setSaved(false);                    
        }
        // CLEAR_TOP without NEW_TASK, so the context is expected to be able to start activities
        // directly.
        startClearTop(currentContext, intent);
    }
    
    public static void showServerUnavailable(Context context) {
    	// Cancelling the previous toast keeps rapid repeated failures from queueing a line of
    	// identical toasts.
    	if (mServerErrorToast != null ) {
    		mServerErrorToast.cancel();
    	}
        mServerErrorToast = Toast.makeText(context, R.string.no_internet_connection, Toast.LENGTH_SHORT);
        mServerErrorToast.show();
    }
    
    /**
     * Returns the first key whose value equals the given one in the map's iteration order; value
     * must be non-null because equals is called on it.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        //if value doesn't exist then default value
        T v = null;
        for(T vv:map.keySet()){
            v = vv;
            break;
        }
        return v;
    }
    
    /**
     * Whitespace-only strings count as empty, e.g. "  " returns true.
     */
    public static boolean isEmpty(String string) {
        return string == null || "".equals(string.trim());
    }
    
    /**
     * Null is ignored; an IOException from close is rethrown unchecked, so callers still see a
     * close failure.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Reads in 4 KB chunks until end of stream and decodes with the platform default charset; the
     * input stream is left open for the caller.
     */
    public static String streamToString(InputStream is) throws IOException {
        byte[] bytes = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int read = 0;
        while ((read = is.read(bytes)) != -1) {
            baos.write(bytes, 0, read);
        }
        baos.close();
        return baos.toString();
    }
    
    /**
     * getBytes uses the default charset, so the same text could hash differently under another
     * default; the result is always 32 lowercase hex characters.
     */
    public static String computeMD5(String string) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(string.getBytes());
            return bytesToHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
    
    public static interface Predicate<T> {
        boolean evaluate(T object);
    }
    
    /**
     * Builds a new LinkedList in the input's order; the input list is not modified.
     */
    public static <T> List<T> filter(List<T> list, Predicate<T> predicate) {
        List<T> res = new LinkedList<T>();
        for (T object : list) {
            if (predicate.evaluate(object)) {
                res.add(object);
            }
        }
        return res;
    }
    
    /**
     * Returns the total byte count copied; neither stream is closed or flushed here.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        long count = 0;
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
    
    private static String bytesToHexString(byte[] bytes) {
        StringBuffer hexString = new StringBuffer();
        for (byte aByte : bytes) {
            // For a byte, %02x prints the unsigned value, e.g. 10 becomes "0a" and -1 becomes
            // "ff", so every byte contributes two characters.
            String hex = String.format("%02x", aByte);
            hexString.append(hex);
        }
        return hexString.toString();
    }
    
    private static void startClearSingleTop(Context context, Class<?> clazz) {
        Intent intent = new Intent(context, clazz);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);        
    }
    
    private static void startClearTop(Context context, Class<?> clazz) {
        context.startActivity(new Intent(context, clazz).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    private static void startClearTop(Context context, Intent intent) {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }
    
    /**
     * The grant type travels in the query string yet is still part of the signature; the HTTP
     * status is only logged, and any non-JSON body makes the JSONObject constructor throw.
     */
    public static JSONObject requestAccessTokenFB (String fbAccessToken) throws Exception {
        String url = "https://links.example/oauth/authorize?grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Afb_token";       
        HttpClient httpclient = VerifedHttpClient.getVerifedHttpClient();
        HttpResponse response;
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("fb_token", fbAccessToken));
        nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
        // The signature is computed over the raw token value while the body below is URL-encoded.
        String sig = calcSigFB(fbAccessToken);
            httppost.addHeader("Authorization", "Basic " + sig);
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            response = httpclient.execute(httppost);

            Log.d("test", "response code:" + response.getStatusLine().getStatusCode());
            String resultContent = Utils.streamToString(response.getEntity().getContent());
            Log.d("test", "resultContent length: " + resultContent.length());
            return new JSONObject(resultContent);
    }
    
    /**
     * Sorting fixes the order independent of the array literal: "client_id…" before "fb_token…"
     * before "grant_type…", by first letters c, f, g; each part ends with "&" and the secret is
     * appended last before hashing.
     */
    private static String calcSigFB(String fbAccessToken) {
        String params[] = { "grant_type=urn:ietf:params:oauth:grant-type:fb_token", "client_id=YOUR_CLIENT_ID", "fb_token=" + fbAccessToken };
        Arrays.sort(params);
        String result = "";
        for (String s : params) {
            result += s + "&"; 
        }
        result += "secret=YOUR_CLIENT_SECRET";
        result = computeMD5(result);
        return result;
    }
     
    
    /**
     * Same flow as the token request above, with username, password and client_id in the body and
     * the password grant in the query string.
     */
    public static JSONObject requestAccessToken (String pass, String login) throws IOException, JSONException {
        DefaultHttpClient httpclient = VerifedHttpClient.getVerifedHttpClient();
        HttpResponse response;
        String url = "https://links.example/oauth/authorize?grant_type=password";
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("username", login));
        nameValuePairs.add(new BasicNameValuePair("password", pass));
        nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
        String sig = calcSig(pass, login);
            httppost.addHeader("Authorization", "Basic " + sig);
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            response = httpclient.execute(httppost);

            Log.d("test", "response code:" + response.getStatusLine().getStatusCode());
            String resultContent = Utils.streamToString(response.getEntity().getContent());
            Log.d("test", "resultContent length: " + resultContent.length());
            return new JSONObject(resultContent);
    }
	
	/**
	 * sex must be non-null because it is unboxed; optional fields are sent only when non-null, and
	 * VK fields only when both token and uid are present.
	 */
	public static JSONObject requestRegisterToken (String email, String login,
	                                               String pass, Boolean sex,
	                                               Date birthdate, String token,
	                                               String vk_token,
	                                               String vk_uid,
	                                               String full_name) throws IOException, JSONException {
        HttpClient httpclient = VerifedHttpClient.getVerifedHttpClient();
        HttpResponse response;
	    String url = "https://www.links.example/oauth/api?method=register";
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("method", "register"));
        nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
        nameValuePairs.add(new BasicNameValuePair("email", email));
        nameValuePairs.add(new BasicNameValuePair("login",login));
        if (pass != null) {
            nameValuePairs.add(new BasicNameValuePair("pass", pass));
        }
        nameValuePairs.add(new BasicNameValuePair("sex", (sex) ? 1 + "" : 0 + "" ));
        nameValuePairs.add(new BasicNameValuePair("birthdate", DateUtils.toJsonString(birthdate)));
        if (token != null) {
            nameValuePairs.add(new BasicNameValuePair("fb_token", token));
        }
        if (vk_token != null && vk_uid != null) {
            nameValuePairs.add(new BasicNameValuePair("vk_token", vk_token));
            nameValuePairs.add(new BasicNameValuePair("vk_uid", vk_uid));
        }
        if (full_name != null) {
            nameValuePairs.add(new BasicNameValuePair("full_name", full_name));
        }
        // Computed from the same values as the body so the server can recompute it; the body is
        // encoded as UTF-8 while the MD5 input uses the default charset.
        String sig = calcSigReg(email, login, pass, sex, birthdate, token, vk_token, vk_uid, full_name);
        HttpPost httppost = new HttpPost(url);
        httppost.addHeader("Authorization", "Basic " + sig);
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
        response = httpclient.execute(httppost);

        Log.d("test", "response code:" + response.getStatusLine().getStatusCode());
        String resultContent = Utils.streamToString(response.getEntity().getContent());
        Log.d("test", "resultContent length: " + resultContent.length());
        return new JSONObject(resultContent);
	}

    private static String calcSigReg(String email, String login, String pass,
            Boolean sex, Date birthdate, String token, String vk_token,
            String vk_uid, String full_name) {
        // Absent optional fields become empty strings so the array keeps a fixed size.
        String params[] = { "email=" + email, "client_id=YOUR_CLIENT_ID",
                (pass == null) ? "" : "pass=" + pass, "method=register",
                "login=" + login, "sex=" + ((sex) ? 1 : 0),
                "birthdate=" + DateUtils.toJsonString(birthdate),
                (token == null) ? "" : "fb_token=" + token,
                (vk_token == null) ? "" : "vk_token=" + vk_token,
                (vk_uid == null) ? "" : "vk_uid=" + vk_uid,
                (full_name == null) ? "" : "full_name=" + full_name };
        // Empty strings sort first and are skipped when joining; present entries then follow in
        // name order, e.g. birthdate, client_id, email, login, method, sex.
        Arrays.sort(params);
        String result = "";
        for (String s : params) {
            result += ((s.equals("")) ? "" : s + "&");
        }
        result += "secret=YOUR_CLIENT_SECRET";
        result = computeMD5(result);
        return result;
    }
    
    /**
     * Sorted order is client_id, grant_type, password, username (first letters c, g, p, u), giving
     * "client_id=…&grant_type=password&password=…&username=…&secret=…" before hashing.
     */
    public static String calcSig(String pass, String login) {
        String params[] = { "grant_type=password", "client_id=YOUR_CLIENT_ID", "password=" + pass, "username=" + login };
        Arrays.sort(params);
        String result = "";
        for (String s : params) {
            result += s + "&"; 
        }
        result += "secret=YOUR_CLIENT_SECRET";
        result = computeMD5(result);
        return result;
     }
                    
    /**
     * url is a method name placed after the fixed API path and uid is appended as the entire raw
     * query string, so the caller must supply it already formatted and encoded; the raw body is
     * returned unparsed.
     */
    public static String requestVkUserInfo (String uid, String url) throws IOException, JSONException {
        HttpClient httpclient = VerifedHttpClient.getVerifedHttpClient();
        HttpResponse response;
        url = "https://api.vk.com/method/" + url + "?" + uid;
        HttpGet httpget = new HttpGet(url);
        response = httpclient.execute(httpget);
        return Utils.streamToString(response.getEntity().getContent());
    }
    
    /**
     * Same flow as the FB token request but the VK key is sent under the field name code.
     */
    public static JSONObject requestAccessTokenVk (String vk_key) throws IOException, JSONException {
        String url = "https://links.example/oauth/authorize?grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Avk_token";       
        HttpClient httpclient = VerifedHttpClient.getVerifedHttpClient();
        HttpResponse response;
        HttpPost httppost = new HttpPost(url);

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("code", vk_key));
        nameValuePairs.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
        String sig = calcSigVk(vk_key);
            httppost.addHeader("Authorization", "Basic " + sig);
            
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            response = httpclient.execute(httppost);

            Log.d("request_token_vk", "response code:" + response.getStatusLine().getStatusCode());
            String resultContent = Utils.streamToString(response.getEntity().getContent());
            Log.d("request_token_vk", "resultContent length: " + resultContent.length());
            return new JSONObject(resultContent);
    }

    /**
     * Sorted order is client_id, code, grant_type: "cl" sorts before "co", and both before "g".
     */
    private static String calcSigVk(String vk_key) {
        String params[] = { "grant_type=urn:ietf:params:oauth:grant-type:vk_token", "client_id=YOUR_CLIENT_ID", "code=" + vk_key };
        Arrays.sort(params);
        String result = "";
        for (String s : params) {
            result += s + "&"; 
        }
        result += "secret=YOUR_CLIENT_SECRET";
        result = computeMD5(result);
        return result;
    }
     
    
    /**
     * MODE_PRIVATE replaces any existing file of that name; sync forces the bytes to storage
     * before close; write errors are only logged.
     */
    public static void saveObject (Context context, Object obj, String fileName)
    {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(obj);
            oos.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            Log.e("ERROR_WRITE", e.getMessage());
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException ignored) {
            }
        }
     }
    
    /**
     * Returns null when the file does not exist, but after a read or class failure returns a plain
     * new Object(), so callers should check the type with instanceof rather than only for null.
     */
    public static Object loadObject (Context context, String fileName) {
        Object obj = new Object();
        FileInputStream fis = null;
        try {
            fis = context.openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            obj = ois.readObject();
        } catch(FileNotFoundException e) {
        	obj = null;
        } catch (IOException e) {
            Log.e("ERROR_LOAD", e.getMessage());
        } catch (ClassNotFoundException ignored) {     
        } finally {
            closeQuietly(fis);
        }
        return obj;
    }
    
    /**
     * Removes HZ feeds in place and returns the same holder; the i-- re-examines the element that
     * shifted into slot i, e.g. [HZ, HZ, A] becomes [A] rather than [HZ, A].
     */
    public static PagingListHolder<Feed> clearFeeds (PagingListHolder<Feed> feeds) {
        for (int i = 0; i < feeds.getList().size(); i++) {
            if (feeds.getList().get(i).getFeedType() == FeedType.HZ) {
                feeds.getList().remove(i);
                i--;
            }
        }                   
        return feeds;
    }
    
    public static boolean checkEmail (String email) {
        return true;
    }
    
    /**
     * Accepts six or more characters; a null password throws.
     */
    public static boolean checkPassword (String password) {
        return (password.length() >= 6) ? true : false;
    }
    
    /**
     * Rejects logins shorter than three characters or containing a space before the letter check
     * below.
     */
    public static boolean checkLogin (String login) {
        if (login.length() < 3 || login.contains(" "))
        {
            return false; 
        }
        else 
        {
            // logins containing Cyrillic letters are rejected
            Pattern p = Pattern.compile(".*[\u0430-\u044f\u0410-\u044f]+.*");
            Matcher m = p.matcher(login);
            return (m.matches()) ? false : true;
        }
    }
    
    /**
     * Requires the whole string to be one run of non-whitespace characters, so "a b" and "" are
     * rejected.
     */
    public static boolean checkUrl (String url) {
        Pattern p = Pattern.compile("[\\S]+");
        Matcher m = p.matcher(url);
        return (m.matches() && url.length() > 0 ) ? true : false;
    }
    
    /**
     * Accepts any text without a newline, including the empty string.
     */
    public static boolean checkComment (String comment) {
    	Pattern p = Pattern.compile("[^\n]*");
        Matcher m = p.matcher(comment);
        return (m.matches()) ? true : false;
    }

    /**
     * Keeps letters, digits and dots and turns every other character into "_", e.g. "my pic-1.jpg"
     * becomes "my_pic_1.jpg".
     */
    private static String delNoDigOrLet (String word) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            if (Character.isLetterOrDigit(word.charAt(i)) || word.charAt(i) == '.') {
                sb.append(word.charAt(i));
            } else sb.append("_");
        }
        return sb.toString();
    }
    
    /**
     * Uses its own client with 10-second connect and read timeouts and redirects off, so a
     * redirect response is not followed.
     */
    public static String downloadImageAndSave (Context context, String url) throws IOException {
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    	HttpConnectionParams.setSoTimeout(httpParameters, 10000);
    	HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
    	HttpClientParams.setRedirecting(httpParameters, false);
    	HttpProtocolParams.setUserAgent(httpParameters, "some_randome_user_agent");
    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    	ClientConnectionManager manager = new ThreadSafeClientConnManager(httpParameters, schemeRegistry);
    	DefaultHttpClient httpClient = new DefaultHttpClient(manager, httpParameters);
    	HttpGet httpRequest = new HttpGet(url);
    	HttpResponse response = httpClient.execute(httpRequest);
    	HttpEntity entity = response.getEntity();
    	// The buffered entity lets the body be read fully before the target file is chosen and
    	// opened.
    	BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
    	InputStream input = bufHttpEntity.getContent();
    	String fileName;
    	File file;
		try {
    		// mkdirs returns false when the folder already exists, so success is judged by exists
    		// afterwards.
    		File path = new File(Environment.getExternalStorageDirectory()
    		                    + File.separator + "LinkSaver" + File.separator);
    		                    path.mkdirs();
    		                    if (!path.exists()) {
    		                        throw new IOException();
    		                    }
    		                    // File name steps, e.g. ".../Photo%201.JPG?s=2": last segment
    		                    // "Photo%201.JPG?s=2", query cut and lowercased to
    		                    // "photo%201.jpg", then cleaned to "photo_201.jpg"; lowercasing
    		                    // happens only when a query was present.
    		                    fileName = url.substring(url.lastIndexOf("/") + 1);
    		                    if (fileName.indexOf("?") >= 0) {
    		                        fileName = fileName.substring(0, fileName.indexOf("?")).toLowerCase();
    		                    }
    		                    fileName = delNoDigOrLet(fileName);
    		                    while (fileName.indexOf("__") > 0) {
    		                        fileName = fileName.replace("__", "_");
    		                    }
    		                    file = new File(path, fileName);
    		                    // Existing files are never overwritten: "a.jpg" becomes
    		                    // "copy_a.jpg", then "copy_copy_a.jpg", until a free name is
    		                    // found.
    		                    while (file.exists()) {
    		                        fileName = "copy_" + fileName; 
    		                        file = new File(path, fileName);
    		                    }
    		                    OutputStream output = new FileOutputStream(file);
    		                    try {
    		                        final byte[] buffer = new byte[50 * 1024];
    		                        int bytesRead = 0;
    		                        while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
    		                            output.write(buffer, 0, bytesRead);
    		                        }
    		                    } finally {
    		                    	// Runs in finally, so the media scanner is asked to index the
    		                    	// file even if writing stopped part-way.
    		                    	MediaScannerConnection.scanFile(context,
    	    						        new String[] { file.toString() }, null,
    	    						        null);
    		                        output.flush();
    								output.close();
    		                    }
    	} finally {
    		input.close();
    	}
		return file.getPath();
    }
    
    /**
     * Detaches background drawable callbacks through the whole view tree and empties each
     * container so the views can be released.
     */
    public static void unbindDrawables(View view)
    {
         if (view!=null)
         {
                 if (view.getBackground()!=null)  
                 { 
                       view.getBackground().setCallback(null);
                 }

                 // AdapterView is excluded because its removeAllViews throws
                 // UnsupportedOperationException; its own background is still detached but its
                 // children are left alone.
                 if (view instanceof ViewGroup && !(view instanceof AdapterView))  
                 { 
                       for (int i=0; i<((ViewGroup) view).getChildCount(); i++)  
                       { 
                            unbindDrawables(((ViewGroup) view).getChildAt(i)); 
                       } 

                       ((ViewGroup) view).removeAllViews();  
                 }  
         }
    }
    
    /**
     * Wraps each Site in a Feed of the given type, in the same order; a non-null author replaces
     * each site's own user, and the holder's paging ids are carried over.
     */
    public static PagingListHolder<Feed> packSites (PagingListHolder<Site> sites, 
            FeedType type, 
            ShortUser author) {
                List<Feed> feeds = new ArrayList<Feed>();                
                int i = 0;
                for (Site site : sites.getList()) {
                    Feed feed = new Feed();
                    feed.setSite(site);
                    if (author != null) {
                        feed.setAuthor(author);
                    }
                    else feed.setAuthor(site.getShortUser());
                    feed.setFeedType(type);
                    feeds.add(i, feed);                   
                    i++;
                }
                return new PagingListHolder<Feed>(feeds, sites.getLastId(), sites.getFirstId());
    }
    
    /**
     * Defaults the feed type to FAVOURITES and keeps each site's own author.
     */
    public static PagingListHolder<Feed> packSites (PagingListHolder<Site> sites) {
    	return packSites(sites, FeedType.FAVOURITES);
    }
    
    public static PagingListHolder<Feed> packSites (PagingListHolder<Site> sites, FeedType type) {
    	return packSites(sites, type, null);
    }
    
    /**
     * Builds a placeholder Site per collection so collections can be shown as feeds: the 400
     * thumbnail fills the 640 slot, the full name becomes the title and the temp login the
     * description; the feed type is left unset.
     */
    public static PagingListHolder<Feed> packCollections (PagingListHolder<Collection> collections) {
        List<Feed> feeds = new ArrayList<Feed>();                
        int i = 0;
        for (Collection collection : collections.getList()) {
            Feed feed = new Feed();
            feed.setSite(new Site());
            feed.getSite().setShortUser(new ShortUser());
            feed.getSite().setThumbUrl(collection.getThumbUrl());
            feed.getSite().setThumbUrl640(collection.getThumbUrl400());
            feed.getSite().setTitle(collection.getFullName());
            feed.getSite().setDescr(collection.getTempLogin());
            feed.getSite().getShortUser().setLogin(collection.getLogin());
            feeds.add(i, feed);                   
            i++;
        }
        return new PagingListHolder<Feed>(feeds, collections.getLastId(), collections.getFirstId());
    }


	/**
	 * Returns null when no extension is found or the extension has no known MIME type.
	 */
	public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
	}
    /**
     * Scales so the longer side equals maxSize and keeps the aspect ratio, e.g. 800x400 with 200
     * gives ratio 2 and 200x100; a square goes to maxSize on both sides, and smaller images are
     * enlarged.
     */
    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }
    /**
     * Loads the style.css asset whole, sizing the buffer by available() and filling it with one
     * read, then multiplies every pixel font size by the screen density.
     */
    public static String getCssString(Context context, float density) {
     	byte[] buffer = null;
    	try {
			InputStream is = context.getAssets().open("style.css");
			buffer = new byte[is.available()];
	    	is.read(buffer);
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	String ret = new String(buffer);
    	int index = ret.indexOf("font-size:");
    	while (index >= 0) {
    		// Each "font-size:" must be followed by "px;" with an integer after the last space,
    		// e.g. "font-size: 12px;" at density 2 gives str "font-size: 12", value 12, and
    		// becomes "font-size: 24px;".
    		String str = ret.substring(index,ret.indexOf("px;",index));
    		Log.i("font",str);
    		int res = Integer.parseInt(str.substring(str.lastIndexOf(32)+1,str.length()));
    		ret = ret.substring(0, index) + "font-size: " + (int)(res * density) + ret.substring(index + str.length());
    		// Searching from index+1 skips the rule just rewritten, so each size is scaled exactly
    		// once.
    		index = ret.indexOf("font-size:", index+1);
    	}
		return ret;
    }
}
