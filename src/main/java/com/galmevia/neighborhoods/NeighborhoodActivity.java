/*
 * Shows a neighborhood or city page in a web view, built from a state, a city and an optional
 * hood. Each value comes from the intent extras or, when an extra is absent, from static values
 * set by setStateCityHood. Links in the page that match the neighborhood or city URL patterns open
 * a new instance of this activity.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.galmevia.neighborhoods.model.GetData;
import com.galmevia.neighborhoods.network.request.Constants;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NeighborhoodActivity extends GalmeViaWebViewActivity {
	public static final String	EXTRA_HOOD						= "hood";
	public static final String	EXTRA_CITY						= "city";
	public static final String	EXTRA_STATE						= "state";

	// url patterns for neighborhood and city pages of the selected domain
	private static Pattern hoodPagePattern() { return Pattern.compile("^https?://" + Pattern.quote(Constants.domain) + "/([A-Z-]+)/(.+)/(.+)$"); }
	private static Pattern cityPagePattern() { return Pattern.compile("^https?://" + Pattern.quote(Constants.domain) + "/([A-Z-]+)/(.+)$"); }

	/**
	 * Shared by all instances; the fallback for a launch with no extras.
	 */
	private static String		city;
	private static String		hood;
	private static String		state;

	private String				_city;
	private String				_hood;
	private String				_state;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		_state = getLocality(EXTRA_STATE, state);
		_city = getLocality(EXTRA_CITY, city);

		// With no city extra the hood falls back too; with a city extra the hood extra is used
		// even if null, which gives a city-only page.
		if (null == getIntent().getStringExtra(EXTRA_CITY)) {
			_hood = hood;
		} else {
			_hood = getIntent().getStringExtra(EXTRA_HOOD);
		}

		super.onCreate(savedInstanceState);
		// Underscores become spaces in the title, so San_Francisco shows as San Francisco.
		if (_hood != null)
			setTitle(_hood.replace('_', ' '));
		else if (_city != null)
			setTitle(_city.replace('_', ' '));
	}

	@Override
	protected boolean handleUrlLoading(WebView webView, String sUrl) {
		// for links to another neighborhood or city, create a new activity for that page
		Matcher matcherNeighborhood = hoodPagePattern().matcher(sUrl);
		Matcher matcherCity = cityPagePattern().matcher(sUrl);
		// The hood pattern is tried first because the city pattern's trailing (.+) also matches
		// hood URLs; /CA/Oakland/Rockridge matches both, and only the first gives three groups.
		// Every URL returns true, whether or not it opened a page.
		if (matcherNeighborhood.matches()) {
			startNewNeighborhoodActivity(matcherNeighborhood);
		} else if (matcherCity.matches()) {
			startNewNeighborhoodActivityForCity(matcherCity);
		}
		return true;
	}

	@Override
	protected String getUrl() {
		return Constants.makeNeighborhoodPageUrl(_state, _city, _hood);
	}

	private String getLocality(String key, String sLocality) {
		String bLocality = getIntent().getStringExtra(key);
		return (bLocality != null ? bLocality : sLocality);
	}

	private void startNewNeighborhoodActivity(String state, String city, String hood) {
		Intent intent = new Intent(this, NeighborhoodActivity.class);
		intent.putExtra(EXTRA_STATE, state);
		// City and hood are URL-decoded; the state group is passed as matched.
		intent.putExtra(EXTRA_CITY, Util.UrlDecode(city));
		intent.putExtra(EXTRA_HOOD, Util.UrlDecode(hood));
		startActivity(intent);
	}

	private void startNewNeighborhoodActivity(Matcher matcher) {
		String state = matcher.group(1);
		String city = matcher.group(2);
		String hood = matcher.group(3);
		startNewNeighborhoodActivity(state, city, hood);
	}

	private void startNewNeighborhoodActivityForCity(Matcher matcher) {
		String state = matcher.group(1);
		String city = matcher.group(2);
		startNewNeighborhoodActivity(state, city, null /*no hood*/);
	}
	
	public static void setStateCityHood(GetData getData) {
		state = getData.stateAbbr();
		city = getData.cityName();
		hood = getData.hoodName();
	}
	
	public static void clearStateCityHood() {
		state = null;
		city = null;
		hood = null;
	}
	
	/**
	 * Needs only state and city; hood may be null.
	 */
	public static boolean haveCityOrHood() {
		return state != null && city != null;
	}
}
