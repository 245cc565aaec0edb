/*
 * Loads a bitmap for one URL and hands it to a listener or an ImageView, both held weakly.
 * makeRequest answers synchronously from the memory cache when it can; otherwise a
 * BackgroundRequester runs on the AsyncTask thread pool and tries memory, disk, then the network.
 * Concurrent requests for the same URL share a static RequestLock and a reference count, so one
 * task loads at a time while the others wait, then recheck the memory cache. Downloaded bitmaps
 * are added to the ImageCache under a key derived from the URL.
 */
package com.galmevia.neighborhoods.network.request;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.galmevia.neighborhoods.ImageCache;
import com.galmevia.neighborhoods.Util;
import com.galmevia.neighborhoods.model.AppModel;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.RejectedExecutionException;

public class AsyncImageRequest {

    /**
     * Shared by every instance and keyed by URL; both maps change only while holding the
     * requestCounts monitor, and an entry goes away when its count drops to zero.
     */
    private static HashMap<String, RequestLock> requestLocks = new HashMap<String, RequestLock>();
    private static HashMap<String, Integer> requestCounts = new HashMap<String, Integer>();

    private final String url;
    /**
     * Exactly one of weakListener and imageView is set, depending on the constructor used.
     */
    private final WeakReference<AsyncImageRequestListener> weakListener;
    private final WeakReference<ImageView> imageView;

    /**
     * Serves as both the monitor and the flag; locked is true while one task is reading caches or
     * downloading.
     */
    private class RequestLock {
        public boolean locked;
    }

    private class BackgroundRequester extends AsyncTask<String, Void, Bitmap> implements AsyncRequestListener {

        private RequestLock requestLock;
        /**
         * Stays UNKNOWN unless a download returns null, when the request's own error replaces it.
         */
        private AsyncRequest.AsyncRequestError error = AsyncRequest.AsyncRequestError.UNKNOWN;
        private AsyncRequest request;

        /**
         * Must run before canProgress, since requestLock is null until here. First task for a URL:
         * count 1 and a new lock; a second concurrent one: count 2 and the same lock object.
         */
        private void incrementRequestCount() {

            synchronized (requestCounts) {
                if (requestCounts.containsKey(url)) {
                    requestCounts.put(url, requestCounts.get(url) + 1);
                    requestLock = requestLocks.get(url);
                } else {
                    requestCounts.put(url, 1);

                    requestLock = new RequestLock();
                    requestLock.locked = false;
                    requestLocks.put(url, requestLock);
                }
            }
        }

        /**
         * Called once per increment, on the early return and at the end. Count 2 becomes 1 and
         * stays; 1 becomes 0 and removes both entries, so a later task gets a fresh lock.
         */
        private void decrementRequestCount() {
            synchronized (requestCounts) {
                int count = requestCounts.get(url) - 1;

                if (count == 0) {
                    requestCounts.remove(url);
                    requestLocks.remove(url);
                } else {
                    requestCounts.put(url, count);
                }
            }
        }

        // Return true if we can make the request
        // Returns false if we should wait for another thread
        private boolean canProgress() {
            // Test and set happen under one monitor, so only one task can see false and take the
            // lock.
            synchronized (requestLock) {

                if (requestLock.locked) {
                    return false;
                }

                requestLock.locked = true;

                return true;
            }
        }

        @Override
        // Passed in the cache key
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            String cacheKey = params[0];

            ImageCache imageCache = AppModel.getSharedModel().getImageCache();
            incrementRequestCount();

            // The locked check under the monitor keeps a waiter from sleeping after the holder has
            // already notified. After waking, a cache hit returns without ever taking the lock; a
            // miss loops back to try canProgress.
            while (!canProgress()) {
                // If canProgess is false, then we need to wait until the other thread is done
                synchronized (requestLock) {
                    if (requestLock.locked) {
                        try {
                            Util.Log("In image dogpile avoidance");
                            requestLock.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // This early return decrements the count but leaves locked alone, since this task
                // never took it.
                bitmap = imageCache.getFromMemoryCache(cacheKey);
                if (bitmap != null) {
                    Util.Log(Util.LogMode.VERBOSE, "Got image from memory cache inside of dogpile avoidance");
                    decrementRequestCount();
                    return bitmap;
                } else {
                    Util.Log(Util.LogMode.VERBOSE, "Did not get image from memory cache inside of dogpile avoidance");
                }
            }

            // Checked again after taking the lock, because the previous holder may have just
            // filled the memory cache.
            bitmap = imageCache.getFromMemoryCache(cacheKey);
            if (bitmap != null) {
                Util.Log(Util.LogMode.VERBOSE, "Got image from memory cache inside progress block");
            } else if (!isCancelled()) {

                bitmap = imageCache.getFromDiskCache(cacheKey);
                if (bitmap != null) {
                    Util.Log(Util.LogMode.VERBOSE, "Got image from disk cache");
                } else if (!isCancelled()) {

                    // Do synchronous request, go ahead update UI from final listener
                    request = new AsyncRequest(this, AsyncRequest.AsyncRequestMethod.GET);
                    // Runs synchronously on this background thread; readResponse below decodes and
                    // caches the stream.
                    bitmap = (Bitmap) request.doWork(url);
                    if (bitmap == null) {
                        error = request.getError();
                    }
                }
            }

            // Always release the lock, also when cancelled, so waiting threads can continue
            decrementRequestCount();

            // notifyAll wakes every waiter on this URL, and each then rechecks the memory cache.
            synchronized (requestLock) {
                requestLock.locked = false;
                requestLock.notifyAll();
            }

            return bitmap;
        }

        /**
         * A cancelled task delivers nothing. The ImageView path sets the bitmap even when it is
         * null; the listener gets either gotImage or didFailWithError with the outer request.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {

            if (isCancelled()) {
                return;
            }

            if (weakListener == null && imageView != null && imageView.get() != null) {
                imageView.get().setImageBitmap(bitmap);
            } else if (weakListener != null && weakListener.get() != null) {

                if (bitmap != null) {
                    weakListener.get().gotImage(bitmap, AsyncImageRequest.this);
                } else {
                    weakListener.get().didFailWithError(error, AsyncImageRequest.this);
                }
            }
        }

        @Override
        public Bitmap readResponse(InputStream stream, AsyncRequest request) {

            Bitmap bitmap = null;
            try {
                if (isCancelled()) {
                    return null;
                }

                bitmap = BitmapFactory.decodeStream(stream);

                ImageCache imageCache = AppModel.getSharedModel().getImageCache();

                // Stored under makeCacheKey(url), the same key makeRequest passes in as params[0],
                // so later lookups find it.
                imageCache.addToCache(makeCacheKey(url), bitmap, getCompressFormat());

            } catch (OutOfMemoryError e) {
                Util.Log("!!! AsyncImageRequest out of memory while loading image.");
                return null;
            }

            return bitmap;
        }

        /**
         * Results come back through doWork's return value, so these callbacks do nothing.
         */
        @Override
        public void didReceiveResponse(Object data, AsyncRequest request) {
        }

        @Override
        public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncRequest request) {
        }
    }

