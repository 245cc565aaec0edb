/*
 * Runs the app's main screen: a retained map fragment that shows either rental listings or scores,
 * which can be swapped for a list fragment, plus a navigation drawer, action bar search, rental
 * filters and a commute overlay. Location fixes arrive as local broadcasts and, while the Map
 * listener is set, recenter the map; a final fix also starts a score data request. Places, data
 * and rentals requests each live in one field, and starting a new one cancels the old one.
 * didReceiveResponse and didFailWithError tell requests apart by comparing the callback context to
 * those fields. A shared spinner counter, raised for each pending request or location update and
 * lowered on completion, drives the progress bar, and a 60 second timer clears it if counts are
 * never released.
 */
package com.galmevia.neighborhoods;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.SearchRecentSuggestions;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.model.GetData;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.Place;
import com.galmevia.neighborhoods.network.request.Places;
import com.galmevia.neighborhoods.network.request.Rentals;
import com.galmevia.neighborhoods.network.request.RequestDomain;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the JsonRequestListener for all three of its request kinds, so both callbacks at the end
 * receive every response and must dispatch on the context they are given.
 */
public class MainActivity extends GalmeViaActivity implements JsonRequestListener {
	
	/**
	 * onCreate looks up the retained map fragment by this tag after a recreate, and onResume adds
	 * it under the same tag.
	 */
	public static final String MAP_TAG = "map";
	public static final String LIST_TAG = "list_fragment";
	public static final String RENTAL_LIST_TAG = "rental_list_fragment";
	
	public static final int REQUEST_CODE_CAPTURE_IMAGE = 8;
	public static final int REQUEST_CODE_HOOD_PAGE = 9;
	public static final int REQUEST_CODE_EDIT_COMMENT = 7;
	public static final int REQUEST_SETTINGS = 6;
	/**
	 * Actions broadcast through LocalBroadcastManager after didReceiveResponse has passed places
	 * or rentals to the map fragment.
	 */
	public static final String NOTIFICATION_GOT_PLACES = "notification_got_places";
	public static final String NOTIFICATION_GOT_RENTALS = "notification_got_rentals";
	
	/**
	 * Bundle keys written by onSaveInstanceState and read back by onRestoreInstanceState.
	 */
	private static final String STATE_FIRST_START = "first_start";
	private static final String STATE_PHOTO_URI = "photo_uri";
	private static final String STATE_LOCATION_LISTENERS = "location_listeners";
	private static final String STATE_ACTION_BAR_TITLE = "action_bar_title";
	private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
	
	private static final int REQUEST_CODE_ADD_PHOTO = 4;
	private static final int REQUEST_CODE_LOGIN = 2;
	private static final int REQUEST_CODE_SETTINGS = 3;
	private static final int REQUEST_CODE_LISTING_DETAILS = 10;
	private static final int REQUEST_CODE_FILTER_RENTALS = 11;
	
	/**
	 * Largest span in degrees between the southwest and northeast corners of the visible bounds
	 * for which places or rentals are requested. For example, a view from latitude 40.2 to 41.5
	 * spans 1.3 and is skipped.
	 */
	private static final float GET_PLACES_LAT_THRESHOLD = 1.0f;
	private static final float GET_PLACES_LNG_THRESHOLD = 1.0f;
	
	/**
	 * Number of outstanding operations that want the spinner. The bar is visible while this is
	 * above zero, and it is changed only through setProgressBarCount.
	 */
	private int progressBarCount;
	/**
	 * True until onResume has done its one-time setup of location and the map fragment. It is
	 * saved across recreation so that the setup is not repeated.
	 */
	private boolean firstStart;
	private LocationManager locationManager;
	/**
	 * Output file URI handed to the camera by showCameraView. It is kept in instance state so
	 * onActivityResult can still compare against it after a recreate.
	 */
	private Uri photoUri;
	
	/**
	 * Consumers waiting for location broadcasts; Map is the only one. While Map is in the set,
	 * location broadcasts move the map. The set is cleared on the final fix, and Map is removed
	 * when a search runs.
	 */
	private enum LocationListeners { Map };
	private EnumSet<LocationListeners> locationListeners;
	
	/**
	 * Current in-flight request of each kind, or null when none is pending. Responses are matched
	 * against these fields by reference, so a field must be nulled once its request finishes or is
	 * cancelled.
	 */
	private JsonRequest<Places> getPlacesRequest;
	private JsonRequest<GetData> getDataRequest;
	private JsonRequest<Rentals> getRentalsRequest;
	
	private ProgressBar progressBar;
	
	/**
	 * True when the pending data request was built from a typed address rather than coordinates.
	 * Only then does a failed lookup show the address-search dialog.
	 */
	private boolean getDataRequestedWithAddress;
	
	private GalmeViaMapFragment mapFragment;
	private SharedPreferences preferences;
	/**
	 * The rental filter string is stored in the default shared preferences under this key. It is
	 * loaded in onCreate, replaced by the filter screen and passed into every rentals query.
	 */
	private static final String PREFERENCE_FILTER_QUERY = "filter_query";
	private String filterQuery;
	
	/**
	 * Minutes written on the commute label at start, while the slider begins at progress 33.
	 */
	public static final int COMMUTE_DEFAULT_TIME = 20;
	private SeekBar commuteSlider;
	private RelativeLayout commuteToolbar;
	private CommuteBubbleView commuteBubbleView;
	private ImageButton commuteButton;
	private ImageButton locateButton;
	
	/**
	 * Whether the map (true) or a list fragment (false) fills the container. It decides the
	 * map/list button's title and icon.
	 */
	private boolean mShowingMap;
	
	
	//for drawer
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawerListContainer;
    /**
     * Drawer position of the current mode, either FIND_APARTMENTS_INDEX or GET_SCORES_INDEX.
     * Choosing that same position again only closes the drawer.
     */
    private int mDrawerIndex;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressBarCount = 0;
		setContentView(R.layout.activity_main);
		
