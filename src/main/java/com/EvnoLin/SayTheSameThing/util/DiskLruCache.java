package com.EvnoLin.SayTheSameThing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A small disk cache: one file per key in the cache directory, named by the MD5 of the key. When a
 * put takes the directory past its size limit, the least recently used files are deleted.
 */
public class DiskLruCache {
	private LogUtil log = new LogUtil(DiskLruCache.class.getSimpleName());
	private static final String CACHE_FILENAME_PREFIX = "cache_";
	private final File mCacheDir;
	private final long mMaxByteSize;

	private DiskLruCache(File cacheDir, long maxByteSize) {
		mCacheDir = cacheDir;
		mMaxByteSize = maxByteSize;
	}

	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		cacheDir.mkdirs();
		return new DiskLruCache(cacheDir, maxByteSize);
	}

	public static File getDiskCacheDir(Context context, String uniqueName) {
		return new File(context.getCacheDir(), uniqueName);
	}

	public String createFilePath(String key) {
		return new File(mCacheDir, CACHE_FILENAME_PREFIX + DigestUtils.md5Hex(key)).getAbsolutePath();
	}

	public boolean containsKey(String key) {
		return new File(createFilePath(key)).exists();
	}

	/**
	 * Returns the cached bitmap or null. A hit marks the file as recently used.
	 */
	public Bitmap get(String key) {
		File file = new File(createFilePath(key));
		if (!file.exists()) {
			return null;
		}
		file.setLastModified(System.currentTimeMillis());
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Stores the bitmap as PNG, which keeps transparent stamps transparent.
	 */
	public synchronized void put(String key, Bitmap bitmap) {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(createFilePath(key)), 8192);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			log.e("put failed: " + e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					log.e("put close failed: " + e);
				}
			}
		}
		trimToSize();
	}

	private void trimToSize() {
		File[] files = mCacheDir.listFiles();
		if (files == null) {
			return;
		}
		long size = 0;
		for (File file : files) {
			size += file.length();
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.lastModified() < b.lastModified() ? -1 : (a.lastModified() == b.lastModified() ? 0 : 1);
			}
		});
		for (int i = 0; size > mMaxByteSize && i < files.length; i++) {
			size -= files[i].length();
			files[i].delete();
		}
	}
}