    public AsyncImageRequest(AsyncImageRequestListener listener, String url) {

        weakListener = new WeakReference<AsyncImageRequestListener>(listener);
        imageView = null;
        this.url = url;
    }

    public AsyncImageRequest(String url, ImageView iv) {

        weakListener = null;
        this.url = url;
        imageView = new WeakReference<ImageView>(iv);
    }

    /**
     * Only the latest task is kept, and cancel() acts on it alone; a memory-cache hit creates
     * none.
     */
    BackgroundRequester backgroundRequester;

    /**
     * On a memory hit the image is delivered on the caller's thread with no task, the listener
     * taking precedence over the ImageView.
     */
    public void makeRequest() {

        ImageCache imageCache = AppModel.getSharedModel().getImageCache();

        final String cacheKey = makeCacheKey(url);
        Bitmap image = imageCache.getFromMemoryCache(cacheKey);
        if (image != null) {

            Util.Log(Util.LogMode.VERBOSE, "Got image from memory cache");
            if (weakListener != null && weakListener.get() != null) {
                // A listener that has been collected gets nothing, as in onPostExecute.
                weakListener.get().gotImage(image, this);
            } else if (imageView != null && imageView.get() != null) {
                imageView.get().setImageBitmap(image);
            }

        } else {

            backgroundRequester = new BackgroundRequester();

            boolean processed = false;

            // Keeps submitting until the pool accepts a task, so this call blocks the caller while
            // the pool is full. A rejected task already counts as running, so each retry submits
            // a new one.
            while (!processed) {
                try {
                    // Cached image not loaded, execute background requester on the thread pool
                    backgroundRequester.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, cacheKey);
                    processed = true;
                } catch (RejectedExecutionException e) {
                    Util.Log("Execution rejected -- too many threads");
                    backgroundRequester = new BackgroundRequester();
                }
            }
        }
    }

    /**
     * cancel(false) does not interrupt; the task checks isCancelled between steps and still
     * releases the lock.
     */
    public void cancel() {
        if (backgroundRequester != null) {
            Util.Log("Canceling image request");
            backgroundRequester.cancel(false);
        }
    }

    /**
     * For a URL ending ".../img/Photo_1.jpg", the last segment is "Photo_1.jpg", the part before
     * the first dot is "Photo_1", and filtering to a-z, 0-9, "_" and "-" gives "hoto_1". The key
     * is the URL's hashCode, "-", then "hoto_1", cut to 64 characters; a negative hash adds a
     * leading "-".
     */
    private static String makeCacheKey(String s) {
        String[] urlPieces = s.split("/");
        String rawFilePieces = urlPieces[urlPieces.length - 1];
        urlPieces = rawFilePieces.split("\\.");
        String filename = urlPieces[0].replaceAll("[^a-z0-9_-]", "");
        StringBuilder builder = new StringBuilder();
        builder.append(Integer.toString(s.hashCode()));
        builder.append("-");
        builder.append(filename);

        String cacheKey = builder.toString();
        int maxLength = 64;
        return cacheKey.substring(0, Math.min(cacheKey.length(), maxLength));
    }

    /**
     * Only a final dot segment exactly equal to "png" gives PNG; "a.png?x=1" ends in "png?x=1" and
     * gets JPEG.
     */
    private Bitmap.CompressFormat getCompressFormat() {

        String[] urlComponents = url.split("\\.");
        String lastPiece = urlComponents[urlComponents.length - 1];
        Bitmap.CompressFormat compressFormat = lastPiece.equals("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        return compressFormat;
    }
}
