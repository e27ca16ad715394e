/*
 * Fetches images from URLs for HTML text rendering: getDrawable calls loadBitmap, then wraps the
 * bitmap in a drawable sized to its pixel dimensions. Download failures are logged and yield null.
 */
package ru.renmevia.ui.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class WebImageGetter implements Html.ImageGetter {

    @Override
    public Drawable getDrawable(String source) {
        Drawable drawable = null;
        try {
            final Bitmap bitmap = loadBitmap(source);
            // decodeStream returns null for undecodable data, so the drawable then stays null as
            // well.
            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
                // Without bounds a drawable is zero by zero and would render invisibly.
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            }
        } catch (IOException e) {
            Log.e("WebImageGetter", String.format("Impossible download image from '%s'", source), e);
        }
        return drawable;
    }

    public static Bitmap loadBitmap(String source) throws IOException {
        BufferedInputStream is = null;
        try {
            URLConnection connection = new URL(source).openConnection();
            is = new BufferedInputStream(connection.getInputStream(), 8192);
            return BitmapFactory.decodeStream(is);
        } finally {
            // Runs whether decoding succeeded or threw, releasing the stream either way.
            Utils.closeQuietly(is);
        }
    }
}
