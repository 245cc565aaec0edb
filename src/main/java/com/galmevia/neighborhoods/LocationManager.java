/*
 * Runs a timed location lookup: start seeds a best fix from the last known network location, then
 * listens to the network and GPS providers, keeping the most accurate fix as bestLocation and
 * broadcasting each improvement as an intermediate location. The lookup ends through
 * saveBestLocation, which copies bestLocation to location, calls stop and broadcasts the final
 * location. It ends on whichever comes first: a fix within the accuracy threshold, 6 seconds with
 * no fix update, or 14 seconds in total. Results go out as local broadcasts with latitude and
 * longitude extras.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class LocationManager implements LocationListener {
	/**
	 * Stopping accuracy, compared with Location.getAccuracy, which is in meters; a fix at or below
	 * 5 m ends the lookup at once.
	 */
	private static final double				accuracyThreshold			= 5.0;
	private static final String []			providers					= new String[] { android.location.LocationManager.NETWORK_PROVIDER, android.location.LocationManager.GPS_PROVIDER };
	/**
	 * Milliseconds: 14000 caps the whole lookup, while 6000 is the longest wait between fixes,
	 * because every update restarts the iteration timer. With updates at 1 s and 3 s, the
	 * iteration timer fires at 9 s, before the cap.
	 */
	private static final Integer			maxTime						= 14000;
	private static final Integer			iterationTime				= 6000;
	private static final long				LOCATION_MINIMUM_TIME		= 250;
	private static final float				LOCATION_MINIMUM_DISTANCE	= 1;

	private Context							context;
	private android.location.LocationManager locationManager;
	private Timer							iterationTimer;
	private Timer							maxTimeTimer;
	/**
	 * True from the end of start until stop; start does nothing while it is set.
	 */
	private boolean							gettingLocation;
	/**
	 * location is the final fix, set only when a lookup ends; bestLocation is the running best.
	 */
	private Location						location;
	private Location						bestLocation;

	public static final String				NOTIFICATION_GOT_FINAL_LOCATION				= "got_final_location";
	public static final String				NOTIFICATION_GOT_INTERMEDIATE_LOCATION		= "got_intermediate_location";
	public static final String				EXTRA_LATITUDE								= "lat";
	public static final String				EXTRA_LONGITUDE								= "lng";

	public LocationManager(Context context) {
		this.context = context;
		locationManager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		gettingLocation = false;
	}

	private void startMaxTimer() {
		maxTimeTimer = new Timer();
		maxTimeTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Util.Log(Util.LogMode.VERBOSE, "Location lookup reached max time");
				saveBestLocation();
			}
		}, maxTime);

	}

	private void startIterationTimer() {
		stopTimer(iterationTimer);
		iterationTimer = new Timer();
		iterationTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Util.Log(Util.LogMode.VERBOSE, "Location iteration reached max time");
				saveBestLocation();
			}
		}, iterationTime);
	}

	private void stopTimer(Timer timer) {
		if (null != timer)
			timer.cancel();
	}

	public void start() {
		if (gettingLocation)
			return;

		// The last known network fix seeds bestLocation, so a timeout before any update still ends
		// with it as the final location; it is broadcast as intermediate only if neither
		// coordinate is zero.
		bestLocation = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
		if (null != bestLocation && bestLocation.getLatitude() != 0 && bestLocation.getLongitude() != 0) {
			alertListeners(false);
		}

		startMaxTimer();
		startIterationTimer();

		for (String provider : providers) {
			try {
				// Asks for updates no closer than 250 ms and 1 m apart; a provider the device
				// lacks is logged and skipped.
				locationManager.requestLocationUpdates(provider, LOCATION_MINIMUM_TIME, LOCATION_MINIMUM_DISTANCE, this);
			} catch (IllegalArgumentException e) {
				// this happens if the device doesn't have the given provider
				Util.Log("Device does not have provider " + provider);
				Crashlytics.logException(e);
			}
		}
		gettingLocation = true;
	}

	public double getLatitude() {
		// Getters return 0 when no fix is held; these read the final location, while the
		// intermediate pair reads bestLocation.
		return null != location ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		return null != location ? location.getLongitude() : 0;
	}

	public double getIntermediateLatitude() {
		return null != bestLocation ? bestLocation.getLatitude() : 0;
	}

	public double getIntermediateLongitude() {
		return null != bestLocation ? bestLocation.getLongitude() : 0;
	}

	public LatLng getLocation() {
		return new LatLng(getLatitude(), getLongitude());
	}

	public boolean isCurrentlyGettingLocation() {
		return gettingLocation;
	}

	public void stop() {
		stopTimer(iterationTimer);
		stopTimer(maxTimeTimer);
		locationManager.removeUpdates(this);
		gettingLocation = false;
	}

	private void alertListeners(boolean finalLocation) {
		String notification = (finalLocation ? NOTIFICATION_GOT_FINAL_LOCATION : NOTIFICATION_GOT_INTERMEDIATE_LOCATION);
		double lat = (finalLocation ? getLatitude() : getIntermediateLatitude());
		double lng = (finalLocation ? getLongitude() : getIntermediateLongitude());

		Intent intent = new Intent(notification);
		intent.putExtra(EXTRA_LATITUDE, lat);
		intent.putExtra(EXTRA_LONGITUDE, lng);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	private void saveBestLocation() {

		// When no fix was ever found, location becomes null and no final broadcast is sent.
		location = bestLocation;
		stop();

		if (null != bestLocation) {
			Util.Log("Stopping with " + bestLocation.toString());
			alertListeners(true);
		}
	}

	private void checkStoppingConditions() {
		if (bestLocation.getAccuracy() <= accuracyThreshold)
			saveBestLocation();
	}

	@Override
	public void onLocationChanged(Location iLocation) {
		// Any update, even a less accurate one, restarts the 6-second iteration window.
		startIterationTimer();

		// first we pick a site that is better than the current one iLocation
		// is at same time 'this location' and best location found
		if (null == bestLocation || bestLocation.getAccuracy() >= iLocation.getAccuracy()) {
			// A fix replaces the best when its accuracy radius is no larger, so an equal one wins
			// too; checkStoppingConditions then runs only on an accepted fix, where bestLocation
			// is non-null.
			bestLocation = iLocation;
			alertListeners(false);

			// then we check the conditions for stopping
			checkStoppingConditions();
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
