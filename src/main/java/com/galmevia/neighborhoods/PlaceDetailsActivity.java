/*
 * Shows one place passed in through the launching intent. It fills the phone, address and map
 * sections directly, then starts three JSON requests (reviews, Yelp data and photos), and all of
 * their results come back to didReceiveResponse. That callback tells the requests apart by
 * comparing the sender with the stored request fields, so each field must be assigned before its
 * request starts. A Yelp result with a rating image starts one more image request, whose bitmap
 * arrives in gotImage. Taps on the address, phone and Yelp sections open maps, the dialer and the
 * browser, each logging an analytics event first.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.Place;
import com.galmevia.neighborhoods.network.request.PlaceReviews;
import com.galmevia.neighborhoods.network.request.YelpData;

public class PlaceDetailsActivity extends DetailPageViewActivity
		implements JsonRequestListener, AsyncImageRequestListener {

	/**
	 * Intent extra key under which the launcher must put a Parcelable Place; onCreate reads it
	 * without a null check.
	 */
	public static final String EXTRA_PLACE = "com.galmevia.local.place";

	private Place place;

	private JsonRequest<PlaceReviews> getPlaceReviewsRequest;
	private JsonRequest<String[]> getPlacePhotosRequest;
	private JsonRequest<YelpData> getYelpReviewsRequest;
	private AsyncImageRequest yelpRatingImageRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// A launch without this extra leaves place null, and the setTitle call below then throws.
		place = (Place) getIntent().getParcelableExtra(EXTRA_PLACE);
		super.onCreate(savedInstanceState);
		this.setTitle(place.name);

		// The layout must be set before the set* and request methods below, because they look up
		// views with findViewById.
		setContentView(R.layout.activity_place_page_view);

		setPlaceReviews(place);
		setPhoneNumberView(place.phone);
		setAddressView(place.address);
		setStaticGoogleMap(place.lat, place.lng, R.id.place_details_map);
		setYelpReview();
		makeGetPhotosRequest();

		Analytics.sendEvent("Place Details", "Place Page View", null);
	}

	private void setYelpReview() {
		String url = Constants.makeYelpReviewUrl(place.id);
		getYelpReviewsRequest = new JsonRequest<YelpData>(this, url, YelpData.class);
		getYelpReviewsRequest.startRequest();
	}

	private void setPlaceReviews(Place place) {
		String url = Constants.makeGetPlaceReviewsUrl(place.id);
		getPlaceReviewsRequest = new JsonRequest<PlaceReviews>(this, url, PlaceReviews.class);
		getPlaceReviewsRequest.startRequest();
	}

	private void setAddressView(String address) {
		// A null or empty address leaves the address section as the layout defines it, with no
		// click handler.
		if (place.address == null || place.address.length() <= 0) {
			return;
		}
		LinearLayout addressTextSection = (LinearLayout) findViewById(R.id.place_details_address_section);
		addressTextSection.setVisibility(View.VISIBLE);
		final TextView addressText = (TextView) findViewById(R.id.place_details_address);
		addressText.setText(place.address);

		addressTextSection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.sendEvent("Place Details", "Get Directions", null);
				// The daddr parameter carries the place's coordinates as "lat,lng", so directions
				// use the position rather than the address text.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://maps.google.com/maps?dirflg=w&daddr="
								+ place.lat + "," + place.lng));
				startActivity(intent);
			}
		});
	}

	private void setPhoneNumberView(String phone) {
		// Same rule as the address: with no phone, the phone section is neither made visible nor
		// made clickable.
		if (place.phone == null || place.phone.length() <= 0) {
			return;
		}
		LinearLayout phoneTextSection = (LinearLayout) findViewById(R.id.place_details_phone_section);
		phoneTextSection.setVisibility(View.VISIBLE);
		final TextView phoneText = (TextView) findViewById(R.id.place_details_phone);
		phoneText.setText(place.phone);

		phoneTextSection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// On devices without telephony the tap does nothing, not even the analytics event.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
					Analytics.sendEvent("Place Details", "Call", null);
					Intent intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse("tel:" + place.phone));
					startActivity(intent);
				}
			}
		});
	}

	@SuppressWarnings("unchecked")
	@Override
	public void didReceiveResponse(Object result, Object sender) {
		// Each response is routed by an identity comparison against the stored request fields; a
		// sender that matches none of them is ignored.
		if (sender == getPlacePhotosRequest) {
			String[] urls = (String[]) result;
			ProgressBar progressBar = (ProgressBar) findViewById(R.id.place_details_photo_progress);
			CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.place_details_photo_viewer);
			TextView textView = (TextView) findViewById(R.id.place_details_no_photos_found);
			populatePhotoViewFlipper(urls, progressBar, viewPager, textView);
		} else if (sender == getPlaceReviewsRequest) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			PlaceReviews data = (PlaceReviews) result;
			// If any level of the reviews payload is missing, the reviews layout is left
			// untouched.
			if (data == null || data.reviews == null || data.reviews.comments == null) {
				return;
			}
			LinearLayout reviewsLayout = (LinearLayout) findViewById(R.id.place_details_reviews_layout);
			reviewsLayout.setVisibility(View.VISIBLE);

			// Each comment becomes its own CommentFragment added to the reviews layout, so
			// comments appear in array order; the date is passed as the raw int from the payload.
			for (PlaceReviews.Reviews.Comment c : data.reviews.comments) {
				CommentFragment commentFragment = new CommentFragment();
				Bundle args = new Bundle();
				args.putString("comment_text", c.comment);
				args.putInt("review_date", c.date);
				args.putString("reviewer_name", c.name);
				args.putString("avatar_url", c.avatar);
				commentFragment.setArguments(args);
				fragmentManager.beginTransaction().add(reviewsLayout.getId(), commentFragment)
				.commit();
			}
		} else if (sender == getYelpReviewsRequest) {
			YelpData data = (YelpData) result;
			final TextView yelpReviewText = (TextView) findViewById(R.id.place_details_yelp_review_count);
			// Only the first business is used. If it has no rating image URL, nothing is set,
			// neither the count nor the click handler. "No reviews found" appears only when
			// businesses is absent or empty.
			if (data != null && data.businesses != null && data.businesses.length > 0) {
				final YelpData.Business business = data.businesses[0];
				if (business.rating_img_url != null) {
					// The rating image loads asynchronously and lands in gotImage, while the count
					// is set right away; for example, review_count 42 shows "(42)".
					yelpRatingImageRequest = new AsyncImageRequest(this, business.rating_img_url);
					yelpRatingImageRequest.makeRequest();
					yelpReviewText.setText("(" + business.review_count + ")");
					RelativeLayout yelpContent = (RelativeLayout) findViewById(R.id.place_details_yelp_content);
					yelpContent.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Analytics.sendEvent("Place Details", "Yelp Review", null);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(business.mobile_url));
							startActivity(browserIntent);
						}
					});
				}
			} else {
				yelpReviewText.setText("No reviews found");
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void makeGetPhotosRequest() {
		setUpPhotoViewPager(R.id.place_details_photo_layout);

		// Get Screen width
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The screen width in pixels (for example 1080 on a 1080-wide display) is passed to the
		// photo URL builder along with the place id.
		int viewerWidth = metrics.widthPixels;

		String url = Constants.makePlacePhotosUrl(place.id, viewerWidth);
		getPlacePhotosRequest = new JsonRequest<String[]>(this, url, String[].class);
		getPlacePhotosRequest.startRequest();
	}

	/**
	 * JSON request failures are ignored, and the affected section keeps whatever it showed before.
	 */
	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, Object sender) {
	}

	@Override
	public void gotImage(Bitmap image, AsyncImageRequest sender) {
		// The sender is not checked; in this activity only yelpRatingImageRequest reports here.
		final ImageView yelpReviewImage = (ImageView) findViewById(R.id.place_details_yelp_review_image);
		yelpReviewImage.setImageBitmap(image);
		yelpReviewImage.setVisibility(View.VISIBLE);
	}

	/**
	 * When the rating image fails, the image view is never made visible by this class.
	 */
	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest sender) {
	}
}
