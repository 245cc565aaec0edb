/*
 * Robolectric tests of MainActivity's start. They cover the six-row drawer and the map fragment, a
 * location fix that scores the point and shows only the places expected, and a saved map centre
 * that is scored before any fix arrives.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @After
    public void finish() {
        finishAll();
    }

    @Test
    public void launcherShowsDrawerAndMap() {
        MainActivity activity = startMain();
        ListView drawer = (ListView) activity.findViewById(R.id.activity_main_left_drawer);
        assertEquals(6, drawer.getAdapter().getCount());
        // The map fragment is looked up by MainActivity.MAP_TAG, so the tag must match the one
        // used when the fragment is added.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.MAP_TAG));
    }

    @Test
    public void locationFixScoresThePointAndShowsItsPlaces() throws Exception {
        final MainActivity activity = startScored();
        final GoogleMap map = map(activity);
        waitFor("place markers", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, "Broadway Market") != null;
            }
        });
        // The action bar title is expected to show the score's description text once places are
        // shown.
        assertEquals("Some errands can be done on foot", activity.getActionBar().getTitle().toString());
        List<String> titles = new ArrayList<String>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertTrue(titles.toString(), titles.contains("Olive Way Diner"));
        // Outside the viewport, and a place with no place page, stay off the map.
        assertFalse(titles.contains("Fremont Sunday Market"));
        assertFalse(titles.contains("Street Cart Espresso"));
    }

    @Test
    public void savedMapCentreIsScoredWithoutWaitingForAFix() throws Exception {
        // The centre is written with commit, which completes before startMain, so the activity
        // reads it at start; startMain gives no fix, so only the saved point can be scored.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("GalmeViaMapFragmentPrefs", 0).edit()
                .putFloat("map_lat_pref", 47.6148f).putFloat("map_lng_pref", -122.3462f).commit();
        final MainActivity activity = startMain();
        final String badge = activity.getString(R.string.badge_marker_title);
        waitFor("the badge of the saved centre", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map(activity), badge) != null;
            }
        });
        // The centre is stored as a float, and 47.6148f differs from 47.6148 by a few millionths,
        // which is why the check allows 1e-4.
        assertEquals(47.6148, marker(map(activity), badge).getPosition().latitude, 1e-4);
        assertEquals(-122.3462, marker(map(activity), badge).getPosition().longitude, 1e-4);
    }
}
