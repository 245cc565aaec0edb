/*
 * Loads bitmaps asynchronously into ImageViews that list rows may reuse for other urls.
 * displayImage records the view's latest url, creates a PhotosLoader for that url, records the
 * loader and starts its request. When a bitmap arrives, imageViewReused compares the view's
 * current url with the loader's url, so only the response for the latest url is shown. Both maps
 * use weak keys, so entries disappear once a view is collected, and the synchronized wrappers let
 * them be read and written from more than one thread.
 */
package com.galmevia.neighborhoods;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ListImageLoader 
{
	/**
	 * Latest url requested for each view; it is the reference that imageViewReused checks against.
	 */
	private Map<ImageView, String> imageViews = 
			Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Most recent loader for each view, so cancelLoad(ImageView) reaches the request for the
	 * view's current url.
	 */
	private Map<ImageView, PhotosLoader> viewsToLoaders = 
		Collections.synchronizedMap(new WeakHashMap<ImageView, PhotosLoader>());

	class PhotosLoader implements AsyncImageRequestListener 
	{
	    PhotoToLoad photoToLoad;
	    AsyncImageRequest imageRequest;

	    PhotosLoader(PhotoToLoad photoToLoad)
	    {
	        this.photoToLoad = photoToLoad;
	    }
	    
	    public void loadPhoto()
	    {
	    	// Skips starting a request if the view was already rebound before loading began.
	    	if (imageViewReused(photoToLoad)) return;
	    	imageRequest = new AsyncImageRequest(this, photoToLoad.url);
	    	imageRequest.makeRequest();
	    }
	    
	    public void cancelLoad()
	    {
	    	if (imageViewReused(photoToLoad)) return;
	    	imageRequest.cancel();
	    }

		@Override
		public void didFailWithError(
				AsyncRequest.AsyncRequestError error, AsyncImageRequest request) {
		}

		@Override
		public void gotImage(Bitmap bitmap, AsyncImageRequest request) {
	        // A view first asked for url A and then rebound to B finds tag B here, so A's late
	        // bitmap is dropped and B's is kept.
	        if(imageViewReused(photoToLoad)) return;

	        photoToLoad.imageView.setImageBitmap(bitmap); 
		}
	}

	public void displayImage(String url, ImageView imageView)
	{
		// The url is stored before loadPhoto runs so that this call's own reuse check passes.
		imageViews.put(imageView, url);
		PhotoToLoad photoToLoad = new PhotoToLoad(url, imageView);
		PhotosLoader photosLoader = new PhotosLoader(photoToLoad);	
		viewsToLoaders.put(imageView, photosLoader);
		photosLoader.loadPhoto();
	}
	
	public void cancelLoad(ImageView imageView)
	{
		PhotosLoader loader = viewsToLoaders.get(imageView);
		if (loader != null) loader.cancelLoad();
	}
	
	// True when the view has since been bound to a different url
    private boolean imageViewReused(PhotoToLoad photoToLoad)
    {
        String tag = imageViews.get(photoToLoad.imageView);
        return (tag == null || !tag.equals(photoToLoad.url));
    }
    
    private class PhotoToLoad
    {
        public String url;
        public ImageView imageView;
        public PhotoToLoad(String u, ImageView i)
        {
            url = u; 
            imageView = i;
        }
    }
}
