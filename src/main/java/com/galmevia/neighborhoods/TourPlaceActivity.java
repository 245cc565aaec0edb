/*
 * Shows a TourPlaceFragment for the places array passed in the starting intent, titled with the
 * category name. It also opens PlaceDetailsActivity when a place is chosen.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.os.Bundle;

import com.galmevia.neighborhoods.network.request.Place;

public class TourPlaceActivity extends SecondaryActivity {

	public static final String EXTRA_PLACES = "places";
	public static final String EXTRA_CATEGORY_NAME = "category_name";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TourPlaceFragment tourPlaceFragment = new TourPlaceFragment();
		Bundle args = new Bundle();
		args.putParcelableArray(EXTRA_PLACES,
				getIntent().getExtras().getParcelableArray(EXTRA_PLACES));
		tourPlaceFragment.setArguments(args);
		// The title falls back to "Walk Score" when no category name is given.
		setTitle(getIntent().getExtras().getString(EXTRA_CATEGORY_NAME, "Walk Score"));

		setContentView(R.layout.activity_main);
		getSupportFragmentManager().beginTransaction()
				.add(R.id.container, tourPlaceFragment).commit();
	}

	public void showPlaceDetails(Place place) {
		Intent intent = new Intent(this, PlaceDetailsActivity.class);
		// The chosen place travels to PlaceDetailsActivity under this extra key.
		intent.putExtra("com.galmevia.local.place", place);
		startActivity(intent);
	}
}
