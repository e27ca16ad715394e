/*
 * Builds a new Apache DefaultHttpClient on each call, with one timeout shared by connecting and
 * socket reads and with plain HTTP registered on port 80 and HTTPS on port 443.
 */
package ru.renmevia.transport;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class VerifedHttpClient {

	/**
	 * Client for the API hosts: HTTPS verified against the platform's trusted certificates.
	 */
	public static DefaultHttpClient getVerifedHttpClient() {
		HttpParams params = new BasicHttpParams();
		// Both limits use UrlConnectionHttpService.TIMEOUT in milliseconds, so changing that
		// constant changes this client too.
		HttpConnectionParams.setConnectionTimeout(params, UrlConnectionHttpService.TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, UrlConnectionHttpService.TIMEOUT);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		// The library's default SSL socket factory.
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe manager, so one returned client can run requests from several threads at
		// once.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(manager, params);
	}
}
