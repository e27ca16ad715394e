/*
 * Fetches a bitmap from a URL through WebImageGetter.loadBitmap on a background task, then sets it
 * on the view on the UI thread.
 */
package ru.renmevia.ui.support;

import java.io.IOException;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

public class ImageViewLoader {

	public void load(final String url, final ImageView view) {
		new AsyncTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					return WebImageGetter.loadBitmap(url);
				} catch (IOException e) {
					Log.e("ImageViewLoader", "Cannot load image " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// A null bitmap means loading failed, so the view keeps whatever it showed before.
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
