/*
 * Receives the outcome of an AsyncImageRequest: the bitmap, or the error when none was obtained.
 */
package com.galmevia.neighborhoods.network.request;

import android.graphics.Bitmap;

public interface AsyncImageRequestListener {

	public void gotImage(Bitmap image, AsyncImageRequest request);

	public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request);
}
