/*
 * Declares fetching a response as text or a decoded bitmap, and uploading an image stream,
 * reporting failures as TransportException.
 */
package ru.renmevia.transport;

import android.graphics.Bitmap;

import java.io.InputStream;

public interface HttpService {

	String get(String requestString) throws TransportException;

	Bitmap getBitmap(String requestString) throws TransportException;

	String uploadBitmap(String url, InputStream bitmapStream) throws TransportException;
}
