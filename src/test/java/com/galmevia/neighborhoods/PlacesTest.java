/*
 * Robolectric tests for the places side of the app, driven against a local server. They cover map
 * markers opening place details, the places list going from category to place to details, what the
 * details screen shows, parcel round trips of Place and Listing, and image loading. The
 * AppTestSupport helpers start the main activity, look up its map, markers and menu, and poll with
 * waitFor until an asynchronous condition holds, because every server answer lands later.
 * Assertions read state from AppModel.getSharedModel(), which the activities fill. After each
 * test, finishAll runs.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class PlacesTest {
    /**
     * JUnit runs this after every test, pass or fail, so one test's activities do not carry over
     * into the next.
     */
    @After
    public void finish() {
        finishAll();
    }

    /**
     * Markers appear only after the places answer arrives, so this polls until a marker with the
     * given title exists. It then taps that marker's info window and returns the intent the
     * activity started, or null if the tap started none.
     */
    static Intent placeIntent(MainActivity activity, final String name) throws Exception {
        final GoogleMap map = map(activity);
        waitFor(name + " on the map", new Callable<Boolean>() {
            public Boolean call() {
                return marker(map, name) != null;
            }
        });
        map.performInfoWindowClick(marker(map, name));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void placeMarkerOpensItsDetails() throws Exception {
        Intent intent = placeIntent(startScored(), "Olive Way Diner");
        assertEquals(PlaceDetailsActivity.class.getName(), intent.getComponent().getClassName());
        // The place travels as a Parcelable extra, and id 103 is the server's id for this diner.
        assertEquals(Integer.valueOf(103), ((Place) intent.getParcelableExtra(PlaceDetailsActivity.EXTRA_PLACE)).id);
    }

    @Test
    public void placesListShowsCategoriesThenPlacesThenDetails() throws Exception {
        final MainActivity activity = startScored();
        waitFor("places", new Callable<Boolean>() {
            public Boolean call() {
                return AppModel.getSharedModel().getPlaces() != null;
            }
        });
        // The menu item swaps the map for the list, and idling the main looper runs the posted
        // fragment work so tour_list exists before it is read.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_map_list));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView categories = (ListView) activity.findViewById(R.id.tour_list);
        // There is one row per category in the model, so the counts must match.
        assertEquals(AppModel.getSharedModel().getPlaces().categories.length, categories.getAdapter().getCount());
        View row = categories.getAdapter().getView(0, null, categories);
        assertEquals("Groceries", ((TextView) row.findViewById(R.id.tour_category_row_name)).getText().toString());
        assertEquals("Broadway Market", ((TextView) row.findViewById(R.id.tour_category_first_place_name)).getText().toString());
        assertEquals("88 ft", ((TextView) row.findViewById(R.id.tour_category_first_place_distance)).getText().toString());
        // A category without places, shown in a recycled row, names no first place.
        com.galmevia.neighborhoods.network.request.Places.Category empty = AppModel.getSharedModel().getPlaces().new Category();
        empty.name = "Parks";
        empty.places = new Place[0];
        // Passing the Groceries row back as the recycled view checks that the adapter clears the
        // first-place fields instead of leaving "Broadway Market" and "88 ft" from the earlier
        // binding.
        new TourCategoryAdapter(activity, R.layout.fragment_tour_category_list_row,
                new com.galmevia.neighborhoods.network.request.Places.Category[]{empty}).getView(0, row, categories);
        assertEquals("", ((TextView) row.findViewById(R.id.tour_category_first_place_name)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tour_category_first_place_distance)).getText().toString());
        // A fresh row is built for the click, because `row` now shows the empty category.
        row = categories.getAdapter().getView(0, null, categories);

        categories.performItemClick(row, 0, 0);
        // Tapping position 0 starts the tour screen and names the category in an extra.
        Intent tour = shadowOf(activity).getNextStartedActivity();
        assertEquals("Groceries", tour.getStringExtra(TourPlaceActivity.EXTRA_CATEGORY_NAME));
        // The tour screen is built from that intent, so it lists the places of the named category.
        TourPlaceActivity places = Robolectric.buildActivity(TourPlaceActivity.class, tour).setup().get();
        ListView placeList = (ListView) places.findViewById(R.id.tour_list);
        // Groceries holds a single place in the server's data.
        assertEquals(1, placeList.getAdapter().getCount());
        // A null view is enough for the click, since the assertion only reads the started intent.
        placeList.performItemClick(null, 0, 0);
        Intent details = shadowOf(places).getNextStartedActivity();
        assertEquals("Broadway Market", ((Place) details.getParcelableExtra(PlaceDetailsActivity.EXTRA_PLACE)).name);
    }

    @Test
    public void placesAnswerLandingAsMapIsTappedOverTheListIsIgnored() throws Exception {
        MainActivity activity = startScored();
        waitFor("places", new Callable<Boolean>() {
            public Boolean call() {
                return AppModel.getSharedModel().getPlaces() != null;
            }
        });
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_map_list));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.tour_list));
        // The second selection switches back to the map before the places broadcast is handled.
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.menu_map_list));
        // This resends the places notification, standing in for an answer that lands while the map
        // is showing.
        android.support.v4.content.LocalBroadcastManager.getInstance(activity)
                .sendBroadcast(new Intent(MainActivity.NOTIFICATION_GOT_PLACES));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The late answer must not bring the list back over the map.
        assertNull(activity.findViewById(R.id.tour_list));
    }

    @Test
    public void placeDetailsShowWhatTheServerHas() throws Exception {
        Intent intent = placeIntent(startScored(), "Broadway Market");
        final PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class, intent).setup().get();
        // Reviews, rating and photos come from separate requests, so the wait holds until all
        // three are on screen. Two review rows are expected.
        waitFor("reviews, rating and photos", new Callable<Boolean>() {
            public Boolean call() {
                return ((LinearLayout) details.findViewById(R.id.place_details_reviews_layout)).getChildCount() == 2
                        && details.findViewById(R.id.place_details_yelp_review_image).getVisibility() == View.VISIBLE
                        && details.findViewById(R.id.place_details_photo_viewer).getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Broadway Market", details.getTitle().toString());
        assertEquals("206-555-0101", ((TextView) details.findViewById(R.id.place_details_phone)).getText().toString());
        assertEquals("(42)", ((TextView) details.findViewById(R.id.place_details_yelp_review_count)).getText().toString());
        TextView comment = (TextView) details.findViewById(R.id.review_comment_text);
        assertEquals("Great produce and friendly staff.", comment.getText().toString());
        assertEquals("- Dana", ((TextView) details.findViewById(R.id.reviewer_name)).getText().toString());
        assertEquals(1, ((CustomViewPager) details.findViewById(R.id.place_details_photo_viewer)).getAdapter().getCount());

        // Telephony is enabled first, so the tap on the phone section produces a dial intent.
        shadowOf(details.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY, true);
        details.findViewById(R.id.place_details_phone_section).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(details).getNextStartedActivity().getAction());

        details.findViewById(R.id.place_details_map).performClick();
        Intent full = shadowOf(details).getNextStartedActivity();
        FullScreenMapActivity fullMap = Robolectric.buildActivity(FullScreenMapActivity.class, full).setup().get();
        // The full-screen map activity holds its SupportMapFragment as its first fragment.
        SupportMapFragment fragment = (SupportMapFragment) fullMap.getSupportFragmentManager().getFragments().get(0);
        // The marker and the camera target must both sit on the place's latitude, within 1e-6.
        assertEquals(47.6233, fragment.getMap().getMarkers().get(0).getPosition().latitude, 1e-6);
        assertEquals(47.6233, fragment.getMap().getCameraPosition().target.latitude, 1e-6);

        final View photo = details.findViewById(R.id.place_photo_image);
        // The photo gets its click listener only after the image has loaded, so clicking earlier
        // would start nothing.
        waitFor("the photo", new Callable<Boolean>() {
            public Boolean call() {
                return photo.hasOnClickListeners();
            }
        });
        photo.performClick();
        Intent viewer = shadowOf(details).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // Tapping the first page opens the viewer at index 0, and -1 as the default would show a
        // missing extra.
        assertEquals(0, viewer.getIntExtra(PhotoViewerActivity.EXTRA_PHOTO_INDEX, -1));
    }

    @Test
    public void placeWithoutPhotosOrRatingsSaysSo() throws Exception {
        // The place is built by hand with an empty phone and no address. The screen must hide both
        // of those sections and report that nothing was found.
        Place place = new Place();
        place.id = 102;
        place.name = "Pike Grocery";
        place.lat = 47.6142;
        place.lng = -122.3196;
        place.phone = "";
        final PlaceDetailsActivity details = Robolectric.buildActivity(PlaceDetailsActivity.class,
                new Intent().putExtra(PlaceDetailsActivity.EXTRA_PLACE, place)).setup().get();
        // A non-empty review count shows that the rating request has finished, which makes the
        // text asserted below final.
        waitFor("no photos", new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.place_details_no_photos_found).getVisibility() == View.VISIBLE
                        && ((TextView) details.findViewById(R.id.place_details_yelp_review_count)).getText().length() > 0;
            }
        });
        assertEquals("No reviews found", ((TextView) details.findViewById(R.id.place_details_yelp_review_count)).getText().toString());
        assertEquals(View.GONE, details.findViewById(R.id.place_details_phone_section).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.place_details_address_section).getVisibility());
    }

    @Test
    public void placeAndListingSurviveParcelling() {
        Place place = new Place();
        place.id = 7;
        place.name = "Cafe";
        place.lat = 1.5;
        place.lng = 2.5;
        place.rkey = "abc";
        place.is_partial = 1;
        Parcel parcel = Parcel.obtain();
        place.writeToParcel(parcel, 0);
        // The write leaves the parcel positioned at its end, so it is rewound before the creator
        // reads the fields back.
        parcel.setDataPosition(0);
        Place back = Place.CREATOR.createFromParcel(parcel);
        // getId gives the numeric id back as a string.
        assertEquals("7", back.getId());
        assertEquals("abc", back.rkey);
        assertEquals(Integer.valueOf(1), back.is_partial);
        assertEquals(2.5, back.lng, 0);

        // Going by the assertions below, the fourth and fifth values of each floor plan drive the
        // ranges. Beds 0 and 2 give "Studio - 2 beds", and prices 1500 and 2100 give "$1500 -
        // $2100", which overrides the listing's own 1800.
        Listing listing = new Listing(new Object[]{"1_9", 47.6, -122.3, 1.0, 1800.0, 0.0, 0.0, 80.0, 1.0, 0.0, "slug", null, "Hood", 0.0, 0.0,
                new ArrayList<Object>(Arrays.asList(new ArrayList<Object>(Arrays.<Object>asList("a", 47.6, -122.3, 0.0, 1500.0)),
                        new ArrayList<Object>(Arrays.<Object>asList("b", 47.6, -122.3, 2.0, 2100.0)))),
                "1 Main St", "Main Flats", 1.0});
        parcel = Parcel.obtain();
        listing.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Listing copy = Listing.CREATOR.createFromParcel(parcel);
        assertEquals("1_9", copy.getId());
        assertEquals("$1500 - $2100", copy.getPriceString());
        assertEquals("Studio - 2 beds", copy.getBedString());
        assertTrue(copy.hasLeadGen());
        assertEquals("Main Flats", copy.getName());
        // Without floor plans the listing's own beds are shown.
        Listing plain = new Listing(new Object[]{"1_8", 47.6, -122.3, 2.0, 0.0, 0.0, 0.0, 80.0, 1.0, 0.0, "slug", null, "Hood", 0.0, 0.0});
        // With no floor plans, this listing shows no price range and falls back to "Call for
        // Price".
        assertEquals("Call for Price", plain.getPriceString());
        assertEquals("2 beds", plain.getBedString());
    }

    @Test
    public void imagesComeFromNetworkThenMemoryThenDisk() throws Exception {
        // The main activity is started so the shared model and its image cache exist before
        // requests are made.
        startMain();
        final String url = Constants.makeCategoryIconUrl("cache-check");
        final Bitmap[] got = new Bitmap[1];
        AsyncImageRequestListener listener = new AsyncImageRequestListener() {
            public void gotImage(Bitmap image, AsyncImageRequest request) {
                got[0] = image;
            }

            public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request) {
            }
        };
        Callable<Boolean> arrived = new Callable<Boolean>() {
            public Boolean call() {
                return got[0] != null;
            }
        };
        new AsyncImageRequest(listener, url).makeRequest();
        waitFor("the image from the server", arrived);
        // The first request reaches the server once.
        assertEquals(1, hits("/icons/cache-check.png"));
        got[0] = null;
        new AsyncImageRequest(listener, url).makeRequest();
        // A memory hit calls the listener before makeRequest returns, so no wait is needed.
        assertNotNull("from memory, at once", got[0]);
        // A listener that is gone by then gets nothing.
        new AsyncImageRequest(null, url).makeRequest();
        // Reflection reaches ImageCache's private memoryCache, and evicting it forces the next
        // request past memory.
        java.lang.reflect.Field memory = ImageCache.class.getDeclaredField("memoryCache");
        memory.setAccessible(true);
        ((android.util.LruCache<?, ?>) memory.get(AppModel.getSharedModel().getImageCache())).evictAll();
        got[0] = null;
        new AsyncImageRequest(listener, url).makeRequest();
        waitFor("the image from disk", arrived);
        // The count stays at 1, so the disk copy served the image without a new server request.
        assertEquals(1, hits("/icons/cache-check.png"));
    }

    /**
     * Counts the server log lines ending in the given path. The loop walks a copy of the log, so
     * lines appended meanwhile do not change the list being iterated.
     */
    private static int hits(String path) throws Exception {
        int hits = 0;
        for (String line : new ArrayList<String>(LocalServer.start().log)) {
            hits += line.endsWith(path) ? 1 : 0;
        }
        return hits;
    }
}
