/*
 * An ImageWorker that turns a URL into a bitmap. processBitmap downloads the URL into an HTTP
 * disk-cache directory, or reuses the file already there, then decodes it and scales it by half
 * the screen density. Each constructor stores the density in a static field shared by all
 * instances and by the static decode method. It also shows a toast when no network is active. The
 * download runs on whichever thread calls processBitmap.
 */
package com.EvnoLin.SayTheSameThing.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class StampFetcher extends ImageWorker {
    private static final String TAG = "StampFetcher";
    protected int mImageWidth;
    protected int mImageHeight;
    public static final String HTTP_CACHE_DIR = "http";
    private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024; // 10MB
    /**
     * Static, so it holds the density seen by the most recently constructed StampFetcher.
     */
    private static float mDensity;

    public StampFetcher(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mDensity = metrics.density;
        init(context);

    }

    private void init(Context context) {
        checkConnection(context);
    }

    /**
     * Only warns through a toast and a log entry; fetching still goes ahead without a connection.
     */
    private void checkConnection(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            Toast.makeText(context, "No network connection found.", Toast.LENGTH_LONG).show();
            Log.e(TAG, "checkConnection - no connection found");
        }
    }

    /**
     * Returns null when either the download or the decode fails.
     */
    private Bitmap processBitmap(String data) {
        File stampFile = downloadBitmap(mContext, data);
        Bitmap b = null;
        if (stampFile != null) {
            b = decodeSampledBitmapFromFile(stampFile.toString());
        }
        return b;
    }

     // delegates to the String version
     @Override
     protected Bitmap processBitmap(Object data) 
     { 
        return processBitmap(String.valueOf(data)); 
     }

    /**
     * A fresh cache handle is opened on every call, and the target file path is derived from the
     * URL. When the cache already holds the URL, the existing file is returned without any network
     * access. Otherwise the response body is copied into that file, and any IOException is logged
     * and turned into a null result.
     */
    public static File downloadBitmap(Context context, String urlString) {
        final DiskLruCache cache = DiskLruCache.openCache(context,
                DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
        File file = new File(cache.createFilePath(urlString));
        if (!cache.containsKey(urlString)) {
            Utils.disableConnectionReuseIfNecessary();
            HttpURLConnection urlConnection = null;
            BufferedOutputStream out = null;
            try {
                final URL url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                final InputStream in = new BufferedInputStream(urlConnection.getInputStream(),
                        8192);
                out = new BufferedOutputStream(new FileOutputStream(file), 8192);
                int b;
                // Reads and writes one byte at a time; the 8 KB buffers on both sides prevent a
                // system call per byte.
                while ((b = in.read()) != -1) {
                    out.write(b);
                }
                // The finally block runs before this return, so out is closed, and therefore
                // flushed, before the caller reads the file.
                return file;
            } catch (final IOException e) {
                Log.e(TAG, "Error in downloadBitmap - " + e);
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (final IOException e) {
                        Log.e(TAG, "Error in downloadBitmap - " + e);
                    }
                }
            }
            return null;
        } else {
            return file;
        }
    }

    /**
     * Synchronized on the class, so only one full-size decode and rescale runs at a time across
     * all instances. The image is decoded at full size and then scaled by density / 2. For
     * example, at density 3.0 a 200x100 image becomes 300x150, and at density 1.0 it becomes
     * 100x50.
     */
    public static synchronized Bitmap decodeSampledBitmapFromFile(String bitmapFileName) {
        Log.d(TAG, "decodeSampledBitmapFromFile");
        Bitmap b = BitmapFactory.decodeFile(bitmapFileName);
        // A file that is no image (corrupt or partial) decodes to null.
        if (b == null) {
            return null;
        }
        // Density 2.0 gives a scale of 1, which keeps the file's own size.
        double scale = (double) (mDensity / 2);
        Log.d(TAG, "scaling stamp scale=" + scale);
        int w = (int) ((double) b.getWidth() * scale);
        int h = (int) ((double) b.getHeight() * scale);
        Log.d(TAG, "scaling stamp to w="+w+" h="+h);
        b = Bitmap.createScaledBitmap(b, w, h, true);
        return b;
    }

}
