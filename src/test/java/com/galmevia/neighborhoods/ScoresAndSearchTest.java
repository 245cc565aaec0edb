/*
 * Robolectric tests that drive MainActivity and the screens it opens through a map long-press,
 * info-window taps, the action-bar search field, system search intents, the locate button, the
 * drawer, the progress counter and the Util text helpers. Most tests start from startScored and
 * then wait, through waitFor, until the badge marker titled badge_marker_title moves to an
 * expected point. scoredAt builds that condition, and finish runs finishAll after each test.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class ScoresAndSearchTest {
    @After
    public void finish() {
        finishAll();
    }

    /**
     * Returns a condition that reads the map again on every call. It is true once the badge marker
     * exists and both of its coordinates lie within 1e-4 degrees of lat and lng. For example, a
     * badge at latitude 47.61485 differs from 47.6148 by 0.00005, which is under 0.0001, so it
     * passes.
     */
    private static Callable<Boolean> scoredAt(final MainActivity activity, final double lat, final double lng) {
        return new Callable<Boolean>() {
            public Boolean call() {
                Marker badge = marker(map(activity), activity.getString(R.string.badge_marker_title));
                // The null check comes first, so a map that has no badge yet gives false instead
                // of throwing while waitFor keeps asking.
                return badge != null && Math.abs(badge.getPosition().latitude - lat) < 1e-4 && Math.abs(badge.getPosition().longitude - lng) < 1e-4;
            }
        };
    }

    @Test
    public void longPressPinScoresThatPoint() throws Exception {
        MainActivity activity = startScored();
        GoogleMap map = map(activity);
        // The long press must leave a pin titled long_hold_title with its info window open; only
        // clicking that window asks for a score of the pressed point.
        map.performMapLongClick(new LatLng(47.6148, -122.3462));
        Marker pin = marker(map, activity.getString(R.string.long_hold_title));
        assertTrue(pin.isInfoWindowShown());
        map.performInfoWindowClick(pin);
        waitFor("the pin's score", scoredAt(activity, 47.6148, -122.3462));
        // Once that point is scored, the temporary pin is expected to be gone from the map.
        assertNull(marker(map, activity.getString(R.string.long_hold_title)));
    }

    @Test
    public void badgeOpensScoreDescriptionWithItsScores() throws Exception {
        MainActivity activity = startScored();
        map(activity).performInfoWindowClick(marker(map(activity), activity.getString(R.string.badge_marker_title)));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScoreDescriptionActivity.class.getName(), intent.getComponent().getClassName());
        // Both values go through assertEquals(Object, Object), so the extra must be a boxed
        // Integer 67; a Long 67 would not be equal.
        assertEquals(67, intent.getSerializableExtra("ws"));
        assertEquals(badgesDrawn(intent), 3);
        // The cast selects the putExtra(String, Serializable) overload, because a bare null would
        // match several overloads; a null score is expected to leave one image undrawn.
        intent.putExtra("ts", (Integer) null);
        assertEquals(badgesDrawn(intent), 2);
    }

    /**
     * Builds a fresh ScoreDescriptionActivity from the intent and counts the ImageView children of
     * its root layout that hold a drawable. Every child is cast to ImageView, so any other kind of
     * child view would throw.
     */
    private static int badgesDrawn(Intent intent) {
        ScoreDescriptionActivity description = Robolectric.buildActivity(ScoreDescriptionActivity.class, intent).setup().get();
        // The content frame's first child is the root of the layout the activity set, taken here
        // to be a LinearLayout.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) description.findViewById(android.R.id.content)).getChildAt(0);
        int drawn = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            drawn += ((ImageView) layout.getChildAt(i)).getDrawable() != null ? 1 : 0;
        }
        return drawn;
    }

    @Test
    public void searchFieldSuggestsAndGeocodes() throws Exception {
        final MainActivity activity = startScored();
        final AutoCompleteTextView field = (AutoCompleteTextView) menu(activity).findItem(R.id.menu_search).getActionView().findViewById(R.id.actionbar_search);
        ((Filterable) field.getAdapter()).getFilter().filter("Broad");
        // Filter.filter works off the calling thread, so the adapter is only read after it reports
        // at least one suggestion.
        waitFor("suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return field.getAdapter().getCount() > 0;
            }
        });
        assertEquals("Broadway Market", field.getAdapter().getItem(0));
        field.setText("415 Broadway E");
        // Simulates the keyboard's search key on the typed address; the wait below expects that
        // address to be scored and the camera to move onto it.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor("the searched address scored", scoredAt(activity, 47.6245, -122.3215));
        assertEquals(47.6245, map(activity).getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void systemSearchKeepsTheQueryAndUnknownAddressFails() throws Exception {
        final MainActivity activity = startScored();
        // Registers the suggestions provider with Robolectric; without this step the content
        // resolver could not reach the authority that the recent-query check queries.
        Robolectric.setupContentProvider(SearchSuggestionProvider.class, SearchSuggestionProvider.AUTHORITY);
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Belltown");
        // Delivers ACTION_SEARCH straight to the running activity, as the system does for a search
        // aimed at an activity that is already open.
        activity.onNewIntent(search);
        waitFor("Belltown scored", scoredAt(activity, 47.6145, -122.3469));
        waitFor("the recent query stored", new Callable<Boolean>() {
            public Boolean call() {
                android.database.Cursor c = activity.getContentResolver().query(
                        android.net.Uri.parse("content://" + SearchSuggestionProvider.AUTHORITY + "/suggestions"), null, null, null, null);
                // moveToFirst is false on an empty cursor, so any single stored query is enough;
                // the cursor is closed before the result is returned.
                boolean found = c != null && c.moveToFirst();
                if (c != null) c.close();
                return found;
            }
        });
        // A query that cannot be geocoded must show the failure dialog and leave the camera on
        // Belltown at 47.6145.
        activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Nowhere Lane"));
        waitFor("the failed search dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(activity.getString(R.string.walk_score_address_search_failed_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(47.6145, map(activity).getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void locateButtonScoresANewFix() throws Exception {
        MainActivity activity = startScored();
        // The button is pressed before the fix arrives, so the new location, not the earlier one,
        // is the one expected to be scored.
        activity.findViewById(R.id.location_button).performClick();
        giveLocation(47.6505, -122.3509);
        waitFor("the new fix scored", scoredAt(activity, 47.6505, -122.3509));
    }

    @Test
    public void neighborhoodRowOpensThePageAndItsLinks() throws Exception {
        MainActivity activity = startMain();
        ListView drawer = (ListView) activity.findViewById(R.id.activity_main_left_drawer);
        // Drawer row 2 opens NoNeighborhoodActivity while there is no city or neighborhood yet;
        // after a score, the same row must open NeighborhoodActivity.
        drawer.performItemClick(null, 2, 2);
        assertEquals(NoNeighborhoodActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        giveLocation(LAT, LNG);
        waitFor("a score", new Callable<Boolean>() {
            public Boolean call() {
                return NeighborhoodActivity.haveCityOrHood();
            }
        });
        drawer.performItemClick(null, 2, 2);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        NeighborhoodActivity hood = Robolectric.buildActivity(NeighborhoodActivity.class, intent).setup().get();
        WebView web = hood.webView;
        // The page URL is built from the state, the city and the underscored neighborhood, while
        // the title shows the name with a space.
        assertEquals(Constants.makeNeighborhoodPageUrl("WA", "Seattle", "Capitol_Hill"), shadowOf(web).getLastLoadedUrl());
        assertEquals("Capitol Hill", hood.getTitle().toString());
        // A link path with state, city and neighborhood opens another neighborhood page; a path
        // with only state and city, as at 161, sets the city extra and no neighborhood.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + Constants.domain + "/WA/Seattle/Belltown");
        Intent next = shadowOf(hood).getNextStartedActivity();
        assertEquals("Belltown", next.getStringExtra(NeighborhoodActivity.EXTRA_HOOD));
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://" + Constants.domain + "/OR/Portland");
        next = shadowOf(hood).getNextStartedActivity();
        assertEquals("Portland", next.getStringExtra(NeighborhoodActivity.EXTRA_CITY));
        assertNull(next.getStringExtra(NeighborhoodActivity.EXTRA_HOOD));
    }

    @Test
    public void progressCountStaysBalancedAndTooLargeViewportsAskNothing() throws Exception {
        final MainActivity activity = startScored();
        final ProgressBar progress = (ProgressBar) activity.findViewById(R.id.activity_main_progress);
        // Waits until every request made at start has been answered and the bar is hidden.
        waitFor("every request answered", new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.INVISIBLE;
            }
        });
        // A Decrease at zero followed by an Increase must show the bar. If the counter could go to
        // -1, the Increase would bring it back only to 0 and the bar would stay hidden.
        activity.setProgressBarCount(MainActivity.ProgressBarCounterControl.Decrease);
        activity.setProgressBarCount(MainActivity.ProgressBarCounterControl.Increase);
        assertEquals(View.VISIBLE, progress.getVisibility());
        activity.setProgressBarCount(MainActivity.ProgressBarCounterControl.Decrease);
        assertEquals(View.INVISIBLE, progress.getVisibility());

        // The size of the local server's request log is taken before the request, so the count
        // after it can show that nothing new reached the server.
        int served = LocalServer.start().log.size();
        // These bounds span 1.1 degrees of latitude by 0.3 of longitude; the test expects no
        // places request for them and no progress shown.
        activity.getPlacesRequest(new LatLng(47.6, -122.3), new LatLngBounds(new LatLng(47.0, -122.5), new LatLng(48.1, -122.2)));
        // Gives any request that was wrongly sent time to reach the server before the log is
        // counted again.
        Thread.sleep(300);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(served, LocalServer.start().log.size());
    }

    @Test
    public void distancesAndEncodingAsTheListsShowThem() {
        // The inputs are read as metres. 100 / 0.3048 is about 328.1, shown as 328 ft; 1000 /
        // 1609.344 is about 0.62, shown as 0.6 mi.
        assertEquals("328 ft", Util.prettifyDistance(100, false));
        assertEquals("0.6 mi", Util.prettifyDistance(1000, false));
        // Form encoding: spaces become '+' and the comma becomes %2C; decoding turns '+' back into
        // a space.
        assertEquals("415+Broadway+E%2C+Seattle", Util.UrlEncode("415 Broadway E, Seattle"));
        assertEquals("Capitol Hill", Util.UrlDecode("Capitol+Hill"));
    }
}
