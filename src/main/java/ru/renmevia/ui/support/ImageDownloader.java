/*
 * Downloads and saves one image in the background through Utils.downloadImageAndSave. It then
 * shows the saved path in a toast, or a failure toast when the save throws or returns null. Only
 * the first URL passed to execute is used.
 */
package ru.renmevia.ui.support;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

/**
 * Saves an image from the web ("Сохранить изображение" of the long-press menu).
 */
public class ImageDownloader extends AsyncTask<String, Void, String> {

	private Context mContext;

	public ImageDownloader(Context context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			return Utils.downloadImageAndSave(mContext, urls[0]);
		} catch (Exception e) {
			Log.e("ImageDownloader", "Cannot save image " + urls[0], e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		if (path != null) {
			Toast.makeText(mContext, "Изображение сохранено: " + path, Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(mContext, "Не удалось сохранить изображение", Toast.LENGTH_SHORT).show();
		}
	}
}
