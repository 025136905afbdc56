/*
 * Keeps one two-level bitmap cache per cache directory: a memory LRU limited to 3 MiB of pixel
 * data, in front of a DiskLruCache limited to 10 MiB. findOrCreateCache hands out the shared
 * instance. Callers look in memory first, then on disk, and addBitmapToCache stores a new bitmap
 * in both.
 */
package com.EvnoLin.SayTheSameThing.util;

import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.LruCache;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Bitmaps by key (the URL) in memory and on disk. Caches are shared by their directory, so every
 * screen asking for "images" gets the same one.
 */
public class ImageCache {
	private static final int MEMORY_CACHE_SIZE = 3 * 1024 * 1024; // bytes
	private static final int DISK_CACHE_SIZE = 10 * 1024 * 1024; // bytes
	private static final Map<String, ImageCache> sCaches = new HashMap<String, ImageCache>();
	private final LruCache<String, Bitmap> mMemoryCache;
	private final DiskLruCache mDiskCache;

	private ImageCache(FragmentActivity activity, File cacheDir) {
		mDiskCache = DiskLruCache.openCache(activity, cacheDir, DISK_CACHE_SIZE);
		mMemoryCache = new LruCache<String, Bitmap>(MEMORY_CACHE_SIZE) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Sizes entries in bytes to match the byte limit; e.g. a 100x100 ARGB_8888 bitmap
				// has 400 bytes per row, times 100 rows gives 40000.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static synchronized ImageCache findOrCreateCache(FragmentActivity activity, String uniqueName) {
		File cacheDir = DiskLruCache.getDiskCacheDir(activity, uniqueName);
		// Instances are keyed by the directory path, and the method is synchronized, so concurrent
		// callers with one name share one cache.
		ImageCache cache = sCaches.get(cacheDir.getPath());
		if (cache == null) {
			cache = new ImageCache(activity, cacheDir);
			sCaches.put(cacheDir.getPath(), cache);
		}
		return cache;
	}

	public void addBitmapToCache(String key, Bitmap bitmap) {
		// Each level is written only when it lacks the key, so a bitmap already on disk is not
		// compressed again.
		if (mMemoryCache.get(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
		if (!mDiskCache.containsKey(key)) {
			mDiskCache.put(key, bitmap);
		}
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public Bitmap getBitmapFromDiskCache(String key) {
		return mDiskCache.get(key);
	}
}
