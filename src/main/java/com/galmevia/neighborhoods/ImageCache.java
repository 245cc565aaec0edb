/*
 * Keeps bitmaps keyed by URL in two layers: an in-memory LRU cache and a disk cache that the
 * constructor opens on a background task. Writes go to both layers, and a disk hit is copied into
 * memory. Disk reads wait until the background setup has finished; diskCacheLock and the
 * diskCacheStarting flag coordinate the wait.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.LruCache;

import java.io.File;

public class ImageCache {

    private LruCache<String, Bitmap> memoryCache;
    private DiskLruImageCache diskLruCache;
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 20; // 20MB
    private static final String DISK_CACHE_SUBDIR = "images";

    public ImageCache(Context context){
        setUpMemoryCache();
        setUpDiskCache(context);
    }

    private void setUpMemoryCache(){
        // Both sides count in kilobytes: the limit is one eighth of the heap ceiling, and sizeOf
        // reports each bitmap in KB. With a 64 MB heap limit the cache holds 8192 KB, so an
        // 800x600 ARGB_8888 bitmap (1,920,000 bytes, 1875 KB) fills a bit under a quarter of it.
        final int maxMemory = (int)(Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize){
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    private void setUpDiskCache(Context context){
        File cacheDir = getDiskCacheDir(context, DISK_CACHE_SUBDIR);
        new InitDiskCacheTask().execute(cacheDir);
    }

    private void addToMemoryCache(String url, Bitmap bitmap) {
        // An existing entry is kept rather than replaced, so a second bitmap for the same URL is
        // not stored in memory.
        if(getFromMemoryCache(url) == null){
            memoryCache.put(url, bitmap);
        }
    }

    public Bitmap getFromMemoryCache(String url){
        return memoryCache.get(url);
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        // Use the external cache dir if media is mounted and not removable,
        // otherwise use internal cache dir
        final String cachePath = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                !Environment.isExternalStorageRemovable() ? context.getExternalCacheDir().getPath() :
                context.getCacheDir().getPath();

        return new File(cachePath + File.separator + uniqueName);
    }

    public void addToCache(String url, Bitmap bitmap, Bitmap.CompressFormat compressFormat){
        if(url != null && bitmap != null){
            addToMemoryCache(url, bitmap);
            addToDiskCache(url, bitmap, compressFormat);
        }
    }

    public Bitmap getFromDiskCache(String url){
        Bitmap bitmap = null;

        synchronized(diskCacheLock){
            // Wait while disk cache is started from background thread
            while(diskCacheStarting){
                try{
                    diskCacheLock.wait();
                } catch(InterruptedException e){}
            }
            if(diskLruCache != null){
                bitmap = diskLruCache.getBitmap(url);
                if (bitmap != null) {
                    addToMemoryCache(url, bitmap);
                }
            }
        }
        return bitmap;
    }

    private void addToDiskCache(String url, Bitmap bitmap, Bitmap.CompressFormat compressFormat){
        // Unlike reads, this does not wait for setup. Until InitDiskCacheTask has run,
        // diskLruCache is null and the bitmap is kept in memory only. A URL already on disk is not
        // written again.
        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                if (diskLruCache.getBitmap(url) == null) {
                    diskLruCache.putBitmap(url, bitmap, compressFormat);
                }
            }
        }
    }

    private class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(File... params) {
            // The cache is built while holding the lock, so any disk read or write that arrives in
            // the meantime blocks until the cache exists.
            synchronized (diskCacheLock) {
                File cacheDir = params[0];
                diskLruCache = new DiskLruImageCache(cacheDir, DISK_CACHE_SIZE);
                diskCacheStarting = false; // Finished initialization
                diskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }
}
