/*
 * Helpers shared by the Robolectric tests. startMain records each controller so finishAll can tear
 * them down. map remembers the last map it fetched so a waitFor timeout can list that map's
 * markers. waitFor drives the main looper while it polls, so posted work and replies get run.
 * startScored chains these steps: start, location, then wait for the badge marker.
 */
package com.galmevia.neighborhoods;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

/** Starting the app, giving the device a location and waiting for replies, as the tests share them. */
public class AppTestSupport {
    /** Capitol Hill in the server's data. */
    public static final double LAT = 47.6235, LNG = -122.3212;

    /**
     * Polls for up to 20 seconds, idling the main looper before each check and sleeping 40 ms
     * between checks. On timeout it fails with the marker titles, whether places are loaded and
     * the last 12 entries of the local server's log.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(40);
        }
        StringBuilder markers = new StringBuilder();
        if (lastMap != null) for (Marker m : lastMap.getMarkers()) markers.append(m.getTitle()).append("; ");
        java.util.List<String> log = localserver.LocalServer.start().log;
        fail("timed out waiting for " + what + " (markers: " + markers + ") places=" + (com.galmevia.neighborhoods.model.AppModel.getSharedModel().getPlaces() != null) + " log=" + log.subList(Math.max(0, log.size() - 12), log.size()));
    }

    private static final java.util.List<ActivityController<?>> started = new java.util.ArrayList<ActivityController<?>>();

    /** Ends the activities a test started, so none of them answers in the next test. */
    public static void finishAll() {
        for (ActivityController<?> controller : started) {
            try {
                // A step throws if the activity is already past it; that is caught so the
                // remaining controllers still end.
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already gone
            }
        }
        started.clear();
    }

    public static MainActivity startMain() {
        // setup runs create, start and resume; the idle afterwards runs the work those steps
        // posted.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    public static void giveLocation(double lat, double lng) {
        android.location.LocationManager manager = (android.location.LocationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(android.location.LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // An accuracy of 3 and the current time give a recent, precise fix.
        location.setAccuracy(3);
        location.setTime(System.currentTimeMillis());
        // The shadow delivers the fix to registered listeners, and idling lets the work they post
        // run.
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device loses its network, so every request fails at once. */
    public static void goOffline() {
        shadowOf((android.net.ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static GoogleMap lastMap;

    public static GoogleMap map(MainActivity activity) {
        // Kept in lastMap for the waitFor failure message.
        return lastMap = ((GalmeViaMapFragment) activity.getSupportFragmentManager().findFragmentByTag(MainActivity.MAP_TAG)).getMap();
    }

    public static android.view.Menu menu(MainActivity activity) throws Exception {
        // menu is private in MainActivity, so it is read by reflection.
        java.lang.reflect.Field menu = MainActivity.class.getDeclaredField("menu");
        menu.setAccessible(true);
        return (android.view.Menu) menu.get(activity);
    }

    public static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) {
                return marker;
            }
        }
        // Returns null when no marker has the title, which the waitFor conditions read as not yet.
        return null;
    }

    /** Starts the app, gives it a location on Capitol Hill and waits for the badge marker. */
    public static MainActivity startScored() throws Exception {
        final MainActivity activity = startMain();
        giveLocation(LAT, LNG);
        final String badge = activity.getString(R.string.badge_marker_title);
        waitFor("the score badge", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map(activity), badge) != null;
            }
        });
        return activity;
    }
}
