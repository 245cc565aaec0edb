/*
 * Stores and loads bitmaps in a DiskLruCache. putBitmap compresses a bitmap into the single value
 * slot of an entry and commits it only if compression succeeds. getBitmap decodes that slot back,
 * and returns null when the cache did not open, the key is absent, reading fails or memory runs
 * out.
 */
package com.galmevia.neighborhoods;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This is the disk cache for bitmap images
 */
public class DiskLruImageCache {

    private DiskLruCache mDiskCache;
    /**
     * APP_VERSION and VALUE_COUNT go to DiskLruCache.open; each entry holds exactly one value,
     * which is why both the write and read streams use index 0.
     */
    private static final int APP_VERSION = 1;
    private static final int VALUE_COUNT = 1;
    private static final int IO_BUFFER_SIZE = 8 * 1024;
    /**
     * Quality used by the three-argument putBitmap, on the 0 to 100 scale that Bitmap.compress
     * accepts.
     */
    private static final int COMPRESS_QUALITY_DEFAULT = 70;

    public DiskLruImageCache(File diskCacheDir, int diskCacheSize) {
        try {
            // If opening fails, mDiskCache stays null; getBitmap and putBitmap cope with that, but
            // containsKey, clear and getCacheFolder would throw.
            mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION, VALUE_COUNT,
                    diskCacheSize);
        } catch (IOException e) {
            Util.Log("Disk cache not opened");
        }
    }

    /**
     * Returns the result of Bitmap.compress; the stream is closed in finally whether compression
     * succeeds, returns false or throws, so the editor's output is not left open.
     */
    private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor,
                                      Bitmap.CompressFormat compressFormat, int quality)
            throws IOException, FileNotFoundException {
        OutputStream out = null;
        try {
            out = new BufferedOutputStream(editor.newOutputStream(0), IO_BUFFER_SIZE);
            return bitmap.compress(compressFormat, quality, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    public void putBitmap(String key, Bitmap data, Bitmap.CompressFormat compressFormat) {
        putBitmap(key, data, compressFormat, COMPRESS_QUALITY_DEFAULT);
    }

    public void putBitmap(String key, Bitmap data, Bitmap.CompressFormat compressFormat, int quality) {
        DiskLruCache.Editor editor = null;
        if (mDiskCache == null) {
            return;
        }
        try {
            // DiskLruCache.edit returns null while another edit of the same key is in progress,
            // and the write is then skipped.
            editor = mDiskCache.edit(key);
            if (editor == null) {
                return;
            }
            // On success the cache is flushed and the edit committed; when compress returns false
            // the edit is aborted so no partly written value is kept under the key.
            if (writeBitmapToFile(data, editor, compressFormat, quality)) {
                mDiskCache.flush();
                editor.commit();
                Util.Log("image put on disk cache " + key);
            } else {
                editor.abort();
                Util.Log("ERROR on: image put on disk cache " + key);
            }
        } catch (IOException e) {
            Util.Log("ERROR on: image put on disk cache " + key);
            // After an IOException the edit is aborted if one was opened; an exception thrown
            // while aborting is swallowed.
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (IOException ignored) {
            }
        }
    }

    public Bitmap getBitmap(String key) {
        Bitmap bitmap = null;
        DiskLruCache.Snapshot snapshot = null;
        try {
            if (mDiskCache == null) {
                return bitmap;
            }

            snapshot = mDiskCache.get(key);
            if (snapshot == null) {
                return bitmap;
            }
            final InputStream in = snapshot.getInputStream(0);
            if (in != null) {
                final BufferedInputStream buffIn =
                        new BufferedInputStream(in, IO_BUFFER_SIZE);
                bitmap = BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Util.Log("DiskLruImageCache out of memory while loading image.");
            bitmap = null;
        } finally {
            if (snapshot != null) {
                // Closing the snapshot releases its input stream; the bitmap has already been
                // decoded by this point.
                snapshot.close();
            }
        }

        // Logs only on a hit; a miss passes an empty message.
        Util.Log(Util.LogMode.VERBOSE, bitmap == null ? "" : "image read from disk " + key);

        return bitmap;
    }

    public boolean containsKey(String key) {
        boolean contained = false;
        DiskLruCache.Snapshot snapshot = null;
        try {
            // Presence is checked by opening a snapshot, which the finally block closes right
            // away.
            snapshot = mDiskCache.get(key);
            contained = snapshot != null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (snapshot != null) {
                snapshot.close();
            }
        }

        return contained;

    }

    public void clearCache() {
        Util.Log("disk cache CLEARED");
        try {
            mDiskCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getCacheFolder() {
        return mDiskCache.getDirectory();
    }
}
