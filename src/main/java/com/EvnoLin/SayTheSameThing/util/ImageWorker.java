package com.EvnoLin.SayTheSameThing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads a bitmap into an ImageView off the main thread, through the image cache. Subclasses make
 * the bitmap in processBitmap. When no bitmap comes back the view keeps what it showed.
 */
public abstract class ImageWorker {
	private static final int FADE_IN_TIME = 200; // ms
	/**
	 * The latest load for each view, so a recycled view only takes the image it asked for last.
	 * Used on the main thread only.
	 */
	private static final Map<ImageView, BitmapWorkerTask> sTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();
	protected Context mContext;
	private ImageCache mImageCache;
	private boolean mFadeInBitmap = true;
	private volatile boolean mExitTasksEarly = false;

	protected ImageWorker(Context context) {
		mContext = context;
	}

	public void loadImage(Object data, ImageView imageView) {
		BitmapWorkerTask previous = sTasks.remove(imageView);
		if (previous != null) {
			previous.cancel(false);
		}
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(String.valueOf(data));
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		sTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
	}

	public void setImageCache(ImageCache cacheCallback) {
		mImageCache = cacheCallback;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	/**
	 * While true (the screen is paused) pending loads do no more work and set no image.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
	}

	/**
	 * Makes the bitmap for data (for example downloads and decodes a URL); null on failure.
	 * Runs on a background thread.
	 */
	protected abstract Bitmap processBitmap(Object data);

	private class BitmapWorkerTask extends AsyncTask<Object, Void, Bitmap> {
		private final WeakReference<ImageView> mImageViewReference;

		BitmapWorkerTask(ImageView imageView) {
			mImageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			String key = String.valueOf(params[0]);
			Bitmap bitmap = null;
			if (mImageCache != null && !isCancelled() && !mExitTasksEarly) {
				bitmap = mImageCache.getBitmapFromDiskCache(key);
			}
			if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
				bitmap = processBitmap(params[0]);
			}
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToCache(key, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = mImageViewReference.get();
			if (imageView == null || sTasks.get(imageView) != this) {
				return;
			}
			sTasks.remove(imageView);
			if (bitmap != null && !mExitTasksEarly) {
				imageView.setImageBitmap(bitmap);
				if (mFadeInBitmap) {
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(FADE_IN_TIME);
					imageView.startAnimation(fadeIn);
				}
			}
		}
	}
}
