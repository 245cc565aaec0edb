/*
 * Loads one place photo for a pager page. onCreateView reads the URL and index from the fragment
 * arguments and starts the image request, and gotImage shows the bitmap and makes it clickable. A
 * tap opens PhotoViewerActivity with every photo URL from the host DetailPageViewActivity and this
 * page's index, so the viewer can start at the same photo.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;

public class PlacePhotoFragment extends GalmeViaFragment implements AsyncImageRequestListener {

	/**
	 * Argument key for the photo URL. The arguments should also hold an int under "photo_index",
	 * which Bundle.getInt reads as 0 when absent.
	 */
	public static final String PHOTO_URL = "photo_url";

	private AsyncImageRequest placePhotoRequest;
	private View rootView;
	private int photoIndex;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_place_photo, container, false);
		// getArguments() is dereferenced here, so the fragment must be created with its arguments
		// already set.
		placePhotoRequest = new AsyncImageRequest(PlacePhotoFragment.this, getArguments().getString(PHOTO_URL));
		placePhotoRequest.makeRequest();
		photoIndex = getArguments().getInt("photo_index");
		return rootView;
	}

	@Override
	public void gotImage(Bitmap image, AsyncImageRequest sender) {
		final ImageView photoView = (ImageView) rootView.findViewById(R.id.place_photo_image);
		photoView.setImageBitmap(image);
		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hosts of any other type get no tap action. The analytics category is "Rental
				// Details" for ListingDetailsActivity and "Place Details" otherwise.
				if (PlacePhotoFragment.this.getActivity() instanceof DetailPageViewActivity) {
					if (getActivity() instanceof ListingDetailsActivity) {
						Analytics.sendEvent("Rental Details", "Full Screen Photo Slideshow", null);
					} else {
						Analytics.sendEvent("Place Details", "Full Screen Photo Slideshow", null);
					}
					Intent intent = new Intent(AppModel.getContext(), PhotoViewerActivity.class);
					String[] urls = ((DetailPageViewActivity) PlacePhotoFragment.this.getActivity()).getPhotoUrls();
					// If the host has no URLs yet, the tap is ignored.
					if (urls != null) {
						intent.putExtra("urls", urls);
						intent.putExtra("photo_index", photoIndex);
						PlacePhotoFragment.this.getActivity().startActivity(intent);
					}
				}
			}
		});
	}

	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest sender) {
	}
}
