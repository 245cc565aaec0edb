/*
 * Lets the user pick rental search filters and returns them to the caller: rent, bed and score
 * ranges from spinners, cat, dog and photo checkboxes, and either a typed address or the current
 * location. onCreate wires every section first and only then fills them, either from positions
 * saved in SharedPreferences or from defaults. The orange button, back and home all go through
 * completeActivity, which saves the current positions, builds an "ordinal=value" query joined by
 * "&", and finishes with RESULT_OK; the gray button only resets the controls. The
 * useCurrentLocation flag, toggled by the locate icon and by field focus, decides which location
 * string is returned.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Listing;

import java.util.ArrayList;
import java.util.List;

public class RentalFilterActivity extends SecondaryActivity implements BottomActionButtonsView.BottomButtonsViewListener {

	private static final String TYPE_AN_ADDRESS = "Type an address";
	public static final String CURRENT_LOCATION = "Current Location";
	/**
	 * Result extra holding either CURRENT_LOCATION or the typed address text, which may be empty.
	 */
	public static final String EXTRA_RENTAL_SEARCH_LOCATION = "rental_search_location";
	/**
	 * Result extra holding the filter query built by createFilterQuery.
	 */
	public static final String EXTRA_FILTER_QUERY = "filter";

	private FilterSpinnerFragment rentSection;
	private FilterSpinnerFragment bedsSection;
	private FilterSpinnerFragment galmeViaSection;
	private FilterCheckboxFragment catSection;
	private FilterCheckboxFragment dogSection;
	private FilterCheckboxFragment requirePhotoSection;
	private FragmentManager fragmentManager;
	private AutoCompleteTextView searchField;
	private SharedPreferences prefs;
	/**
	 * This flag is not persisted, so each new creation starts in typed-address mode.
	 */
	private boolean useCurrentLocation;

	/**
	 * Keys in the preferences file. The int keys hold spinner positions as returned by
	 * getMinPosition and getMaxPosition, not display values.
	 */
	private final String RENT_MIN = "rentMin";
	private final String RENT_MAX = "rentMax";
	private final String BEDS_MIN = "bedsMin";
	private final String BEDS_MAX = "bedsMax";
	private final String SCORE_MIN = "scoreMin";
	private final String SCORE_MAX = "scoreMax";
	private final String CATS = "cats";
	private final String DOGS = "dogs";
	private final String PHOTOS = "photos";

	private final String ACTIVITY_PREFERENCES_NAME = "RentalFilterActivityPrefs";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_rental_filter);
		setTitle(getString(R.string.rental_filter_page_title));

		fragmentManager = getSupportFragmentManager();
		prefs = AppModel.getContext().getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
		useCurrentLocation = false;

		setUpBottomButtons();
		setUpRentSection();
		setUpBedsSection();
		setUpGalmeViaSection();
		setUpCatSection();
		setUpDogSection();
		setUpRequirePhotoSection();
		// Every set-up call must finish before the restore below, which dereferences each section
		// field and searchField.
		setUpLocationSection();

		// completeActivity always writes RENT_MIN, so -1 (absent) means the screen has never been
		// completed; once this key exists, the other keys are read as present too.
		boolean hasSavedFilters = prefs.getInt(RENT_MIN, -1) != -1;
		if (hasSavedFilters) {
			restoreFromPreferences();
		} else {
			restoreDefaults();
		}
	}

	private void setUpLocationSection() {
		searchField = (AutoCompleteTextView) findViewById(R.id.rental_filter_search_field);
		searchField.setHint(TYPE_AN_ADDRESS);
		searchField.setAdapter(new PlacesAutoCompleteAdapter(this, android.R.layout.simple_dropdown_item_1line));

		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// Tapping into the field switches back to typed-address mode and restores the
				// address hint.
				if (hasFocus) {
					searchField.setHint(TYPE_AN_ADDRESS);
					useCurrentLocation = false;
				}
			}
		});

		ImageView locateIcon = (ImageView) findViewById(R.id.rental_filter_locate_icon);
		locateIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View focused = getCurrentFocus();
				if (focused != null) {
					// The keyboard is hidden only when some view holds focus, because that view's
					// window token is needed.
					imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
				}
				useCurrentLocation = true;
				searchField.setHint(CURRENT_LOCATION);
				searchField.getText().clear();
				// Clearing focus means the next tap into the field fires the focus listener above,
				// which turns current-location mode off again.
				searchField.clearFocus();
			}
		});
	}

	private void setUpBottomButtons() {
		BottomActionButtonsView bottomActionButtons = (BottomActionButtonsView) findViewById(R.id.bottom_buttons);
		bottomActionButtons.setOrangeButtonText("Find Rentals");
		bottomActionButtons.setGrayButtonText("Reset");
		bottomActionButtons.setButtonHandler(this);
	}

	private void restoreFromPreferences() {
		rentSection.setMin(prefs.getInt(RENT_MIN, 0));
		rentSection.setMax(prefs.getInt(RENT_MAX, 0));
		bedsSection.setMin(prefs.getInt(BEDS_MIN, 0));
		bedsSection.setMax(prefs.getInt(BEDS_MAX, 0));
		galmeViaSection.setMin(prefs.getInt(SCORE_MIN, 0));
		galmeViaSection.setMax(prefs.getInt(SCORE_MAX, 0));
		catSection.setChecked(prefs.getBoolean(CATS, false));
		dogSection.setChecked(prefs.getBoolean(DOGS, false));
		// Photos default to required, matching restoreDefaults.
		requirePhotoSection.setChecked(prefs.getBoolean(PHOTOS, true));
	}

	private void restoreDefaults() {
		rentSection.setDefaultSelection();
		bedsSection.setDefaultSelection();
		galmeViaSection.setDefaultSelection();
		catSection.setChecked(false);
		dogSection.setChecked(false);
		requirePhotoSection.setChecked(true);
		// Only the typed text is cleared; useCurrentLocation and the hint keep their values.
		searchField.getText().clear();
	}

	private void setUpRequirePhotoSection() {
		requirePhotoSection = (FilterCheckboxFragment) fragmentManager.findFragmentById(R.id.rental_filters_require_photo_section);
		requirePhotoSection.setTitle(getString(R.string.rental_filter_require_photo_label));
	}

	private void setUpDogSection() {
		dogSection = (FilterCheckboxFragment) fragmentManager.findFragmentById(R.id.rental_filters_dog_section);
		dogSection.setTitle(getString(R.string.rental_filter_dogs_label));
	}

	private void setUpCatSection() {
		catSection = (FilterCheckboxFragment) fragmentManager.findFragmentById(R.id.rental_filters_cat_section);
		catSection.setTitle(getString(R.string.rental_filter_cats_label));
	}

	private void setUpGalmeViaSection() {
		galmeViaSection = (FilterSpinnerFragment) fragmentManager.findFragmentById(R.id.rental_filters_walk_score_section);
		galmeViaSection.setTitle(getString(R.string.rental_filter_walk_score_label));
		List<String> list = new ArrayList<String>();
		// This builds 21 entries, "0", "5", up to "100"; these strings go into the query as they
		// are.
		for (int i = 0; i <= 100; i += 5) {
			list.add("" + i);
		}
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		galmeViaSection.setAdapter(adapter);
		galmeViaSection.setUpAnalytics("Rental Filter", "set Walk Score range");
	}

	private void setUpBedsSection() {
		bedsSection = (FilterSpinnerFragment) fragmentManager.findFragmentById(R.id.rental_filters_beds_section);
		bedsSection.setTitle(getString(R.string.rental_filter_beds_label));
		List<String> list = new ArrayList<String>();
		list.add("Studio");
		// Six entries in all: "Studio", "1" to "4", and "5+". The query uses positions, so Studio
		// is 0 and "5+" is 5.
		for (int i = 1; i < 5; i++) {
			list.add("" + i);
		}
		list.add("5+");
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		bedsSection.setAdapter(adapter);
		bedsSection.setUpAnalytics("Rental Filter", "set beds range");
	}

	private void setUpRentSection() {
		rentSection = (FilterSpinnerFragment) fragmentManager.findFragmentById(R.id.rental_filters_rent_section);
		rentSection.setTitle(getString(R.string.rental_filter_rent_label));
		List<String> list = new ArrayList<String>();
		// Entries run from "$0" to "$4900" in steps of 100, plus "5000+", 51 in all;
		// cleanRentString strips the symbols before they reach the query.
		for (int i = 0; i < 5000; i += 100) {
			list.add("$" + i);
		}
		list.add("5000+");
		ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(this, R.layout.spinner_item, list);
		rentSection.setAdapter(adapter);
		rentSection.setUpAnalytics("Rental Filter", "set rent range");
	}

	@Override
	public void orangeButtonPressed() {
		Analytics.sendEvent("Rental Filter", "find rentals button tapped", null);
		completeActivity();
	}

	@Override
	public void grayButtonPressed() {
		Analytics.sendEvent("Rental Filter", "reset button tapped", null);
		restoreDefaults();
	}

	/**
	 * Back does not call super. Like the other exits, it saves and returns RESULT_OK, so leaving
	 * the screen always applies the filters.
	 */
	@Override
	public void onBackPressed() {
		Analytics.sendEvent("Rental Filter", "back button tapped", null);
		completeActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				Analytics.sendEvent("Rental Filter", "home button tapped", null);
				completeActivity();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void completeActivity() {
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putInt(RENT_MIN, rentSection.getMinPosition());
		prefsEditor.putInt(RENT_MAX, rentSection.getMaxPosition());
		prefsEditor.putInt(BEDS_MIN, bedsSection.getMinPosition());
		prefsEditor.putInt(BEDS_MAX, bedsSection.getMaxPosition());
		prefsEditor.putInt(SCORE_MIN, galmeViaSection.getMinPosition());
		prefsEditor.putInt(SCORE_MAX, galmeViaSection.getMaxPosition());
		prefsEditor.putBoolean(CATS, catSection.isChecked());
		prefsEditor.putBoolean(DOGS, dogSection.isChecked());
		prefsEditor.putBoolean(PHOTOS, requirePhotoSection.isChecked());
		// commit writes synchronously, so the positions are stored before finish and the next
		// onCreate sees them.
		prefsEditor.commit();
		Intent returnIntent = new Intent();
		if (useCurrentLocation) {
			returnIntent.putExtra(EXTRA_RENTAL_SEARCH_LOCATION, CURRENT_LOCATION);
		} else {
			returnIntent.putExtra(EXTRA_RENTAL_SEARCH_LOCATION, searchField.getText().toString());
		}
		String query = createFilterQuery();
		returnIntent.putExtra(EXTRA_FILTER_QUERY, query);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private String cleanRentString(String s) {
		// For example, "$2300" becomes "2300" and "5000+" becomes "5000".
		String rentVal = s.replace("$", "");
		rentVal = rentVal.replace("+", "");
		return rentVal;
	}

	private String createFilterQuery() {
		String minRent = cleanRentString(rentSection.getMin());
		String maxRent = cleanRentString(rentSection.getMax());
		// Beds use positions rather than labels, because "Studio" and "5+" are not numbers.
		String minBeds = "" + bedsSection.getMinPosition();
		String maxBeds = "" + bedsSection.getMaxPosition();
		String minGalmeVia = galmeViaSection.getMin();
		String maxGalmeVia = galmeViaSection.getMax();
		boolean catsAllowed = catSection.isChecked();
		boolean dogsAllowed = dogSection.isChecked();
		boolean requirePhotos = requirePhotoSection.isChecked();

		String rentQuery = createQuery(rentSection, Listing.RentalAttribute.PRICE, minRent, maxRent);
		String bedsQuery = createQuery(bedsSection, Listing.RentalAttribute.BED, minBeds, maxBeds);
		String galmeViaQuery = createQuery(galmeViaSection, Listing.RentalAttribute.SCORE, minGalmeVia, maxGalmeVia);
		String catQuery = createQuery(Listing.RentalAttribute.CATS, catsAllowed);
		String dogQuery = createQuery(Listing.RentalAttribute.DOGS, dogsAllowed);
		String requirePhotosQuery = createQuery(Listing.RentalAttribute.IMAGE, requirePhotos);

		// Range parts from spinners whose hasDefaults is true are empty and skipped, while the
		// three checkbox parts are always present. For example, rent $500 to $2000 with the other
		// spinners at defaults and only photos checked gives
		// "<PRICE>=500:2000&<CATS>=0&<DOGS>=0&<IMAGE>=1", where each name stands for that
		// attribute's ordinal.
		String query = appendQuery("", rentQuery);
		query = appendQuery(query, bedsQuery);
		query = appendQuery(query, galmeViaQuery);
		query = appendQuery(query, catQuery);
		query = appendQuery(query, dogQuery);
		query = appendQuery(query, requirePhotosQuery);

		// The joined string goes through Util.UrlEncode before it is placed in the result intent.
		return Util.UrlEncode(query);
	}

	private String appendQuery(String query, String appendQuery) {
		// Empty pieces are dropped so the result never starts with "&" or doubles it: "" + "a"
		// gives "a", "a" + "" gives "a", and "a" + "b" gives "a&b".
		if (query.length() == 0) {
			return appendQuery.length() > 0
					? appendQuery
					: "";
		} else {
			return  appendQuery.length() > 0
					? query + "&" + appendQuery
					: query;
		}
	}

	private String createQuery(FilterSpinnerFragment spinner, Listing.RentalAttribute attribute, String min, String max) {
		// A spinner reporting hasDefaults contributes no clause at all.
		return spinner.hasDefaults()
			? ""
			: createQuery(attribute, min, max);
	}

	private String createQuery(Listing.RentalAttribute attribute, boolean isChecked) {
		// Checkboxes always produce a clause, "=1" when checked and "=0" otherwise, so an
		// unchecked box is still sent.
		return isChecked
				? attribute.ordinal() + "=1"
				: attribute.ordinal() + "=0";
	}

	private String createQuery(Listing.RentalAttribute attribute, String min, String max) {
		// Keys are enum ordinals, so reordering Listing.RentalAttribute changes the keys sent; for
		// example, a range of 5 to 80 gives "<ordinal>=5:80".
		return attribute.ordinal() + "=" + min + ":" + max;
	}
}
