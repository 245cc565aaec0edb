/*
 * Hosts a Google map that shows either rental listings or nearby places with a score badge,
 * depending on a mode flag kept in shared preferences. Camera changes hide the active pin and go
 * through a Debouncer; its callback saves the map center and asks MainActivity for rentals or
 * places in the visible bounds. Lists passed to showRentals and showPlaces are diffed against the
 * previous ones held by the shared AppModel, so pins are passed their old counterparts. Tapping a
 * pin floats an info window near it. A commute overlay is switched on and off through a travel
 * time dialog and a bubble view.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Favorites;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.Place;
import com.galmevia.neighborhoods.network.request.Places;
import com.galmevia.neighborhoods.network.request.Rentals;

import java.util.HashMap;

public class GalmeViaMapFragment extends SupportMapFragment implements AsyncImageRequestListener, 
																		GoogleMap.OnCameraChangeListener, Debouncer.Callback {
	
	/**
	 * centerMap retries at most this many times, 200 ms apart, so it waits about two seconds for
	 * the map before it drops the call.
	 */
	private static final Integer maxCenterAttempts = 10;
	
	//
	// Preferences
	//
	
	private static final String FRAGMENT_PREFERENCES_NAME = "GalmeViaMapFragmentPrefs";
	/**
	 * Map center is stored as two floats in the preferences file named above; see saveMapCenter
	 * and getSavedMapCenter.
	 */
	private static final String PREFERENCE_MAP_CENTER_LNG = "map_lng_pref";
	private static final String PREFERENCE_MAP_CENTER_LAT = "map_lat_pref";
	/**
	 * Holds the showRentals flag: true for rentals mode, false for score and places mode.
	 */
	private static final String PREFERENCE_MAP_MODE = "map_mode_pref";
	
	//
	// Views
	//
	
 	private static View rootView;	
 	/**
 	 * Taken from the activity layout rather than the map view, and placed over the map with setX
 	 * and setY.
 	 */
 	private RentalInfoWindow rentalInfoWindow;
 	public static final String COMMUTE_DIALOG_TAG = "commute_dialog";
 	/**
 	 * Created once per fragment instance and reused when the view is recreated, because
 	 * onCreateView only builds it when it is null.
 	 */
 	private TravelTimeDialog travelTimeDialog;
 	private CommuteBubbleView commuteBubbleView;
 	/**
 	 * The view that onCreateView returns; it holds the map view and gets references to this
 	 * fragment and to the commute bubble.
 	 */
 	private GalmeViaMapWrapperLayout mapWrapper;
 	private ImageButton commuteButton;
 	private TextView addressText;
 	private ImageView commuteIconBottomBar;
 	
	//
	// Maps
	//
 	
 	private Debouncer debouncer;
	/**
	 * Holds the downloaded score badge; gotImage replaces it and clearPlaceMarkers removes it.
	 */
	private Marker scoreMarker;
	/**
	 * Pin dropped by a long press in score mode; tapping its info window asks for a score at that
	 * point.
	 */
	private Marker longHoldMarker;
	/**
	 * Marker options can't change the icon of an existing marker, so this marker is removed and
	 * added again each time.
	 */
	private Marker commuteMarker;
	
	/**
	 * Stays null until getMap returns a map in setUpMapIfNeeded. Some public methods check for
	 * null, and others assume the map is there.
	 */
	private GoogleMap map;
	/**
	 * The rental pin that is highlighted now. setActiveMarkerOff sets it back to its off state and
	 * clears this field.
	 */
	private Marker activeMarker;
	
	//
	// asynch values for score badge
	//
	private AsyncImageRequest scorePinRequest;
	/**
	 * The scores are kept so a tap on the badge can pass them to ScoreDescriptionActivity.
	 */
	private Integer transitScore;
	private Integer galmeVia;
	private Integer bikeScore;
	/**
	 * Score location, recorded when the badge is requested, so the badge lands where that score
	 * was taken even if the model moves on.
	 */
	private Double galmeViaLat;
	private Double galmeViaLng;
	
	//
	// The map might not be ready when we try to call centerMap, 
	// so we wrap the call in a delay.
	//
	
	private Integer centerAttemptsCount = 0;
	private DelayUntil markDescriptionDelay;
	
	//
	// For tracking when the View fragment is added and removed
	//
	
	private DelayUntil fragmentAddedDelay;
	/**
	 * Set in onDestroy; updateMap checks it and sends no requests once it is set.
	 */
	private boolean destroyed;
	private boolean showRentals;
	
		
	/**
	 * Reads the mode before any activity is attached, which works because preferences come from
	 * AppModel's context.
	 */
	public GalmeViaMapFragment(){
		loadShowRentals();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        // The map view built by SupportMapFragment is nested inside the wrapper, and the wrapper
        // is what the fragment returns.
        rootView = super.onCreateView(inflater, container, savedInstanceState);

        mapWrapper = new GalmeViaMapWrapperLayout(getActivity());
        mapWrapper.addView(rootView);
        
        mapWrapper.mapFragment = this;
        this.destroyed = false;
        
        // These views are looked up in the host activity, so they must already be in its layout
        // when onCreateView runs; a missing commute button, commute icon or commute time view
        // throws on setOnClickListener.
        rentalInfoWindow = (RentalInfoWindow) getActivity().findViewById(R.id.rental_info_window);
        
        commuteBubbleView = (CommuteBubbleView) getActivity().findViewById(R.id.commute_bubble);
        
        mapWrapper.commuteBubbleView = commuteBubbleView;
        
        // commute action view
        
    	commuteButton = (ImageButton) getActivity().findViewById(R.id.commute_button);
    	commuteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {	
				// The analytics screen name follows the current mode.
				String screenName = showRentals ? "Rentals Map" : "Walk Score Map";
				Analytics.sendEvent(screenName, "Commute Button Click", null);
                showTravelTimeDialog();
            }
        });
        
        // bottom info bar
        
    	addressText = (TextView) getActivity().findViewById(R.id.commute_address);
    	commuteIconBottomBar = (ImageView) getActivity().findViewById(R.id.commute_mode); 
    	
    	//
        // The travel time dialog
        //
    	if ( travelTimeDialog == null){
    		travelTimeDialog = new TravelTimeDialog(); 
    	}
		
        //
        // set on click listeners for update
        //
    	
    	commuteIconBottomBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTravelTimeDialog();
		     }
		 });	
        
		TextView commuteTime = (TextView) getActivity().findViewById(R.id.commute_time);
		commuteTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTravelTimeDialog();
		    }
		}); 
    	
    	// turn off commute view if fresh
        if (!commuteBubbleView.showCommute()){
        	turnOffCommute();
        }
    	
        return mapWrapper;
    }
	
	//
	// Commute
	//
	
	
	// commute button click
	public void showTravelTimeDialog() {
    	travelTimeDialog.show(getActivity().getSupportFragmentManager(), COMMUTE_DIALOG_TAG);
	}
	
	//
	// Helpers for commute
	//
	
	private void showCommuteMarkerAndButtons(LatLng commuteLocation, String transitMode){
		
		// Only one commute pin may be on the map, so the old one is removed before the new one is
		// added.
		if (commuteMarker != null){			
			commuteMarker.remove();
		}
		
		// The top button gets the green icon and the bottom bar gets the plain one.
		commuteButton.setImageDrawable(getDrawableForMode(transitMode, true));
		commuteIconBottomBar.setImageDrawable(getDrawableForMode(transitMode, false));
		
		//
        // add commute marker
        // cant currently reuse, Marker.Options changes the icon. 
        // better if we could call a set image.
        //
        
		commuteMarker = map.addMarker(new MarkerOptions().position(commuteLocation)
        		.icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_commute)));
	}
	
	/**
	 * Redraws the marker and icons from the location and mode stored in the bubble view; the map
	 * must already exist.
	 */
	public void restoreCommute(){
		showCommuteMarkerAndButtons(commuteBubbleView.getCommuteLocation(), commuteBubbleView.getTransitMode());
	}
	
	/**
	 * The order matters: first the marker and icons, then the address from the dialog, then the
	 * bubble draws its overlay on the map with the given max.
	 */
	public void turnOnCommute(String mode, double lat, double lng, int max){
		
		showCommuteMarkerAndButtons(
				new LatLng(lat,lng), 
				mode);
		
		
		addressText.setText(travelTimeDialog.getAddress());
		
		commuteBubbleView.turnOnCommute(map, mode, lat, lng, max);
	}
	
	//
	// Helpers for the travel time options
	//
	
	private Drawable getDrawableForMode(String mode, boolean green){
		// Chooses an icon by mode: "drive", "transit" and "bike" get their own icons, and any
		// other string falls back to walk. For example, ("bike", true) gives mode_g_bike and
		// ("ferry", false) gives mode_walk.
		return green ? 
		mode.equals("drive") ?  getResources().getDrawable(R.drawable.mode_g_drive) :
		mode.equals("transit") ? getResources().getDrawable(R.drawable.mode_g_transit) :
		mode.equals("bike") ? getResources().getDrawable(R.drawable.mode_g_bike) :
		getResources().getDrawable(R.drawable.mode_g_walk)
		:
		mode.equals("drive") ?  getResources().getDrawable(R.drawable.mode_drive) :
		mode.equals("transit") ? getResources().getDrawable(R.drawable.mode_transit) :
		mode.equals("bike") ? getResources().getDrawable(R.drawable.mode_bike) :
		getResources().getDrawable(R.drawable.mode_walk);
		
	}
	
	/**
	 * Resets the top button to the plain drive icon and hides the bubble overlay. The bottom bar
	 * icon and the address text are left as they are.
	 */
	public void turnOffCommute(){
		
		if (commuteMarker != null){			
			commuteMarker.remove();
			commuteButton.setImageDrawable(getResources().getDrawable(R.drawable.mode_drive));
			commuteBubbleView.turnOffCommute();
		}
	
	}
	
	//
	// Lifecycle
	//
	
	 @Override
    public void onStart(){
    	super.onStart();
    	// Handlers are set up in onStart and again in onResume, so a map that was not ready at
    	// start still gets its listeners.
    	setUpMapHandlers(true);
    }
	 
	 @Override
	public void onPause() {
		super.onPause();
		// The info window is hidden while paused. onResume shows it again only if the active
		// marker still maps to a listing.
		rentalInfoWindow.setVisibility(View.INVISIBLE);
	}
	
	@Override
    public void onResume(){
		super.onResume();
		setUpMapHandlers(false);
		if (activeMarker == null){
			rentalInfoWindow.setVisibility(View.INVISIBLE);
		}
		else{
			// The window keeps the contents it was given earlier; here only its visibility is
			// restored.
			Listing listing = AppModel.getSharedModel().getListingFromMarkerId(activeMarker.getId());
			if (listing != null){
				rentalInfoWindow.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	public void onDestroy(){
		// The pending badge download is cancelled before the fragment is marked destroyed.
		if (scorePinRequest != null){
			scorePinRequest.cancel();
		}
		this.destroyed = true;
		super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// Removes the long-hold pin and turns off the active rental pin, so no highlight is left
		// when state is saved.
		doMarkerCleanup();
	}
	
	//
	// Map handler boilerplate
	//
	
	private boolean googlePlayServicesSDKGood(){
		boolean result;
		// If Play Services is unavailable, the platform error dialog is shown on every call and no
		// map setup happens.
		int status =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
		if (status != ConnectionResult.SUCCESS) {
	        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, getActivity(), 0);
	        dialog.show();
	        result = false;
	        Util.Log("Google Play Services SDK is not good");
	    } else { // Google Play Services are available
	    	result = true;
	    }
		return result;
	}
	
	private void setUpMapHandlers(boolean markScore){
		
		if (googlePlayServicesSDKGood()){
		    setUpMapIfNeeded();
		    // Until the map is ready there is nothing to listen to; the next onStart or onResume
		    // sets the listeners up.
		    if (map == null) return;
		    setUpMapMoveListener();
		    setUpLongClickListener();
		    setUpMapClickListener();
		    setUpMarkerClickListener();
		    setUpInfoWindowClickListener();
		}
	}
	
	private void setUpMapIfNeeded() {
	    if (map == null) {
	    	// The retry budget of centerMap is reset on every pass that finds the map still
	    	// missing.
	    	centerAttemptsCount = 0;
	        map = getMap();     
	        // getMap() can return null before the map is ready; setUpMapHandlers then sets up no
	        // listeners.
	        if (map != null) {
	            setUpMap();
	        }
	    }
	}
	
	private void setUpMap() {
	    map.getUiSettings().setZoomControlsEnabled(false);
	}
	
	private void setUpMapMoveListener(){ 
		// Camera changes reach onCameraChange below, which drives the debounced refresh.
		map.setOnCameraChangeListener(this);
	}
	
	//
	// Marker handling
	//
	
	private void removeLongHoldMarker(){
		 if (longHoldMarker != null){
			longHoldMarker.remove();
			longHoldMarker = null;
		}
	}
	
	/**
	 * A favorite returns to the FaveOff pin and any other listing to Off. activeMarker is cleared
	 * even when no listing matches its id.
	 */
	private void setActiveMarkerOff(){
		if (activeMarker != null){
			Listing listing = AppModel.getSharedModel().getListingFromMarkerId(activeMarker.getId());
			if (listing != null){
				Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
				if (favorites != null  && favorites.isFavorite(listing.getId())){
					listing.setMarkerState(map, Listing.RentalMarkerState.FaveOff);
				}
				else{
					listing.setMarkerState(map, Listing.RentalMarkerState.Off);
				}
				rentalInfoWindow.setVisibility(View.INVISIBLE);
			}
			activeMarker = null;
		}
	}

	private void setUpLongClickListener(){
		// Long press works only in score mode. It clears the other pins, then drops a titled pin
		// and opens its window; tapping that window is handled in setUpInfoWindowClickListener.
		map.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
		    public void onMapLongClick(LatLng latLng) {
		        if (!showRentals()){
		        	doMarkerCleanup();
		        	removeLongHoldMarker();
		        	Analytics.sendEvent("ui_action", "map_interaction", "long_hold");
		        	longHoldMarker = map.addMarker(new MarkerOptions()
		                .position(latLng)
		                .title(getString(R.string.long_hold_title)));
		        	longHoldMarker.showInfoWindow();
		        }
		    }
		});
	}
	
	private void setUpMapClickListener(){
		map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			@Override
			public void onMapClick(LatLng latLng) {
				doMarkerCleanup();
			}
		});
	}
	

	private void doMarkerCleanup(){
		removeLongHoldMarker();
		setActiveMarkerOff();
	}
	
	//
	// Handle clicks on markers in the map
	//
	
	//
	// Float the windows over the marker, but also offset one way or another if
	// it would move off the screen. 
	//
	
	private void moveRentalInfoWindow(int cx, int cy){
		
        // Pin size is 27 by 20 dp, converted to pixels; at density 2 that is 54 px tall and 40 px
        // wide.
        float density = getActivity().getResources().getDisplayMetrics().density;
        
        int pinHeight = (int) (27 * density);
        int pinWidth = (int) (20 * density);
        
        int viewHeight = getView().getHeight();
        int viewWidth = getView().getWidth();

        int iwHeight = rentalInfoWindow.getHeight();
        int iwWidth = rentalInfoWindow.getWidth();
        
        // Free room from the pin to each edge of the view. Left and right subtract half the pin
        // width; the top subtracts the whole pin height because the pin stands above its anchor
        // cy. For example, with width 720, cx 100 and pinWidth 40, leftSpace is 80 and rightSpace
        // is 600.
        int leftSpace = cx - pinWidth / 2;
        int rightSpace = viewWidth - (pinWidth / 2 + cx);
        int topSpace = cy - pinHeight;
        int bottomSpace = viewHeight - cy;
        
        // An excess is negative when the window does not fit on that side; the cramped branch
        // compares these values.
        int excessLeft = leftSpace - iwWidth;
        int excessRight = rightSpace - iwWidth;
        int excessTop = topSpace - iwHeight;
        int excessBottom = bottomSpace - iwHeight;
        
        // float the view over the marker by some margins
        int topMargin = (int) (pinHeight + 4*density);
        int bottomMargin = (int) (4 * density);
        int leftRightMargin = (int) (pinWidth / 2 + 5*density);
        int aboveMapEdgeMargin = (int) (5 * density);
        
        // Candidate positions: centered above or below the pin; beside the pin on its wider side;
        // or vertically centered on the pin body.
        int posCenterX = cx - iwWidth / 2;
        int posLeftRightX = cx + (leftSpace > rightSpace ? - (leftRightMargin + iwWidth) : leftRightMargin);
        int posCenterY = cy - pinHeight/2 - iwHeight / 2;
        int posAboveY = cy - iwHeight - topMargin;
        int posBelowY = cy + bottomMargin;
        
        
        // center the card over the pin
        
        if (leftSpace > iwWidth/2 && rightSpace > iwWidth/2){
        	rentalInfoWindow.setX(posCenterX);
        	// top point
        	if (topSpace > iwHeight + topMargin){
        		 rentalInfoWindow.setY(posAboveY);
        	}
        	// bottom point
        	else{
        		rentalInfoWindow.setY(posBelowY);
        	}
        // cramped: place the card on the side with the most room, pinned to a map edge
        } else if ((leftSpace <= iwWidth + leftRightMargin  &&
        		rightSpace <= iwWidth + leftRightMargin) 
        		|| topSpace <= iwHeight/2
        		|| bottomSpace <= iwHeight/2
        ) {
        	
        	int overflow = Math.max(excessLeft, excessRight);
        	int verticalOverflow = Math.max(excessTop, excessBottom);
        	
        	if (overflow > verticalOverflow){
        		rentalInfoWindow.setX(posLeftRightX);
        		rentalInfoWindow.setY( topSpace > bottomSpace ? 
        				(viewHeight-iwHeight-aboveMapEdgeMargin) : aboveMapEdgeMargin);
        	}
        	else{
        		rentalInfoWindow.setY( excessTop > excessBottom ? posAboveY : posBelowY);
        		rentalInfoWindow.setX( leftSpace > rightSpace ? 
    					(viewWidth-iwWidth-aboveMapEdgeMargin) : aboveMapEdgeMargin );
        	}
        	
        // left or right point
        } else {
        	// In the remaining case there is room on one side but not around the center, so the
        	// window sits beside the pin at the pin's vertical middle.
        	rentalInfoWindow.setY(posCenterY);
        	rentalInfoWindow.setX(posLeftRightX);
        }
	}
	
	private void moveRentalInfoWindow(Listing listing){
		// Converts the listing position to pixels with the current projection. A later camera
		// change hides the window through setActiveMarkerOff rather than moving it.
		Point mappoint = map.getProjection().toScreenLocation(listing.getLatLng());
        int cx = mappoint.x;
        int cy = mappoint.y;
        moveRentalInfoWindow(cx, cy);
	}
	
	
	/**
	 * Treats the middle of the view as the pin position.
	 */
	private void centerInfoWindow(){
        int viewHeight = getView().getHeight();
        int viewWidth = getView().getWidth();
        moveRentalInfoWindow(viewWidth  / 2, viewHeight / 2);
	}
	
	private void showRentalMarker(Listing listing, boolean centerInfoWindow){
		if (listing != null){

			// The marker state is changed on the model's listing, found by id, not on the
			// argument. If the model has no such listing, nothing is shown.
			Listing originalListing = AppModel.getSharedModel().getListingById(listing.getId());
			
			Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
			
			if (originalListing != null){
				if ( favorites != null && favorites.isFavorite(listing.getId())){
					activeMarker = originalListing.setMarkerState(map,	Listing.RentalMarkerState.FaveOn);
					// A favorite's window is filled from the favorite's own listing data, while
					// its pin comes from the model's listing.
					showRentalInfoWindow(favorites.getFavorite(listing.getId()).getListing(), centerInfoWindow);
				}
				else{
					activeMarker = originalListing.setMarkerState(map, Listing.RentalMarkerState.On);
					showRentalInfoWindow(originalListing, centerInfoWindow);
				}
			}
		}
	}
	
	public void showRentalMarker(Listing listing){
		showRentalMarker(listing, false);
	}
	
	private void setUpMarkerClickListener(){
		map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener(){
			@Override
			public  boolean onMarkerClick(Marker marker){
				doMarkerCleanup();
				if (showRentals()){
					Listing listing = AppModel.getSharedModel().getListingFromMarkerId(marker.getId());
					showRentalMarker(listing);		
				}
				else{
					marker.showInfoWindow();
				}
				return true; // consume so we dont jump
			}
		});
	}
	

	private void setUpInfoWindowClickListener(){
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener(){
			@Override
			public void onInfoWindowClick(Marker marker) {
		    	
				// Tapping the long-hold window centers the map on it without resetting zoom, asks
				// the activity for a score at that point and removes the pin.
				if (longHoldMarker != null && marker.getId().equals(longHoldMarker.getId())){
					
					LatLng coord = marker.getPosition();
					centerMap(coord, false);
					((MainActivity)getActivity()).getGalmeVia(coord);
					longHoldMarker.remove();
				}
		    	else if (marker.equals(scoreMarker)){
		    		Analytics.sendEvent("Walk Score Map", "Badge Click", null);
					Intent intent = new Intent(getActivity(), ScoreDescriptionActivity.class);
					intent.putExtra("ws", galmeVia);
					intent.putExtra("ts", transitScore);
					intent.putExtra("bs", bikeScore);
					startActivity(intent);
		    	}	
		    	// assume place or listing
		    	else{
		    		// Both lookups run, so a marker known as a place and as a listing opens both
		    		// detail views.
		    		Place place = AppModel.getSharedModel().getPlaceFromMarkerId(marker.getId());
		    		if (place != null){
		    			((MainActivity)getActivity()).showPlaceDetails(place);
		    		}
		    		Listing listing = AppModel.getSharedModel().getListingFromMarkerId(marker.getId());
		    		if (listing != null){
		    			((MainActivity)getActivity()).showListingDetails(listing);
		    		}
		    		
		    	}
	    	}

		});  
		
	}
	

	//
	// Helper for showing rental information windows
	//	
    
    private void showRentalInfoWindow(Listing listing, boolean centerInfoWindow){
    	
        // The window is filled before it is placed, and placement reads its current width and
        // height.
        rentalInfoWindow.populateWithListing(listing);
        
        if (centerInfoWindow){
        	centerInfoWindow();
        }
        else{
        	moveRentalInfoWindow(listing);
        }
        
        rentalInfoWindow.setVisibility(View.VISIBLE);
        // Raises the window above the map view in the shared parent.
        rentalInfoWindow.bringToFront();
    }
    
    
	
	//
	// Basic map functions
	// 
	
	public void centerMap(final LatLng latLng, final boolean resetZoomTiltBearing){
		
		// Animates by default.
		centerMap(latLng, resetZoomTiltBearing, true);
		
		
	}
	
	public void centerMap(final LatLng latLng, final boolean resetZoomTiltBearing, final boolean animate){
		// map might not be created yet
		if (map == null){
			// retry a limited number of times
			if (centerAttemptsCount < maxCenterAttempts){
				centerAttemptsCount++;
		    	Handler handler = new Handler();
		    	handler.postDelayed(
		    			new Runnable(){
		    					@Override
		    					public void run(){
		    						centerMap(latLng, resetZoomTiltBearing, animate);
		    		}}, 200);
			}
		}
		else{
			
			// With a reset the camera goes to zoom 15, tilt 0 and bearing 0; otherwise only the
			// target changes.
			float zoom = resetZoomTiltBearing ? 15.0f : map.getCameraPosition().zoom;
			float tilt = resetZoomTiltBearing ? 0.0f : map.getCameraPosition().tilt;
			float bearing = resetZoomTiltBearing ? 0.0f : map.getCameraPosition().bearing;
			
			CameraPosition cp = new CameraPosition(latLng,zoom, tilt, bearing );
			CameraUpdate cup = CameraUpdateFactory.newCameraPosition(cp);
			
			// only animate, if fragment is on the screen
			if (animate && isVisible() ){
			    map.animateCamera(cup, new GoogleMap.CancelableCallback(){
						@Override
						public void onCancel() {	}
						
						@Override
						public void onFinish() {
							if(commuteBubbleView.showCommute()){
						       	commuteBubbleView.draw();
						    }
						}}); 
			}
			else{
			    map.moveCamera(cup);
			    if(commuteBubbleView.showCommute()){
			       	commuteBubbleView.draw();
			    }
			}
		}
	}
	
	public void markGalmeViaOnMap(Integer galmeVia, Integer transitScore, Integer bikeScore){
		
		
		// Without a map the scores are dropped and no badge is requested.
		if (map != null ){
			this.galmeVia = galmeVia;
			this.transitScore = transitScore;
			this.bikeScore = bikeScore;
			
			LatLng galmeViaLatLng = AppModel.getSharedModel().getScoreLatLng();
			
			galmeViaLat = galmeViaLatLng == null ? 
					null : galmeViaLatLng.latitude;
			
			galmeViaLng = galmeViaLatLng == null ? 
					null : galmeViaLatLng.longitude;
			
			if (scorePinRequest != null){
				scorePinRequest.cancel();
			}
			
			// A null score stores the values but requests no badge, so the old badge stays on the
			// map.
			if (galmeVia != null){
				scorePinRequest = new AsyncImageRequest(this, Constants.makeGalmeViaBadgeUrl(galmeVia));
				scorePinRequest.makeRequest();
			}
		}
	}
	

	public void showPlaces( Places places){
	    if (map != null){
	    	
	    	
			// remove old places list from local places list & map
		    Places prevPlaces = AppModel.getSharedModel().getPlaces();
		    // Previous places are indexed by id. Each new place is drawn with its previous
		    // counterpart, or null if it is new, and then every previous place has removeFromMap
		    // called.
		    HashMap<String, Place>  prevPlaceMap = new HashMap<String, Place>();
		    
		    // previous places by id, for the diff rendering below
		    if ( prevPlaces != null )
		    {
			    for ( Places.Category category : prevPlaces.categories){
					for (Place place: category.places){
			    		prevPlaceMap.put(place.getId(), place);
				    }
			    }
		    }
		    
		    AppModel.getSharedModel().setPlaces(places);
		    
		    for ( Places.Category category : places.categories){
				for (Place place: category.places){
					
					// lookup old place 
					Place prevPlace = prevPlaceMap.get(place.getId());
					// if no old place, this is a new place marker 
					place.showOnMap(prevPlace, map);
			    	
			    }
		    }
			
		    if ( prevPlaces != null )
		    {
			    //now remove any values from the map, not in the list
			    for ( Places.Category category : prevPlaces.categories){
					for (Place place: category.places){
			    		place.removeFromMap();
				    }
			    }
		    }
	    }
	
	}
	
	/**
	 * Turns off the active pin, removes every current rental, clears the model's rentals, and then
	 * removes the pins of favorites the model still finds by id.
	 */
	private void clearRentalMarkers(){
		setActiveMarkerOff();
	    Rentals prevRentals = AppModel.getSharedModel().getRentals();
		 if (prevRentals != null)
		 {
			 for (Listing existingListing : prevRentals.listings){
				 existingListing.removeFromMap();
			 }
			 
			 AppModel.getSharedModel().setRentals(null);
		 }
		 
		 Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
		 
		 if (favorites != null && favorites.getListings() != null){
		 
			 for (Listing listing : favorites.getListings()){
				 Listing listingFromMap = AppModel.getSharedModel().getListingById(listing.getId());
				 if (listingFromMap != null){
					 listingFromMap.removeFromMap();
				 }
			 }
		 }
	}

	/**
	 * Leaving score mode also removes the score badge.
	 */
	private void clearPlaceMarkers(){
		// remove old places list from local places list & map
	    Places prevPlaces = AppModel.getSharedModel().getPlaces();

	    
	    if ( prevPlaces != null )
	    {
		    for ( Places.Category category : prevPlaces.categories){
				for (Place place: category.places){
		    		place.removeFromMap();
			    }
		    }
		    
		    AppModel.getSharedModel().setPlaces(null);
	    }
	    if (scoreMarker != null){
	    	scoreMarker.remove();
	    }
	}
	
	/**
	 * A favorite the model lacks gets a fresh FaveOff pin. An existing pin in a non-favorite state
	 * becomes FaveOff, and a FaveOn pin that is selected now is left alone.
	 */
	public void showFavePins(){
		Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
		
		if (favorites != null && favorites.getListings() != null ){
			for (Listing listing : favorites.getListings()){
				Listing listingWithMarker = AppModel.getSharedModel().getListingById(listing.getId());
				// no pin make one
				if (listingWithMarker == null){
					listing.showOnMap(map, Listing.RentalMarkerState.FaveOff);
				}
				// pin exists, dont make another one
				else{
					// if not fave on, fave off it
					if (listingWithMarker.getMarkerState() != Listing.RentalMarkerState.FaveOff
					&& listingWithMarker.getMarkerState() != Listing.RentalMarkerState.FaveOn){
						listingWithMarker.setMarkerState(map, Listing.RentalMarkerState.FaveOff);
					}
				}
			}
		}
	}
	
	// redraw the pin of a listing whose favorite state may have changed
	public void refreshListing(Listing listing){
		// A listing with a pin is redrawn as FaveOff or Off. Without a pin, the matching current
		// rental is drawn with a null previous listing, which makes it a new pin.
		if (listing != null){
			Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
			
			Listing listingFromMap = AppModel.getSharedModel().getListingById(listing.getId());
			if (listingFromMap != null){
				// this is a new fave, replace pin
				if (favorites.isFavorite(listing.getId())){
					listingFromMap.showOnMap(map, Listing.RentalMarkerState.FaveOff);
				}
				// no longer a fave, back to the plain rental pin
				else {
					listingFromMap.showOnMap(map, Listing.RentalMarkerState.Off);
				}
			}
			// no marker, find it from recents, if recent
			else{
				Rentals currentRentals = AppModel.getSharedModel().getRentals();
				if (currentRentals != null){
					for (Listing l : currentRentals.listings){
						if (l.getId().equals(listing.getId())){
							l.showOnMap(map, listingFromMap);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Favorites are skipped both when drawing new rentals and when removing old ones, so their
	 * pins survive every refresh; showFavePins at the end draws or upgrades them.
	 */
	public void showRentals( Rentals rentals){
		
		
		if (map != null){
		    
			Rentals prevRentals = AppModel.getSharedModel().getRentals();
			
			// a list for diff rendering
			HashMap<String, Listing> prevListingMap = new HashMap<String, Listing>();
			 if (prevRentals != null){
				// remem old rentals
				 for (Listing existingListing : prevRentals.listings){
					 prevListingMap.put(existingListing.getId(), existingListing);
				 }
			 }

			AppModel.getSharedModel().setRentals(rentals);
			
			Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
			
			if (rentals != null && rentals.listings != null){
				
				for ( Listing listing: rentals.listings){
					
					// lookup old listing, if the old listing is null, its a new rental listing
					Listing prevListing = prevListingMap.get(listing.getId());
					
					boolean found = favorites != null && favorites.isFavorite(listing.getId()) ;
					
					if (!found){
						// prevListing is null for a listing not in the last batch, so it is drawn
						// as a new pin.
						listing.showOnMap(map, prevListing);
					}
					
			    	
			    }
			}
			
			// remove previous listings that are not favorites
			 if (prevRentals != null){
				 for (Listing listing : prevRentals.listings){
					 boolean exist = favorites != null && favorites.isFavorite(listing.getId()) ;
					 if (!exist){
						 listing.removeFromMap();
					 }
				 }
			 }
			
			// show fave pins.
			showFavePins();
		}
	}
	
	
	//
	// mode setter
	//
	
	public boolean showRentals(){
		return showRentals;
	}
	
	
	/**
	 * On first run the key is missing, so false is written and the map starts in score mode; the
	 * getBoolean default is never used.
	 */
	private void loadShowRentals(){
		SharedPreferences prefs = getSharedPreferences();
		if (prefs.contains(PREFERENCE_MAP_MODE)){
			showRentals = prefs.getBoolean(PREFERENCE_MAP_MODE, true);
		}
		else{
			setShowRentals(false);			
		}
	}
	
	private void setShowRentals(boolean showRentals){
		this.showRentals = showRentals; 
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putBoolean(PREFERENCE_MAP_MODE, this.showRentals);
		// commit writes synchronously, so the mode is saved before this returns.
		editor.commit();
	}
	
	/**
	 * Switches to rentals only from score mode; getScores does the reverse. Both log the new mode.
	 */
	public void findApartments(){
		if (!showRentals()){
			setShowRentalsTo(!showRentals());
			sendMapViewEvent();
		}
	}
	
	public void getScores(){
		if (showRentals()){
			setShowRentalsTo(!showRentals());
			sendMapViewEvent();
		}
	}
	
	public void sendMapViewEvent(){
		if (showRentals()){
			Analytics.sendEvent("Rentals Map", "Rentals Map View", null );
		}
		else{
			Analytics.sendEvent("Walk Score Map", "Walk Score Map View", null );			
		}
	}
	
	/**
	 * Does nothing if the mode is unchanged. Leaving rentals clears rental pins and asks for a
	 * score at the camera target, which needs the map. Entering rentals clears places and the
	 * badge. Then updateMap fetches data for the new mode.
	 */
	public void setShowRentalsTo(boolean showRentals){
		if (showRentals != showRentals()){
			setShowRentals(showRentals);
			if (!showRentals){
				clearRentalMarkers(); // but show places will probably redraw them all
				((MainActivity)getActivity()).getGalmeVia(map.getCameraPosition().target);
			}
			else{
				clearPlaceMarkers();
			}
			updateMap();
		}
	}
	
	// Preferences for map mode and map center
	private SharedPreferences getSharedPreferences(){
		 // Uses AppModel's context, so it works from the constructor before the fragment is
		 // attached.
		 return AppModel.getContext().getSharedPreferences(FRAGMENT_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
	
    public boolean hasSavedMapCenter(){
    	SharedPreferences prefs = getSharedPreferences();
    	return prefs.contains(PREFERENCE_MAP_CENTER_LAT) && prefs.contains(PREFERENCE_MAP_CENTER_LNG);
    }
    
    public LatLng getSavedMapCenter(){
    	SharedPreferences prefs = getSharedPreferences();
    	// The 0 defaults apply only when hasSavedMapCenter is false. Float storage keeps about
    	// 3.8e-6 degrees near latitude 47, roughly half a meter.
    	return new LatLng(prefs.getFloat(PREFERENCE_MAP_CENTER_LAT, 0), prefs.getFloat(PREFERENCE_MAP_CENTER_LNG, 0));
    }
    
    private void saveMapCenter(){
    	LatLng latLng = map.getCameraPosition().target;
    	SharedPreferences.Editor editor = getSharedPreferences().edit();
    	
    	editor.putFloat(PREFERENCE_MAP_CENTER_LAT, (float) latLng.latitude);
    	editor.putFloat(PREFERENCE_MAP_CENTER_LNG, (float) latLng.longitude);
    	
    	editor.commit();
    }
    
    public void restoreMapCenter(){
    	// A restored center also resets zoom, tilt and bearing.
    	centerMap(this.getSavedMapCenter(), true);
    }
	
	//
	// Score Pin callbacks
	//
	
	@Override
	public void gotImage(Bitmap image, AsyncImageRequest request){
		// Identity check: a response for any request other than the current one is ignored.
		if (request == scorePinRequest){
			scorePinRequest = null;
			if (scoreMarker != null){
				scoreMarker.remove();
			}
			MarkerOptions scoreMarkerOptions = new MarkerOptions()
				.title(getResources().getString(R.string.badge_marker_title))
				.position(new LatLng(galmeViaLat, galmeViaLng))
		        .icon(BitmapDescriptorFactory.fromBitmap(image));
						
			scoreMarker = map.addMarker(scoreMarkerOptions);
		}
	}
	
	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request){
	} 
	
	//
	// Listen for changes and update the WS map
	//

	@Override
	public void call() {
		// The work is moved to the UI thread because the map and views are touched. It is skipped
		// when the fragment is detached and getActivity returns null.
		Activity activity = this.getActivity();
		if (activity != null){
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					saveMapCenter();
					updateMap();
				}
			});
		}
	}
	
	public void updateMap(){
		
		// The bounds are only logged here, then passed to the request below; they are null when
		// there is no map or projection.
		LatLngBounds bounds = getLatLngBounds();
		if (bounds != null){
			Util.Log(Util.LogMode.VERBOSE, Util.formatStringUS(
					"SW: (%f, %f); NE: (%f, %f)",
					bounds.southwest.latitude,
					bounds.southwest.longitude,
					bounds.northeast.latitude,
					bounds.northeast.longitude
					));
		}

		if (!destroyed){
		    
			LatLng galmeViaLatLng = AppModel.getSharedModel().getScoreLatLng();
		    
		    // Places center on the last score location if one is known, otherwise on the camera
		    // target. Rentals always use the camera center.
		    LatLng centerLatLng = galmeViaLatLng == null? map.getCameraPosition().target :
		    											   galmeViaLatLng;
		    
		    if (showRentals()){
		    	((MainActivity)getActivity()).getRentalsRequest(getMapCenter(), bounds);
		    }
		    else{
		    	((MainActivity)getActivity()).getPlacesRequest(centerLatLng, bounds);
		    }
		    if (commuteBubbleView.showCommute()){
		       	commuteBubbleView.draw();
		    }
		}
	}
	
	//
	// Helper functions
	//

	public LatLngBounds getLatLngBounds(){
		// Returns null when the map or its projection is missing, so callers must accept null
		// bounds.
		return map != null && map.getProjection() != null ? 
				map.getProjection().getVisibleRegion().latLngBounds : null;
	}
	
	public LatLng getMapCenter(){
		return map != null && map.getCameraPosition() != null ? 
				map.getCameraPosition().target : null;
	}
	
	@Override
	public void onCameraChange(CameraPosition pos) {
		// Every camera change hides the selected rental and clears the bubble overlay before the
		// debounced refresh.
		setActiveMarkerOff();
		if(commuteBubbleView.showCommute()){
	       	commuteBubbleView.clear();
	    }
		// only allow one update after the camera settles
	    if ( debouncer == null ){
	       	// Created on first use with a 500 ms delay, then reused, so every camera change goes
	       	// to the same Debouncer.
	       	debouncer = new Debouncer(this, 500); // .5 seconds to debounce	
	    }
	    	    
        debouncer.call();
	} 
	
}