		//set up drawer
        mDrawerList = (ListView) findViewById(R.id.activity_main_left_drawer);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.activity_main_drawer_layout);
        mDrawerListContainer = (RelativeLayout)findViewById(R.id.activity_main_left_drawer_layout);
		
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
        // set up the drawer's list view with items and click listener
        String [] leftDrawerTitles = new String[]{"Find Apartments", "Get Scores", "Neighborhood", null, "Feedback", "Rate This App :)"};
        mDrawerList.setAdapter(new DrawerListAdapter(this, R.layout.drawer_list_item, leftDrawerTitles));

        // enable ActionBar app icon to behave as action to toggle nav drawer
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        getActionBar().setTitle(R.string.app_name);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer image to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
                ) 
        {
            // Opening or closing the drawer invalidates the options menu, so onPrepareOptionsMenu
            // hides or restores the action items for the new drawer state.
            public void onDrawerClosed(View view) {
            	MainActivity.this.invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
            	Analytics.sendEvent("Drawer", "Drawer View", null);
            	MainActivity.this.invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };
        
        
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        
        mDrawerList.setBackgroundColor(Color.rgb(253, 252, 252));
		
		progressBar = (ProgressBar)findViewById(R.id.activity_main_progress);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// An empty string means no filter has been saved yet.
		filterQuery = preferences.getString(PREFERENCE_FILTER_QUERY, "");
		
		if (savedInstanceState == null) //launch an open count
			AppRater.appLaunched(this);
		
		// Location updates reach this activity as local broadcasts and are handled in
		// handleNewLocation. The receivers are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(gotIntermediateLocationReceiver, new IntentFilter("got_intermediate_location"));
		LocalBroadcastManager.getInstance(this).registerReceiver(gotFinalLocationReceiver, new IntentFilter("got_final_location"));
		locationManager = AppModel.getSharedModel().getLocationManager();
		
		// When request domains arrive, the menu is rebuilt so the settings item's visibility is
		// computed again.
		Notifications.register(gotRequestDomains, "got_request_domains");
		
		Notifications.register(showListingDetails, "notification_show_listing");
		
		// firstStart is set here only on a fresh launch. After a recreate it comes from
		// onRestoreInstanceState, which runs after onCreate and before onResume.
		if (savedInstanceState == null) {
			firstStart = true;
		}
		

			
			// The fragment uses setRetainInstance, so after a configuration change the same
			// instance is found by tag and keeps its mode and saved map center.
			mapFragment = (GalmeViaMapFragment)getSupportFragmentManager().findFragmentByTag(MAP_TAG);
			if (mapFragment == null) {

				// A newly created fragment has no places or rentals on it, so the shared model's
				// lists and id maps are emptied to match.
				AppModel.getSharedModel().setPlaces(null);
				AppModel.getSharedModel().clearPlaceIdMap();
				
				AppModel.getSharedModel().setRentals(null);
				AppModel.getSharedModel().clearListingIdMap();
				
				mapFragment = new GalmeViaMapFragment();
				mapFragment.setRetainInstance(true);
			}
			
			// The drawer selection is set to match the retained fragment's mode.
			if(mapFragment.showRentals()) {
				mDrawerIndex = DrawerListAdapter.FIND_APARTMENTS_INDEX;
				mDrawerList.setItemChecked(DrawerListAdapter.FIND_APARTMENTS_INDEX, true);
			} 
			else {
				mDrawerIndex = DrawerListAdapter.GET_SCORES_INDEX;
				mDrawerList.setItemChecked(DrawerListAdapter.GET_SCORES_INDEX, true);
			}
		
	
		
		
		mapFragment.sendMapViewEvent();
		
		commuteBubbleView = (CommuteBubbleView)findViewById(R.id.commute_bubble);
		
		commuteSlider = (SeekBar)findViewById(R.id.commute_slider);
		// This must follow the lookup of commuteBubbleView, because the slider listener draws into
		// it.
		handleCommuteSlider();
		
		commuteToolbar = (RelativeLayout)findViewById(R.id.commute_toolbar);
		commuteButton = (ImageButton)findViewById(R.id.commute_button);
		
		locateButton = (ImageButton)findViewById(R.id.location_button);
		locateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveToCurrentLocation();
			}
		});
		
		
		// Starts false, and onPrepareOptionsMenu sets it true once the map fragment is visible.
		mShowingMap = false;
	}
	
	/**
	 * Called from the locate button and from the "Current Location" choice on the filter screen.
	 * It drops any commute overlay, starts a fresh location update that will recenter the map, and
	 * clears the stored city and neighborhood before the new fix arrives.
	 */
	private void moveToCurrentLocation() {
		if (commuteBubbleView.showCommute())
			commuteBubbleView.clear();
		
		startMapLocationUpdate();
		
		 // clear state city/hood before start tour 
    	NeighborhoodActivity.clearStateCityHood();
    	refreshNavigationForHoodData();
	}
	
	private void handleCommuteSlider() {
		// setProgress runs before the listener is attached, so it does not update the label. The
		// label is written directly with COMMUTE_DEFAULT_TIME instead.
		commuteSlider.setProgress(33);
		final TextView commuteTime = (TextView)findViewById(R.id.commute_time);
		commuteTime.setText(COMMUTE_DEFAULT_TIME+" min");
		commuteSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// progress is mapped linearly to seconds: 100 -> 60 min
				int currentSeconds = 36 * progress ;
				// For example, progress 50 gives 1800 seconds and a label of 30 min. Integer
				// division drops partial minutes, so progress 34 gives 1224 seconds and 20 min.
				commuteBubbleView.draw(currentSeconds);
				commuteTime.setText(currentSeconds/60+" min");
			}
		});
	}
	
	/**
	 * Returns null while no map fragment exists.
	 */
	public LatLng getMapCenter() {
		return mapFragment != null ? mapFragment.getMapCenter() : null;
	}
	
	
	/**
	 * Hides the commute toolbar, the commute and locate buttons, and the overlay while a list
	 * fragment fills the container.
	 */
	private void hideMapControls() {
		commuteToolbar.setVisibility(RelativeLayout.GONE);
		commuteButton.setVisibility(RelativeLayout.GONE);
		locateButton.setVisibility(RelativeLayout.GONE);
		commuteBubbleView.setVisibility(CommuteBubbleView.GONE);
	}
	
	private void showCommuteUI() {
		commuteBubbleView.setVisibility(CommuteBubbleView.VISIBLE);
		commuteToolbar.setVisibility(RelativeLayout.VISIBLE);
	}
	
	private void hideCommuteUI() {
		commuteBubbleView.setVisibility(CommuteBubbleView.GONE);
		commuteToolbar.setVisibility(RelativeLayout.GONE);
	}
	
	/**
	 * The commute toolbar and overlay come back only if a commute is active; the commute and
	 * locate buttons always come back.
	 */
	private void showMapControls() {
		if (commuteBubbleView.showCommute()) {
			showCommuteUI();
		} else {
			hideCommuteUI();
		}
		commuteButton.setVisibility(RelativeLayout.VISIBLE);
		locateButton.setVisibility(RelativeLayout.VISIBLE);
	}
	
	public void restoreCommute() { mapFragment.restoreCommute(); }
	
	/**
	 * Uses the slider's current value, converted as in handleCommuteSlider, as the commute time in
	 * seconds. For example, progress 34 sends 1224.
	 */
	public void turnOnCommute(String method, double latitude, double longitude) {
		showCommuteUI();
		int seconds = commuteSlider.getProgress() * 36;
		mapFragment.turnOnCommute(method, latitude, longitude, seconds);
	}
	
	public void turnOffCommute() {
		hideCommuteUI();
		mapFragment.turnOffCommute();
	}	

	@Override
	protected void onResume() {
		super.onResume();


		// The setup runs once per activity instance and only when Google Play services are
		// available. Otherwise the error dialog shows and firstStart stays true, so the next
		// onResume tries again.
		if (googlePlayServicesSDKGood() && firstStart) {
	
			// Created here on a first start. After a recreate, onRestoreInstanceState supplies the
			// saved set instead.
			locationListeners = EnumSet.noneOf(LocationListeners.class);
			// A retained fragment with a saved center reloads data for that spot instead of
			// waiting for a location fix. It loads neighborhood data in rentals mode and full
			// scores otherwise.
			if (mapFragment.hasSavedMapCenter()) {
				mapFragment.restoreMapCenter();
				if (mapFragment.showRentals())
					getNeighborhood(mapFragment.getSavedMapCenter());
				else
					getGalmeVia(mapFragment.getSavedMapCenter());
			} else {
				startMapLocationUpdate();
			}
			
			// Adding the fragment under MAP_TAG lets onCreate find it again after a recreate.
			getSupportFragmentManager().beginTransaction().add(R.id.container, mapFragment, MAP_TAG).addToBackStack(null).commit();
			
			
			firstStart = false;
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	
	}
	
	@Override
	protected void onDestroy() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gotIntermediateLocationReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(gotFinalLocationReceiver);
		Notifications.unregister(gotRequestDomains);
		Notifications.unregister(showListingDetails);
		
		// The places, data and rentals requests are cancelled here, and only the places request
		// releases its spinner count. Its completion callback will no longer arrive to do so.
		if (getPlacesRequest != null) {
			setProgressBarCount(ProgressBarCounterControl.Decrease);
			getPlacesRequest.cancel();
		}
		if (getDataRequest != null)
			getDataRequest.cancel();
		if (getRentalsRequest != null)
			getRentalsRequest.cancel();
		// Cancels the pending spinner timeout so its task is not scheduled to run after the
		// activity is gone.
		stopProgressBarShutoffTimer();
	
		
		super.onDestroy();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Defaults to true if the key is absent.
		firstStart = savedInstanceState.getBoolean(STATE_FIRST_START, true);
		photoUri = savedInstanceState.getParcelable(STATE_PHOTO_URI);
		
		// Replaces any set created earlier with the saved one, so a Map listener that was waiting
		// before the recreate is still honored by handleNewLocation.
		locationListeners = (EnumSet<LocationListeners>)savedInstanceState.getSerializable(STATE_LOCATION_LISTENERS);
		
		getActionBar().setTitle(savedInstanceState.getString(STATE_ACTION_BAR_TITLE));
		
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_FIRST_START, firstStart);
		outState.putParcelable(STATE_PHOTO_URI, photoUri);
		outState.putSerializable(STATE_LOCATION_LISTENERS, locationListeners);
		// The title is stored only when it is set. On restore, a missing key gives a null title.
		if (getActionBar().getTitle() != null)
			outState.putString(STATE_ACTION_BAR_TITLE, getActionBar().getTitle().toString());
	}
	
	/**
	 * Menu captured in onCreateOptionsMenu. switchToMap, showSearchIcon, collapseSearchBar and
	 * performSearchFromActionBar read it, so it must be created before they run.
	 */
	private Menu menu;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		
		// Add-photo is shown only on devices that report a camera.
		menu.findItem(R.id.menu_add_photo).setVisible(AppModel.getSharedModel().deviceHasCamera());
		
	    // Set up the search field in the action bar
		setUpSearchBar(menu);

	    setSettingsVisibility(menu);
	    

		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// While the drawer is open, the map/list, favorites, add-photo, search and filter items
		// are hidden.
		boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerListContainer);
		
		//list view handling
		menu.findItem(R.id.menu_map_list).setVisible(!drawerOpen);
		
		//favorite tab
		if(mapFragment.showRentals()) {
			menu.findItem(R.id.menu_add_photo).setVisible(false);
			menu.findItem(R.id.menu_favorites).setVisible(!drawerOpen);
		} else {
			menu.findItem(R.id.menu_add_photo).setVisible(!drawerOpen);
			menu.findItem(R.id.menu_favorites).setVisible(false);
		}
		
		if (drawerOpen) {
			menu.findItem(R.id.menu_search).setVisible(false);
			menu.findItem(R.id.menu_search_filters).setVisible(false);
		}
		else {
			// Shows the filters item in rentals mode or the search item in scores mode.
			showSearchIcon();
		}
		
		// handle map/list ui 
		if (mapFragment.isVisible()) {
				mShowingMap = true;
				showMapControls();
		}
		
		

		MenuItem mapList = menu.findItem(R.id.menu_map_list);
		if (mShowingMap) {
			mapList.setTitle("List");
			mapList.setIcon(R.drawable.ico_list);
		} else {
			mapList.setTitle("Map");
			mapList.setIcon(R.drawable.ico_map);
		}
		
		
		
		return true;
	}
	
	/**
	 * Category name sent with the analytics events below.
	 */
	private String getMapType() {
		return mapFragment.showRentals() ? "Rentals Map" : "Walk Score Map";
	}
	
	private void showRentalFiltersPage(){
		Intent intent = new Intent(MainActivity.this, RentalFilterActivity.class);
		startActivityForResult(intent, REQUEST_CODE_FILTER_RENTALS);
	}
	
	/**
	 * Puts the map fragment back in the container and resets the button to "List". It does nothing
	 * if the map is already showing, and it needs the menu to exist.
	 */
	private void switchToMap () {
		if (!mShowingMap) {
			menu.findItem(R.id.menu_map_list).setTitle("List");
			menu.findItem(R.id.menu_map_list).setIcon(R.drawable.ico_list);
        	mShowingMap = true;
        	
        	getSupportFragmentManager().beginTransaction().replace(R.id.container, mapFragment).commit();
        	
        	// restore the commute bubble view
        	showMapControls();
        	// The commute state is kept in commuteBubbleView, so a commute that was active before
        	// the list was shown is redrawn on the map.
        	if (commuteBubbleView != null && commuteBubbleView.showCommute())
        		restoreCommute();
		}
	}
	
	private void showSearchIcon() {
		if(mapFragment.showRentals()){
			menu.findItem(R.id.menu_search_filters).setVisible(true);
			menu.findItem(R.id.menu_search).setVisible(false);
		}
		else{
			menu.findItem(R.id.menu_search_filters).setVisible(false);
			menu.findItem(R.id.menu_search).setVisible(true);
		}
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mDrawerToggle.onOptionsItemSelected(item)) { // Pass the event to ActionBarDrawerToggle, if it returns true, then it has handled the app icon touch event.
	          return true;
	     }
		
		switch (item.getItemId()) {
		
			case R.id.menu_map_list:
				// The item's title names the view it switches to, so "Map" means a list is
				// currently showing.
				if (item.getTitle().equals("Map")) {
					Analytics.sendEvent(getMapType(), "Action Bar Button", "Map");
					switchToMap();
					showSearchIcon();
				}
				else {
					Analytics.sendEvent(getMapType(), "Action Bar Button", "List");
					item.setTitle("Map");
					item.setIcon(R.drawable.ico_map);
					mShowingMap = false;
					if(mapFragment.showRentals()){
						// The list fragment matches the map mode: rental listings in rentals mode
						// and place categories in scores mode. An existing fragment found by its
						// tag is left as it is.
						RentalListingFragment listingFrag = (RentalListingFragment)getSupportFragmentManager().findFragmentByTag(RENTAL_LIST_TAG);
						if (listingFrag == null) {
							listingFrag = new RentalListingFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.container, listingFrag, RENTAL_LIST_TAG).commit();
						}
					} else {
						TourCategoryFragment categoryFragment = (TourCategoryFragment)getSupportFragmentManager().findFragmentByTag(LIST_TAG);
						if (categoryFragment == null) {
							categoryFragment = new TourCategoryFragment();
							getSupportFragmentManager().beginTransaction().replace(R.id.container, categoryFragment, LIST_TAG).commit();
						}
					}
					
					hideMapControls(); 
				}
				return true;
				
			case R.id.menu_add_photo:
				Analytics.sendEvent(getMapType(), "Action Bar Button", "Add Photo");
				locationManager.start();
				showCameraView();
				return true;
				
			// This item only logs an event. Input is handled by the action view set up in
			// setUpSearchBar.
			case R.id.menu_search:
				Analytics.sendEvent(getMapType(), "Action Bar Button", "Search");
				return true;
				
			case R.id.menu_search_filters:
				Analytics.sendEvent(getMapType(), "Action Bar Button", "Filters");
				showRentalFiltersPage();
				return true;
				
			case R.id.menu_favorites:
				Analytics.sendEvent(getMapType(), "Action Bar Button", "Favorites");
				Intent intent = new Intent(MainActivity.this, FavoritesActivity.class);
				startActivity(intent);
				return true;
					
					
				
				
			case R.id.action_settings:
				showSettingsView();
				return true;
				
			// Unknown item ids are still reported as handled.
			default:
				return true;
			
				
		}

		
		
		
	}
	
	/**
	 * @param position	index from drawer
	 */
	private void selectItem(int position) {
      // Choosing the position already selected skips everything below and only re-checks the item
      // and closes the drawer. Any other choice first cancels every pending request and releases
      // its spinner count.
      if (mDrawerIndex != position) {
        // cancel any outstanding requests
        if (getRentalsRequest != null) {
                getRentalsRequest.cancel();
                getRentalsRequest = null;
                setProgressBarCount(ProgressBarCounterControl.Decrease);
        }
        
        if (getPlacesRequest != null) {
			getPlacesRequest.cancel();
			getPlacesRequest = null;
			setProgressBarCount(ProgressBarCounterControl.Decrease);
		}
		  
		if (getDataRequest != null) {
			getDataRequest.cancel();
			getDataRequest = null;
			setProgressBarCount(ProgressBarCounterControl.Decrease);
		}
      
    	  
    	  // Positions follow leftDrawerTitles. GAP_INDEX is the null entry and does nothing.
    	  if (position == DrawerListAdapter.FIND_APARTMENTS_INDEX) {
    		  
    		  Analytics.sendEvent("Drawer", "Find Apartments Pressed", null);
    		  // Only the two map modes update mDrawerIndex. The neighborhood, feedback and rating
    		  // entries open other screens, and the check mark set at the end stays on the current
    		  // mode.
    		  mDrawerIndex = position;
    		  switchToMap();
    		  mapFragment.findApartments();

          } else if (position == DrawerListAdapter.GET_SCORES_INDEX) {
        	  	Analytics.sendEvent("Drawer", "Get Scores Pressed", null);
        	  	mDrawerIndex = position;
        	  	switchToMap();
        	  	mapFragment.getScores();
        	  	
          } else if (position == DrawerListAdapter.NEIGHBORHOOD_INDEX) {
        	  Analytics.sendEvent("Drawer", "Neighborhood Pressed", null);
        	  showNeighborhoodView();
        	  
          } else if (position == DrawerListAdapter.FEEDBACK_INDEX) {
        	  
        	  Analytics.sendEvent("Drawer", "Feedback Pressed", null);
        	  // On success the subject reads "Android App (v" + versionName + ") Feedback". If the
        	  // package lookup fails, the version part is left empty.
        	  String version = "";
        	  try {
        		  version = "(v"+getPackageManager().getPackageInfo(getPackageName(), 0).versionName+") ";
        	  } catch(PackageManager.NameNotFoundException e) {
        		  
        	  }

				// Opens a mail client through the mailto scheme.
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","feedback@mail.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Android App "+version+"Feedback");
				startActivity(emailIntent);

        	    
          } else if (position == DrawerListAdapter.RATE_THIS_APP_INDEX) {
        	  
        	  Analytics.sendEvent("Drawer", "Rate This App Pressed", null);
        	  AppRater.rateApp(this);
          }

        
      }
      
      mDrawerList.setItemChecked(mDrawerIndex, true);
      mDrawerLayout.closeDrawer(mDrawerListContainer);
      
    }
	
	
	@Override
	public void onBackPressed(){
		// Finishes directly instead of popping the back stack entry added in onResume, so back
		// leaves this activity from either the map or a list.
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Place place;
		boolean imageFromCamera;
		switch (requestCode) {
		// After a successful login, the camera flow started by showCameraView resumes.
		case REQUEST_CODE_LOGIN:
			if (resultCode == LoginActivity.RESULT_LOGGED_IN)
				showCameraView();
			else if (resultCode == LoginActivity.RESULT_LOG_IN_FAILED)
				Toast.makeText(this, getString(R.string.log_in_failed), Toast.LENGTH_LONG).show();
			break;
		case REQUEST_SETTINGS:
			if (resultCode == UserSettingsActivity.RESULT_SETTINGS_SAVED) {
				AppModel.getSharedModel().getUserModel().getUserInfo();
			}
			break;
		case REQUEST_CODE_ADD_PHOTO:
			if (resultCode == RESULT_OK) {
				// Only a returned place with a page URL opens the details screen.
				place = data.getExtras().getParcelable("place");

				if (place != null && place.place_page_url != null)
					showPlaceDetails(place);
			}
			break;
		case REQUEST_CODE_CAPTURE_IMAGE:
			Uri imageUri = null;
			String imagePath = null;
			if (resultCode == RESULT_OK) {
				// The image came from the camera when no data or no URI came back, or the returned
				// URI equals photoUri. Otherwise it counts as a camera result only if the action is
				// ACTION_IMAGE_CAPTURE.
				if (data != null && data.getData() != null && !data.getData().equals(photoUri))
					imageFromCamera = data.getAction() == null ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);
				else
					imageFromCamera = true;
				
				if (!imageFromCamera) { //image picked from another app
					imageUri = photoUri = data == null ? null : data.getData();
					
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					// For a picked image, the file path is read from the media store DATA column.
					// A null or empty cursor, or one without that column, means the image is
					// reported as not found.
					Cursor cursor = getContentResolver().query(imageUri, filePathColumn, null, null, null);
					if (cursor == null) {
						reportImageNotFound();
						break;
					}
					
					boolean found = cursor.moveToFirst();
					
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					imagePath = found && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
					cursor.close();
				} else { //image taken with camera
					imageUri = photoUri;
					imagePath = imageUri.getPath();
				}

				if (imageUri != null && imagePath != null) {
					try {
						// Opening and then closing a stream checks that the image can actually be
						// read before the add-photo screen starts. A FileNotFoundException shows
						// the not-found message.
						BufferedInputStream stream = new BufferedInputStream(getContentResolver().openInputStream(imageUri));
						stream.close();
						
						showAddPhoto(imageUri, imagePath);
					} catch (FileNotFoundException e) {
						reportImageNotFound();
					} catch (IOException e) {
						
					}	
				} else
					reportImageNotFound();
			}
			break;
			
		case REQUEST_CODE_LISTING_DETAILS:
			// The listing is sent back when its favorite state changed, and the map redraws that
			// listing.
			if (resultCode == ListingDetailsActivity.RESULT_FAVE_CHANGED) {
				Listing listing = data.getExtras().getParcelable("com.galmevia.local.listing");
				mapFragment.refreshListing(listing);
			}
			break;
		case REQUEST_CODE_FILTER_RENTALS:
			// A filter screen that ends without completing returns no filter, and nothing changes.
			if (resultCode != RESULT_OK)
				break;
			// Saved so the filter applies again after a restart, when onCreate reads it.
			filterQuery = data.getExtras().getString("filter");
			preferences.edit().putString(PREFERENCE_FILTER_QUERY, filterQuery).commit();
			
			// "Current Location" locates the device again, and the final fix then requests data
			// for that spot. An empty location reruns the rentals query on the current map view
			// with the new filter. Anything else is looked up as an address through getData.
			String location = data.getExtras().getString("rental_search_location");
            if (location.equals("Current Location")) {
            	Analytics.sendEvent("Rental Filter", "Search Location", location);
            	moveToCurrentLocation();
            }
            else if (location.length() == 0) {
            	getRentalsRequest();
            }
            else {
            	Analytics.sendEvent("Rental Filter", "Search Location", location);
            	getData(Util.UrlEncode(location));
            }
			break;
		default:
			break;
		
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
	 * This class is used to handle click on item in Navigation drawer
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       
            selectItem(position);
        }
    }
	
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);
	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    mDrawerToggle.syncState();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggle
        mDrawerToggle.onConfigurationChanged(newConfig); 
       
    }

	@Override
	protected void onNewIntent(Intent intent) {
		// setIntent keeps getIntent in step with the latest intent before it is handled.
		setIntent(intent);
		handleIntent(intent);
	}
	
	private void handleIntent(Intent intent) {
		 if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
		      // collapseSearchBar uses the menu field.
		      collapseSearchBar();
		      
		      // Removing Map stops a location fix still in progress from moving the map away from
		      // the searched place. locationListeners must already exist here.
		      locationListeners.remove(LocationListeners.Map);
		      
		      String query = intent.getStringExtra(SearchManager.QUERY);	
		      
		      Analytics.sendEvent("ui_action", "do_search", query);
		      
		      // Stores the query in the suggestion provider's recent list so it is offered again
		      // later.
		      new SearchRecentSuggestions(this, "com.galmevia.neighborhoods.SearchSuggestionProvider", 1)
		      	.saveRecentQuery(query, null);
		      // Address searches set getDataRequestedWithAddress, so a failed lookup is reported
		      // to the user.
		      getData(Util.UrlEncode(query));
		      
		      NeighborhoodActivity.clearStateCityHood();
		      refreshNavigationForHoodData();
		 }
	}
	
	private void hideSoftKeyboard(Activity activity) {
		InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * The text is read and sent before the item collapses, because the collapse listener clears
	 * the field.
	 */
	private void performSearchFromActionBar(AutoCompleteTextView searchField) {
    	
    	{
    		getData(Util.UrlEncode(searchField.getText().toString()));
    	}
    	
    	menu.findItem(R.id.menu_search).collapseActionView();
    }
	
	private void setUpSearchBar(Menu menu) {
		// Get the search menu item.
	    MenuItem searchItem = menu.findItem(R.id.menu_search);
	    final AutoCompleteTextView searchField = (AutoCompleteTextView)searchItem.getActionView().findViewById(R.id.actionbar_search);
	    
	    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
	        @Override 
	        public boolean onMenuItemActionExpand(MenuItem menuItem) {
	        	
	        	// Focus and the keyboard request are posted, so they run on a later pass of the
	        	// message loop after the expand callback returns.
	        	searchField.post(new Runnable() {
				    public void run() {
				        searchField.requestFocus();
				        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				        imgr.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
				    }
				});
	        	
	            return true;
	        }

	        @Override 
	        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
	        	// Collapsing hides the keyboard, closes the suggestion list and empties the field.
	        	hideSoftKeyboard(MainActivity.this);
	        	searchField.dismissDropDown();
	        	searchField.getText().clear();
	            return true;
	        }
	    }); 
	    
	    searchField.setAdapter(new PlacesAutoCompleteAdapter(MainActivity.this, android.R.layout.simple_dropdown_item_1line));
        
        
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            	boolean handled = false;
                // Only the keyboard's search action runs a search. Other actions return false, so
                // their default handling continues.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	MainActivity.this.performSearchFromActionBar(searchField);
                    handled = true;
                }
                return handled;
            }
        });
        
        
     
        // AutoCompleteTextView puts the chosen suggestion's text into the field before calling
        // this listener, so the search uses that text.
        searchField.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				MainActivity.this.performSearchFromActionBar(searchField);				
			}
        });
	}
	
	@TargetApi(14)
	private void collapseSearchBar() {
        // collapseActionView exists from API 14 on, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            MenuItem menuItem = menu.findItem(R.id.menu_search);
            if (menuItem != null) {
                menuItem.collapseActionView();
            }
        }
    }

	
	private void setSettingsVisibility(Menu menu) {
		MenuItem settings = menu.findItem(R.id.action_settings);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		Gson gson = new Gson();
		// The known domains are stored as a JSON array, and Gson yields null for the empty
		// default, which leaves settings hidden. Settings appear only when there are two or more
		// domains.
		RequestDomain[] domains = gson.fromJson(prefs.getString("pref_known_domains", ""), RequestDomain[].class);
		
		settings.setVisible(domains != null && domains.length > 1);
	}

	

	/**
	 * Called whenever the searched or located place changes.
	 */
	private void refreshNavigationForHoodData() {
		// clear the commute overlay
    	if (commuteBubbleView.showCommute())
    		commuteBubbleView.clear();
	}

	
	
	private void reportImageNotFound() {
		Toast.makeText(this, getString(R.string.captured_image_not_found), Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Each call adds one spinner count, which gotFinalLocationReceiver releases when the final fix
	 * arrives.
	 */
	private void startMapLocationUpdate() {
		locationListeners.add(LocationListeners.Map);
		locationManager.start();
		setProgressBarCount(ProgressBarCounterControl.Increase);
	}
	

	
	public void showPlaceDetails(Place place) {
		Intent intent = new Intent(MainActivity.this, PlaceDetailsActivity.class);
		intent.putExtra("com.galmevia.local.place", place);
		startActivity(intent);
	}
	
	public void showListingDetails(Listing listing) {
		Intent intent = new Intent(MainActivity.this, ListingDetailsActivity.class);
		intent.putExtra("com.galmevia.local.listing", listing);
		startActivityForResult(intent, REQUEST_CODE_LISTING_DETAILS);
	}
	
	private void showNeighborhoodView() {
		// With a stored city or neighborhood the neighborhood screen opens; otherwise the
		// no-neighborhood screen opens.
		if (NeighborhoodActivity.haveCityOrHood()) {
			Intent intent = new Intent(MainActivity.this, NeighborhoodActivity.class);
			startActivityForResult(intent, REQUEST_CODE_HOOD_PAGE);
			
		} else {
			Intent intent = new Intent(MainActivity.this, NoNeighborhoodActivity.class);
			startActivity(intent);
			
		}
	}
	
	private void showLoginView(LoginActivity.PostLoginView postView) {
		Intent intent = new Intent(MainActivity.this, LoginActivity.class);
		intent.putExtra("post_view", postView);
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}
	
	private void showCameraView() {
		if (AppModel.getSharedModel().getUserModel().isLoggedIn()) {
			// Camera.showCameraView returns the output URI, or null, in which case the
			// camera_need_sd message is shown.
			photoUri = Camera.showCameraView(this, REQUEST_CODE_CAPTURE_IMAGE);
			if (photoUri == null)
				Toast.makeText(this, getString(R.string.camera_need_sd), Toast.LENGTH_LONG).show();
		} else {
			// When not logged in, login runs first with CAMERA as the screen to show next. See
			// REQUEST_CODE_LOGIN in onActivityResult.
			showLoginView(LoginActivity.PostLoginView.CAMERA);
		}
	}
	
	private void showAddPhoto(Uri imageUri, String imagePath) {
		Intent addPhotoIntent = new Intent(this, AddPhotoActivity.class);
		addPhotoIntent.putExtra("photo_uri", imageUri);
		addPhotoIntent.putExtra("photo_file_path", imagePath);
		startActivityForResult(addPhotoIntent, REQUEST_CODE_ADD_PHOTO);
	}
	
	
	private void showSettingsView() {
		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
		startActivityForResult(intent, REQUEST_CODE_SETTINGS);
	}
	
	public void showTourForCategory(int index) {
		Intent intent = new Intent(MainActivity.this, TourPlaceActivity.class);
		// index must fall within the categories of the places the shared model currently holds.
		Places.Category category = AppModel.getSharedModel().getPlaces().categories[index];
		intent.putExtra("places", category.places);
		intent.putExtra("category_name", category.name);
		startActivity(intent);
	}
	
	private boolean googlePlayServicesSDKGood() {
		final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		
		if (status != ConnectionResult.SUCCESS) {
			// Play services supplies an error dialog that matches the status code.
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, 0);
			dialog.show();
			return false;
		} else {
			return true;
		}
	}
	
	
	
	
	public void centerMap(LatLng location, boolean resetZoom) {
		mapFragment.centerMap(location, resetZoom);
	}
	
	@TargetApi(14)
	private Context getActionBarThemedContextCompat() {
		// Returns the action bar's themed context on API 14 and up, or the activity itself
		// otherwise.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? getActionBar().getThemedContext() : this;
	}
	
	private void handleNewLocation (Intent intent, boolean shouldGetGalmeVia) {
					
					// Location broadcasts are ignored unless the Map listener is set. It is
					// cleared after a final fix and removed by searches.
					if (locationListeners.contains(LocationListeners.Map)) {
						double lat = intent.getExtras().getDouble("lat");
						double lng = intent.getExtras().getDouble("lng");
						
						LatLng result = new LatLng(lat, lng);
						
						centerMap(result, true);
						// Only final fixes request score data; intermediate fixes just recenter
						// and redraw.
						if (shouldGetGalmeVia)
							getGalmeVia(result);
						
						mapFragment.updateMap();
					}

	}
	
	private BroadcastReceiver showListingDetails = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Listing listing = intent.getParcelableExtra("listing");
			showListingDetails(listing);
		}
	};
	
	private BroadcastReceiver gotIntermediateLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleNewLocation(intent, false);
		}
	};
	
	private BroadcastReceiver gotFinalLocationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleNewLocation(intent, true);
			// Releases the count added by startMapLocationUpdate, then clears the listeners so
			// later fixes leave the map where it is.
			setProgressBarCount(ProgressBarCounterControl.Decrease);
			locationListeners.clear();

		}
	};
	
	private BroadcastReceiver gotRequestDomains = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// invalidateOptionsMenu rebuilds the menu, which recomputes the settings item from the
			// stored domains.
			invalidateOptionsMenu();
		}
	};
	
	
	
	public void getPlacesRequest(LatLng center, LatLngBounds bounds) {
		// Areas wider than either threshold are skipped without a request or a spinner change.
		if (Math.abs(bounds.southwest.latitude-bounds.northeast.latitude) > GET_PLACES_LAT_THRESHOLD || Math.abs(bounds.southwest.longitude-bounds.northeast.longitude) > GET_PLACES_LNG_THRESHOLD)
			return;
		
		String requestUrl = Constants.makeGetPlacesUrl(bounds.southwest, bounds.northeast, center);
			
		// A replaced request keeps the spinner count it already holds, so only the first request
		// of a chain raises it. The count is released when the newest request responds or fails.
		if (getPlacesRequest != null)
			getPlacesRequest.cancel();
		else
			setProgressBarCount(ProgressBarCounterControl.Increase);
		
		getPlacesRequest = new JsonRequest<Places>(this, requestUrl, Places.class);
		
		getPlacesRequest.startRequest();
	}
	
	public void getRentalsRequest() {
		getRentalsRequest(mapFragment.getMapCenter(), mapFragment.getLatLngBounds());
	}
	
	public void getRentalsRequest(LatLng center, LatLngBounds bounds) {
		// Center or bounds are null when the map cannot report them yet, and nothing is requested
		// then.
		if (center == null || bounds == null)
			return;
		if (Math.abs(bounds.southwest.latitude-bounds.northeast.latitude) > GET_PLACES_LAT_THRESHOLD || Math.abs(bounds.southwest.longitude-bounds.northeast.longitude) > GET_PLACES_LNG_THRESHOLD)
			return;

		getActionBar().setTitle(R.string.finding_rentals);
		Map<String, String> data = new HashMap<String, String>();
		String requestUrl = Constants.getRentalsRequestUrl();
			
		// The query is built from the map center, the two corners and the saved filter, then
		// URL-encoded. It is sent in a POST body with max set to 100 and full set to true.
		data.put("query", Util.UrlEncode(Constants.makeRentalsQueryUrl(center, bounds.southwest, bounds.northeast, filterQuery)));
		data.put("max", "100");
		data.put("full", "true");
		
		// Same counting as in getPlacesRequest: only a request started with none pending raises
		// the spinner.
		if (getRentalsRequest != null)
			getRentalsRequest.cancel();
		else
			setProgressBarCount(ProgressBarCounterControl.Increase);
		
		
		getRentalsRequest = new JsonRequest<Rentals>(this, requestUrl, Rentals.class, AsyncRequest.AsyncRequestMethod.POST, data);
		
		getRentalsRequest.startRequest();
	}
	
	public void getNeighborhood(LatLng location) {
		// The score location is stored before the request, so it matches the spot being asked
		// about.
		AppModel.getSharedModel().setScoreLatLng(location);
		
		// Requests only the "sch" fields, while getGalmeVia asks for "sch,ws,ts,bs". Both are
		// lookups by coordinates, so failures stay silent.
		String requestUrl = Constants.makeGetDataUrl(location.latitude, location.longitude, "sch");
	
		getDataRequestedWithAddress = false;
	
		makeGetDataRequest(requestUrl);
	}
	
	public void getGalmeVia(LatLng location) {
		// set score location
		AppModel.getSharedModel().setScoreLatLng(location);
		
		String requestUrl = Constants.makeGetDataUrl(location.latitude, location.longitude, "sch,ws,ts,bs");
		
		getDataRequestedWithAddress = false;
	
		makeGetDataRequest(requestUrl);
	}
	
	public void getData(String location) {
		//only do gd,sch if the instance of map is showing rentals
		String requestUrl = Constants.makeGetDataUrl(location, mapFragment.showRentals() ? "gd,sch" : "gd,sch,ws,ts,bs");
			
		// When the response includes the gd field, didReceiveResponse centers the map on its
		// coordinates.
		getDataRequestedWithAddress = true;
		
		makeGetDataRequest(requestUrl);
	}
	
	private void makeGetDataRequest(String requestUrl) {
		if (getDataRequest != null)
			getDataRequest.cancel();
		else
			setProgressBarCount(ProgressBarCounterControl.Increase);
		// In rentals mode the title is left to the rentals request.
		if (!mapFragment.showRentals())
			getActionBar().setTitle(R.string.calculating_score);
		
		getDataRequest = new JsonRequest<GetData>(this, requestUrl, GetData.class);
		
		getDataRequest.startRequest();
	}
	
	private void showAddressSearchFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.walk_score_address_search_failed_title);
		builder.setMessage(R.string.walk_score_address_search_failed_message);
		builder.setPositiveButton(R.string.ok, null);
		Dialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Milliseconds after the last Increase at which the spinner is forced off; 60000 is one
	 * minute.
	 */
	private static final Integer PROGRESS_BAR_SHUTOFF_TIME = 60000;
	private Timer progressBarShutoffTimer;
	
	/**
	 * Unchanged alters no count and only reapplies the bar's visibility.
	 */
	public enum ProgressBarCounterControl { Clear, Decrease, Increase, Unchanged }
	
	/**
	 * Increase raises the count and restarts the timeout. Decrease never goes below zero and stops
	 * the timer when the last count goes, e.g. count 1 stops the timer and becomes 0, while count
	 * 3 becomes 2 and the timer keeps running. Clear zeroes the count.
	 */
	public void setProgressBarCount(ProgressBarCounterControl control) {
		if (control == ProgressBarCounterControl.Increase) {
			++progressBarCount;
			resetProgressBarShutoffTimer();
		}
		else if (control == ProgressBarCounterControl.Decrease) {
			if (progressBarCount == 1) {
				stopProgressBarShutoffTimer();
			}
			progressBarCount = progressBarCount > 0 ? progressBarCount - 1 : 0;
		}
		else if (control == ProgressBarCounterControl.Clear) {
			progressBarCount = 0;
			stopProgressBarShutoffTimer();
		}

		if (progressBarCount > 0) {
			progressBar.setVisibility(ProgressBar.VISIBLE);
		}
		else 
			progressBar.setVisibility(ProgressBar.INVISIBLE);
	}
	
	/**
	 * Each Increase discards the previous timer and schedules a new one-shot task, so the spinner
	 * is cleared 60 s after the most recent Increase if its counts were never released.
	 */
	private void resetProgressBarShutoffTimer() {
		stopProgressBarShutoffTimer();
		progressBarShutoffTimer = new Timer();
		progressBarShutoffTimer.schedule(
			new TimerTask() { @Override public void run() {
				Util.Log("MainActivity progress bar shutoff time reached");
				// A Timer runs its task on its own thread, so the reset is posted to the UI thread
				// before it touches the progress bar.
				runOnUiThread(new Runnable() { @Override public void run() {
					setProgressBarCount(ProgressBarCounterControl.Clear);
				} });
			} }, 
		PROGRESS_BAR_SHUTOFF_TIME);
	}
	
	private void stopProgressBarShutoffTimer() {
		if (progressBarShutoffTimer != null)
			progressBarShutoffTimer.cancel();
	}
	
	@Override
	public void didReceiveResponse(Object response, Object context) {
		// Responses are routed by comparing the request object passed back as context with the
		// three fields. The matching field is nulled, so the next request of that kind raises the
		// spinner again.
		if (context == getPlacesRequest) {
			getPlacesRequest = null;
			Places places = (Places)response;
			// The places are passed through filterExternalOnlyPlaces before they are shown.
			places.filterExternalOnlyPlaces();

			mapFragment.showPlaces(places);
			Intent intent = new Intent(NOTIFICATION_GOT_PLACES);
			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		} else if (context == getDataRequest) {
			getDataRequest = null;
			GetData getDataResponse = (GetData) response;
			
			// A non-null error marks a failed lookup. Only an address search tells the user, and
			// lookups by coordinates fail quietly.
			if (getDataResponse.error != null) { // lookup failed
				if (getDataRequestedWithAddress)
					showAddressSearchFailedDialog();
			} else {
				// When gd is present, its coordinates become the score location and the map
				// recenters on them.
				if (getDataResponse.gd != null) {
					LatLng location = new LatLng(getDataResponse.gd.lat, getDataResponse.gd.lng);
					// save score location
					AppModel.getSharedModel().setScoreLatLng(location);
					centerMap(location, true);
					mapFragment.updateMap();
				}
				// save city/hood
				NeighborhoodActivity.setStateCityHood(getDataResponse);
				refreshNavigationForHoodData();
				
				// Scores mode marks the three scores on the map and puts the description in the
				// title. Rentals mode only updates the location and the neighborhood.
				if (!mapFragment.showRentals()) {
					mapFragment.markGalmeViaOnMap(getDataResponse.getGalmeVia(), getDataResponse.getTransitScore(), getDataResponse.getBikeScore());
					getActionBar().setTitle(getDataResponse.getGalmeViaDescription());
				}
			}
		} else if (context == getRentalsRequest) {
            getRentalsRequest = null;
            
            Rentals rentals = (Rentals)response;
            // createListings must run before listings is read. A null or empty list titles "0
            // Rentals", one listing "1 Rental", and 37 listings "37 Rentals".
            rentals.createListings();
            
            if(rentals.listings == null || rentals.listings.size() == 0)
            	getActionBar().setTitle("0 Rentals");
            else if(rentals.listings.size() == 1)
            	getActionBar().setTitle("1 Rental");
            else
            	getActionBar().setTitle(rentals.listings.size()+" Rentals");
            mapFragment.showRentals(rentals);
            	
            
            Intent intent = new Intent(NOTIFICATION_GOT_RENTALS);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            
            
		}
		// Each response releases one spinner count, whichever branch ran.
		setProgressBarCount(ProgressBarCounterControl.Decrease);
	}

	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, Object context) {
		// A failure clears the matching field the same way. A failed data request also shows the
		// dialog for address searches and resets the title that makeGetDataRequest may have
		// changed.
		if (context == getPlacesRequest)
			getPlacesRequest = null;
		else if (context == getDataRequest) {
			getDataRequest = null;
			if (getDataRequestedWithAddress)
				showAddressSearchFailedDialog();
			getActionBar().setTitle(R.string.app_name);
		} else if (context == getRentalsRequest)
			getRentalsRequest = null;
		// As with a response, each failure releases one spinner count.
		setProgressBarCount(ProgressBarCounterControl.Decrease);
	}
	
	
}
