/*
 * Supplies ImageWorker's processBitmap by reading the whole response for a URL into memory and
 * decoding it twice: once for bounds only, then with a power-of-two sample size chosen from those
 * bounds. A failed download returns null, which leaves the view unchanged.
 */
package com.EvnoLin.SayTheSameThing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image URL and decodes it no smaller than the square size given, sampling down by
 * powers of two.
 */
public class ImageFetcher extends ImageWorker {
	private LogUtil log = new LogUtil(ImageFetcher.class.getSimpleName());
	private final int mImageWidth;
	private final int mImageHeight;

	public ImageFetcher(Context context, int imageSize) {
		super(context);
		mImageWidth = imageSize;
		mImageHeight = imageSize;
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		byte[] bytes = downloadBytes(String.valueOf(data));
		if (bytes == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
		// no pixels.
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		options.inSampleSize = 1;
		// Doubles while one more halving keeps both sides at or above the target; e.g. 1000x800 at
		// size 200: 500x400 and 250x200 pass, 125x100 fails, so inSampleSize ends at 4.
		while (options.outWidth / (options.inSampleSize * 2) >= mImageWidth
				&& options.outHeight / (options.inSampleSize * 2) >= mImageHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	private byte[] downloadBytes(String urlString) {
		Utils.disableConnectionReuseIfNecessary();
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) new URL(urlString).openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream(), 8192);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			log.e("download failed " + urlString + ": " + e);
			return null;
		} finally {
			// The connection is disconnected whether the read succeeds or throws.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}
}
