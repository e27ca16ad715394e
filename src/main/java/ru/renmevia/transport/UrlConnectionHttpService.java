/*
 * Performs authenticated GET requests and a multipart avatar upload, turning responses into
 * strings or bitmaps. get and getBitmap go through doGet, which picks the Apache HttpClient path
 * below API level 9 and HttpsURLConnection otherwise. The connection path also falls back to
 * HttpClient when getInputStream throws FileNotFoundException. Every request carries a Bearer
 * token read from the shared UserSession at send time, plus an Accept-Language of ru. Any status
 * other than 200 goes to a parseAndThrowError overload, which always ends in an exception, so
 * callers only receive streams from successful responses.
 */
package ru.renmevia.transport;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

import ru.renmevia.UserSession;
import ru.renmevia.ui.support.Utils;

public class UrlConnectionHttpService implements HttpService {

	/**
	 * Connect and read timeout in milliseconds, applied only on the HttpsURLConnection path; the
	 * HttpClient path does not set it here.
	 */
	static final int TIMEOUT = 19000;

	/**
	 * Read on every request, so a token refreshed in the session is used by the next call.
	 */
	private final UserSession userSession;

	public UrlConnectionHttpService(UserSession userSession) {
		this.userSession = userSession;
	}

	/**
	 * MalformedURLException must be caught before IOException, its superclass, or Java rejects the
	 * unreachable handler. The stream is closed in finally on both success and failure.
	 */
	@Override
	public String get(String requestString) throws TransportException {
		InputStream inputStream = null;
		try {
			inputStream = doGet(requestString);
			return streamToString(inputStream);
		} catch (MalformedURLException e) {
			Log.e("UrlConnection", "MalformedURLException", e);
			throw new TransportException(e);
		} catch (IOException e) {
			Log.e("UrlConnection", "IOException", e);
			throw new TransportException(String.format("Error getting data from '%s'.", requestString), e);
		} finally {
			Utils.closeQuietly(inputStream);
		}
	}

	/**
	 * BitmapFactory returns null rather than throwing when the bytes are not a decodable image, so
	 * callers can receive null. Unlike get, failures here are not logged.
	 */
	@Override
	public Bitmap getBitmap(String requestString) throws TransportException {
		InputStream inputStream = null;
		try {
			inputStream = doGet(requestString);
			return BitmapFactory.decodeStream(inputStream);
		} catch (MalformedURLException e) {
			throw new TransportException(e);
		} catch (IOException e) {
			throw new TransportException(String.format("Error getting data from '%s'.", requestString), e);
		} finally {
			Utils.closeQuietly(inputStream);
		}
	}

