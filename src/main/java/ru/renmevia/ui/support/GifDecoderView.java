package ru.renmevia.ui.support;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView for GIF images: decodes the stream (off the UI thread) and shows its first frame.
 */
public class GifDecoderView extends ImageView {

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private Bitmap mBitmap;

	private final Runnable mShowFrame = new Runnable() {
		@Override
		public void run() {
			setImageBitmap(mBitmap);
		}
	};

	public GifDecoderView(Context context) {
		super(context);
	}

	public GifDecoderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Decodes the image on the calling thread and shows it on the UI thread. Closes the stream.
	 */
	public void setStream(InputStream stream) throws IOException {
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(stream);
		} finally {
			stream.close();
		}
		if (bitmap == null) {
			throw new IOException("Cannot decode image");
		}
		mBitmap = bitmap;
		mHandler.post(mShowFrame);
	}

	public int getGifWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	public int getGifHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}

	/**
	 * Cancels showing a frame that is not shown yet.
	 */
	public void stopRendering() {
		mHandler.removeCallbacks(mShowFrame);
	}

	public void clear() {
		mBitmap = null;
	}
}
