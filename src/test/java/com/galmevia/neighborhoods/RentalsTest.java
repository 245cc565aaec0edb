/*
 * Robolectric tests for rental search on the main screen. They cover pins and their info cards,
 * the rentals list, the filter screen and the query it builds, restoring a filter after cancel and
 * after a restart, and favourite pins. findApartments taps the first drawer item and waits until
 * the action bar reads "3 Rentals". The title's rental count serves throughout as the sign that a
 * rentals request has finished. openFilter builds RentalFilterActivity from the intent the menu
 * started, and result hands its result back to the main activity through onActivityResult, as the
 * system would.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Favorites;
import com.galmevia.neighborhoods.network.request.Listing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RentalsTest {
    @After
    public void finish() {
        finishAll();
    }

    /**
     * String.valueOf turns a missing title into "null" instead of throwing, so polling can start
     * before the bar is set.
     */
    static Callable<Boolean> titled(final MainActivity activity, final String title) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return title.equals(String.valueOf(activity.getActionBar().getTitle()));
            }
        };
    }

    /**
     * Drawer position 0 switches the map to rentals. The viewport around the test location holds
     * three listings.
     */
    static MainActivity findApartments() throws Exception {
        MainActivity activity = startScored();
        ((ListView) activity.findViewById(R.id.activity_main_left_drawer)).performItemClick(null, 0, 0);
        waitFor("the viewport's rentals", titled(activity, "3 Rentals"));
        return activity;
    }

    /**
     * Pins are compared by the drawable resource id their icon was made from.
     */
    static int icon(Marker marker) {
        return marker.getIcon().resourceId;
    }

    @Test
    public void findApartmentsShowsPinsAndTheirCards() throws Exception {
        final MainActivity activity = findApartments();
        GoogleMap map = map(activity);
        // Place markers are not shown in rental mode.
        assertNull(marker(map, "Broadway Market"));
        Marker pin = marker(map, "Broadway Lofts");
        // A pin is "off" until clicked and "on" while its card is showing.
        assertEquals(R.drawable.pin_norm_off, icon(pin));
        map.performMarkerClick(pin);
        pin = marker(map, "Broadway Lofts");
        assertEquals(R.drawable.pin_norm_on, icon(pin));
        RentalInfoWindow card = (RentalInfoWindow) activity.findViewById(R.id.rental_info_window);
        // The card's second child holds the text fields in this order: price, address, beds,
        // score.
        android.widget.LinearLayout fields = (android.widget.LinearLayout) card.getChildAt(1);
        assertEquals("$1500 - $1850", ((TextView) fields.getChildAt(0)).getText().toString());
        assertEquals("415 Broadway E, Seattle, WA", ((TextView) fields.getChildAt(1)).getText().toString());
        assertEquals("Studio - 2 beds", ((TextView) fields.getChildAt(2)).getText().toString());
        assertEquals("Score: 63", ((TextView) fields.getChildAt(3)).getText().toString());
        card.performClick();
        // The looper is idled so the details activity is started before the intent is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("1_201", ((Listing) details.getParcelableExtra(ListingDetailsActivity.EXTRA_LISTING)).getId());
        // A tap on the map away from any pin deselects it, and the pin goes back to "off".
        map.performMapClick(new LatLng(47.62, -122.32));
        assertEquals(R.drawable.pin_norm_off, icon(marker(map, "Broadway Lofts")));

        // A Portland viewport has no listings, and the title reads "0 Rentals" in the plural. The
        // next viewport has one, and the title reads "1 Rental" in the singular.
        activity.getRentalsRequest(new LatLng(45.5289, -122.6819), new LatLngBounds(new LatLng(45.52, -122.69), new LatLng(45.54, -122.67)));
        waitFor("no rentals", titled(activity, "0 Rentals"));
        activity.getRentalsRequest(new LatLng(47.65, -122.35), new LatLngBounds(new LatLng(47.64, -122.36), new LatLng(47.66, -122.34)));
        waitFor("one rental", titled(activity, "1 Rental"));

        ((ListView) activity.findViewById(R.id.activity_main_left_drawer)).performItemClick(null, 1, 1);
        assertNull(marker(map, "Fremont House"));
        waitFor("a score again", new Callable<Boolean>() {
            public Boolean call() {
                return !String.valueOf(activity.getActionBar().getTitle()).contains("Rental");
            }
        });
    }

    @Test
    public void rentalsListOpensDetails() throws Exception {
        MainActivity activity = findApartments();
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_map_list));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = (ListView) activity.findViewById(R.id.tour_list);
        // The list shows the same three listings as the map.
        assertEquals(3, list.getAdapter().getCount());
        // A studio without floor plans shows its own beds, beside "Call for Price".
        int studio = AppModel.getSharedModel().getRentals().listings.indexOf(AppModel.getSharedModel().getListingById("2_302"));
        assertEquals("Studio", ListingTest.text(list.getAdapter().getView(studio, null, list), R.id.rental_list_beds));
        // Position 1 in the list is position 1 in the model's listing order.
        list.performItemClick(null, 1, 1);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppModel.getSharedModel().getRentals().listings.get(1).getId(),
                ((Listing) details.getParcelableExtra(ListingDetailsActivity.EXTRA_LISTING)).getId());
    }

    static RentalFilterActivity openFilter(MainActivity activity) throws Exception {
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_search_filters));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(RentalFilterActivity.class, intent).setup().get();
    }

    static FilterSpinnerFragment spinner(RentalFilterActivity filter, int id) {
        return (FilterSpinnerFragment) filter.getSupportFragmentManager().findFragmentById(id);
    }

    static FilterCheckboxFragment box(RentalFilterActivity filter, int id) {
        return (FilterCheckboxFragment) filter.getSupportFragmentManager().findFragmentById(id);
    }

    /**
     * Checks that the filter screen finished with RESULT_OK and delivers its data to the main
     * activity with request code 11. The data is returned so callers can check the query.
     */
    static Intent result(MainActivity activity, RentalFilterActivity filter) {
        Intent data = shadowOf(filter).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        activity.onActivityResult(11, Activity.RESULT_OK, data);
        return data;
    }

    /** The action bar shows Up, and a tap on it reaches the activity as the home item. */
    static void pressUp(Activity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The platform's action_bar view is found by its system identifier, and its first child is
        // the Up control.
        android.view.ViewGroup bar = (android.view.ViewGroup) activity.getWindow().getDecorView().findViewById(
                android.content.res.Resources.getSystem().getIdentifier("action_bar", "id", "android"));
        android.view.View up = bar.getChildAt(0);
        assertTrue(up.isEnabled());
        up.performClick();
    }

    @Test
    public void rentMaximumLeavesOutDearerListings() throws Exception {
        MainActivity activity = findApartments();
        RentalFilterActivity filter = openFilter(activity);
        // Maximum position 20 becomes a rent range of 0:2000, which adds "4=0:2000" in front of
        // the flags.
        spinner(filter, R.id.rental_filters_rent_section).setMax(20);
        filter.orangeButtonPressed();
        assertEquals("4=0:2000&9=0&8=0&11=1", Util.UrlDecode(result(activity, filter).getStringExtra(RentalFilterActivity.EXTRA_FILTER_QUERY)));
        waitFor("the rentals up to $2000", titled(activity, "1 Rental"));
        assertNotNull(marker(map(activity), "Broadway Lofts"));
    }

    @Test
    public void filterIsSavedSentAndRestored() throws Exception {
        final MainActivity activity = findApartments();
        RentalFilterActivity filter = openFilter(activity);
        // Defaults leave the ranges out, the flags always go.
        filter.onBackPressed();
        assertEquals("9=0&8=0&11=1", Util.UrlDecode(shadowOf(filter).getResultIntent().getStringExtra(RentalFilterActivity.EXTRA_FILTER_QUERY)));

        filter = openFilter(activity);
        spinner(filter, R.id.rental_filters_beds_section).setMin(1);
        box(filter, R.id.rental_filters_dog_section).setChecked(true);
        ((BottomActionButtonsView) filter.findViewById(R.id.bottom_buttons)).findViewById(R.id.orange_button).performClick();
        // Compared with the defaults, a beds minimum of 1 adds "3=1:5", and checking dogs turns
        // "8=0" into "8=1".
        assertEquals("3=1:5&9=0&8=1&11=1", Util.UrlDecode(result(activity, filter).getStringExtra(RentalFilterActivity.EXTRA_FILTER_QUERY)));
        waitFor("the filtered rentals", titled(activity, "1 Rental"));
        assertNotNull(marker(map(activity), "Broadway Lofts"));

        // A filter screen the system ends returns no filter, and the one in force stays.
        openFilter(activity).finish();
        // A cancelled result carries no data. The main activity must keep the filter already in
        // force, as the next screen shows.
        activity.onActivityResult(11, Activity.RESULT_CANCELED, null);
        filter = openFilter(activity);
        // The reopened screen shows the kept filter: beds minimum at position 1 and dogs checked.
        assertEquals(1, spinner(filter, R.id.rental_filters_beds_section).getMinPosition());
        assertTrue(box(filter, R.id.rental_filters_dog_section).isChecked());
        ((android.widget.AutoCompleteTextView) filter.findViewById(R.id.rental_filter_search_field)).setText("Fremont");
        pressUp(filter);
        result(activity, filter);
        waitFor("Fremont's rentals", titled(activity, "1 Rental"));
        waitFor("the map on Fremont", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map(activity), "Fremont House") != null;
            }
        });

        filter = openFilter(activity);
        // The gray button resets to defaults: beds back to default, dogs unchecked, and
        // require-photo checked.
        filter.grayButtonPressed();
        assertTrue(spinner(filter, R.id.rental_filters_beds_section).hasDefaults());
        assertFalse(box(filter, R.id.rental_filters_dog_section).isChecked());
        assertTrue(box(filter, R.id.rental_filters_require_photo_section).isChecked());
    }

    @Test
    public void savedFilterHoldsAfterARestartAndFavouritesKeepTheirPins() throws Exception {
        MainActivity activity = findApartments();
        RentalFilterActivity filter = openFilter(activity);
        box(filter, R.id.rental_filters_dog_section).setChecked(true);
        filter.orangeButtonPressed();
        result(activity, filter);
        waitFor("dog-friendly rentals", titled(activity, "1 Rental"));
        // Every activity is ended, so the next start has only what was saved to go on.
        finishAll();

        MainActivity restarted = startMain();
        giveLocation(LAT, LNG);
        waitFor("the saved filter used again", titled(restarted, "1 Rental"));
        GoogleMap map = map(restarted);
        // Pine Flats is left out by the saved dog filter.
        assertNull(marker(map, "Pine Flats"));

        Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
        favorites.addFavorite(AppModel.getSharedModel().getRentals().listings.get(0));
        restarted.getRentalsRequest();
        waitFor("the refreshed rentals", titled(restarted, "1 Rental"));
        // The wait and the idle give the refreshed markers time to be redrawn with their final
        // icons.
        Thread.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        int faves = 0;
        for (Marker marker : map.getMarkers()) {
            faves += icon(marker) == R.drawable.pin_fave_off ? 1 : 0;
        }
        // The single listing shown is the favourite, so exactly one pin uses the favourite icon.
        assertEquals(1, faves);
        assertEquals(1, map.getMarkers().size());
    }
}