	/**
	 * Buffers the whole input in memory, then posts it as a multipart part named avatar with file
	 * name avatar.jpg, always over the HttpClient path regardless of API level. The passed stream
	 * is closed in finally, so callers must not reuse it.
	 */
	@Override
	public String uploadBitmap(String url, InputStream bitmapStream) throws TransportException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			Utils.copy(bitmapStream, bos);
			HttpPost postRequest = new HttpPost(url);
			MultipartEntity reqEntity = new MultipartEntity();
			reqEntity.addPart("avatar", new ByteArrayBody(bos.toByteArray(), "avatar.jpg"));
			postRequest.setEntity(reqEntity);
			return Utils.streamToString(getResponseStream(postRequest));
		} catch (IOException e) {
			throw new TransportException(e);
		} finally {
			Utils.closeQuietly(bitmapStream);
		}
	}

	private InputStream doGet(String requestString) throws IOException, TransportException {
		// For example, a device reporting SDK_INT 8 uses HttpGet, while 9 or higher uses
		// HttpsURLConnection.
		if (Build.VERSION.SDK_INT < 9) {
			return getResponseStream(new HttpGet(requestString));
		} else {
			return getResponseStreamWithUrlConnection(requestString);
		}
	}

	/**
	 * Create response by {@link org.apache.http.client.methods.HttpUriRequest} for older SDK
	 */
	private InputStream getResponseStream(HttpUriRequest httpRequest) throws IOException, TransportException {
		// Headers are added before execute so both the GET and the upload POST carry the same
		// authorization and language.
		httpRequest.addHeader("Authorization", getAuthToken());
		httpRequest.addHeader("Accept-Language", "ru");
        DefaultHttpClient httpclient = VerifedHttpClient.getVerifedHttpClient();
        long now = System.currentTimeMillis();
        Log.i("UrlConnectionHttpService", "before httpclient.execute");
        HttpResponse response = httpclient.execute(httpRequest);
        Log.i("UrlConnectionHttpService", "after httpclient.execute");
        Log.d("UrlConnectionHttpService", "httpclient.execute time " + (System.currentTimeMillis() - now));
		// parseAndThrowError never returns normally, so the content stream below is returned only
		// for a 200 response.
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			parseAndThrowError(httpRequest.getURI(), response);
		}
		return response.getEntity().getContent();
	}

    /**
     * Create response by {@link java.net.URL} for android SDK 2.3 and newer
     */
    private InputStream getResponseStreamWithUrlConnection(String requestString) throws IOException,
            TransportException {
        URL u = new URL(requestString);
        // The cast assumes an https URL; an http URL yields a plain HttpURLConnection and a
        // ClassCastException here.
        HttpsURLConnection connection = (HttpsURLConnection) u.openConnection();

        connection.setRequestMethod("GET");

        connection.setRequestProperty("Content-length", "0");
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);

        connection.setDoInput(true);

        connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
        connection.addRequestProperty("Authorization", getAuthToken());
        connection.addRequestProperty("Accept-Language", "ru");

        connection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
        connection.setRequestProperty("Accept", "*/*");

        connection.connect();
        InputStream inputStream;
        try {
            inputStream = connection.getInputStream();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Retries the same URL through HttpClient, whose non-200 handling reads the error body
            // and status line and throws the parsed error.
            return getResponseStream(new HttpGet(requestString));
        }
        // Reached only when getInputStream succeeded, so a code such as 201 or 204 still counts as
        // failure and its body is parsed as an error.
        if (connection.getResponseCode() != HttpStatus.SC_OK) {
            parseAndThrowError(requestString, inputStream);
        }
        return inputStream;
    }

	/**
	 * An empty or missing body gives a TransportException naming the URI, status code and reason
	 * phrase, such as "... 404 Not Found". Otherwise the body must be a JSON object with error and
	 * error_description strings.
	 */
	private void parseAndThrowError(URI requestUri, HttpResponse response) throws IOException, TransportException {
		InputStream inputStream = response.getEntity().getContent();

		String errorLine;

		if (inputStream == null) {
			errorLine = "";
		} else {
			errorLine = streamToString(inputStream);
		}
        Log.d("test","errorLine: "+errorLine);
		if (Utils.isEmpty(errorLine)) {
			throw new TransportException(String.format("Error getting data from '%s'. %d %s", requestUri,
					response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase()));
		}

		try {
			JSONObject jsonObject = new JSONObject(errorLine);
			// getString throws JSONException when a key is missing, so such a body becomes a
			// TransportException wrapping it.
			String errorDescription = jsonObject.getString("error_description");
			String error = jsonObject.getString("error");
			// Always throws, so this overload never returns normally.
			throwRequestException(errorDescription, error);
		} catch (JSONException e) {
			throw new TransportException(e);
		}
	}

    /**
     * Same parsing as the HttpClient overload, but the empty-body message carries only the URL
     * because no status is passed in.
     */
    private void parseAndThrowError(String requestUri, InputStream inputStream) throws IOException, TransportException {
        String errorLine;

        if (inputStream == null) {
            errorLine = "";
        } else {
            errorLine = streamToString(inputStream);
        }
        Log.d("test", "errorLine: " + errorLine);
        if (Utils.isEmpty(errorLine)) {
            throw new TransportException(
                    String.format("Error getting data from '%s'.", requestUri));
        }

        try {
            JSONObject jsonObject = new JSONObject(errorLine);
            String errorDescription = jsonObject.getString("error_description");
            String error = jsonObject.getString("error");
            throwRequestException(errorDescription, error);
        } catch (JSONException e) {
            throw new TransportException(e);
        }
    }

    private void throwRequestException(String errorDescription, String error) throws InvalidRequestException {
        // Only this description, in any letter case, is escalated; every other description becomes
        // a plain InvalidRequestException with the description as its message.
        if ("token is wrong".equalsIgnoreCase(errorDescription)) {
            throw new SevereInvalidRequestException(errorDescription);
        } else {
            throw new InvalidRequestException(errorDescription);
        }
    }

    private String getAuthToken() {
		// For example, a session token abc gives the header value "Bearer abc".
		return "Bearer " + userSession.getAccessToken();
	}

	/**
	 * Copies in 4096-byte chunks until read returns -1, then decodes with the platform default
	 * charset; the input stream is left open for the caller to close.
	 */
	private String streamToString(InputStream in) throws IOException {
		byte[] buffer = new byte[4096];
		int read;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		while ((read = in.read(buffer)) != -1) {
			baos.write(buffer, 0, read);
		}
		baos.close();
		return baos.toString();
	}
}
