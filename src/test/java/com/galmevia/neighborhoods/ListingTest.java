/*
 * Exercises the rental listing screens against the local server. A listing is first fetched by a
 * real rentals search around its coordinates, and then the details, floor-plan list, single plan,
 * lead form and follow-on screens are each built with Robolectric from the intent the previous
 * screen started. Results are checked through the views, the next started activity on each shadow,
 * alert dialogs and toasts; the lead tests also read the request data a screen last sent, by
 * reflection. The last test loads a listing, goes offline, and checks that every screen reports
 * its failure.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.Rentals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ListingTest {
    @After
    public void finish() {
        finishAll();
    }

    /** The listing as the rentals search of its surroundings answers it. */
    static Listing listing(String id, double lat, double lng) {
        // Builds the query for a box 0.001 degrees on each side of the point, so 47.6245 spans
        // latitudes 47.6235 to 47.6255, and sends it URL-encoded as the query POST field.
        Map<String, String> data = new HashMap<String, String>();
        data.put("query", Util.UrlEncode(Constants.makeRentalsQueryUrl(new LatLng(lat, lng),
                new LatLng(lat - 0.001, lng - 0.001), new LatLng(lat + 0.001, lng + 0.001), "")));
        Rentals rentals = new JsonRequest<Rentals>(null, Constants.getRentalsRequestUrl(), Rentals.class,
                AsyncRequest.AsyncRequestMethod.POST, data).startSynchronousRequest();
        // Listings exist only after createListings, so it must run before rentals.listings is
        // read.
        rentals.createListings();
        for (Listing listing : rentals.listings) {
            if (listing.getId().equals(id)) return listing;
        }
        // An id missing from the answer fails the test with that id as the message.
        throw new AssertionError(id);
    }

    /**
     * The nearby section turning visible is what the tests take as the details having loaded.
     */
    static ListingDetailsActivity details(Listing listing) throws Exception {
        final ListingDetailsActivity details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent().putExtra(ListingDetailsActivity.EXTRA_LISTING, listing)).setup().get();
        waitFor("the listing's details", new Callable<Boolean>() {
            public Boolean call() {
                return details.findViewById(R.id.listing_details_nearby_section).getVisibility() == View.VISIBLE;
            }
        });
        return details;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Any latest alert ends this wait, so callers reset ShadowAlertDialog beforehand whenever an
     * older alert could still be recorded.
     */
    static void waitForDialog() throws Exception {
        waitFor("a dialog", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void listingDetailsShowTheListing() throws Exception {
        startMain();
        // The coordinates must be the listing's own so the small box around them finds it.
        ListingDetailsActivity details = details(listing("1_201", 47.6245, -122.3215));
        assertEquals("Broadway Lofts", details.getTitle().toString());
        assertEquals("415 Broadway E, Seattle, WA", text(details.getWindow().getDecorView(), R.id.listing_details_address));
        LinearLayout plans = (LinearLayout) details.findViewById(R.id.floorplan_holder);
        // Three floor-plan rows; the first shows a formatted starting price and the third, with no
        // price, shows Ask.
        assertEquals(3, plans.getChildCount());
        assertEquals("Studio", text(plans.getChildAt(0), R.id.floorplan_left_text));
        assertEquals("from $1,500", text(plans.getChildAt(0), R.id.floorplan_right_text));
        assertEquals("Ask", text(plans.getChildAt(2), R.id.floorplan_right_text));
        View amenities = details.findViewById(R.id.listing_amenities);
        assertEquals(View.VISIBLE, amenities.getVisibility());
        // Five amenities split into two newline-joined columns, three in the first and two in the
        // second.
        assertEquals("Laundry\nRoof deck\nBike storage", text(amenities, R.id.listing_text_column_one));
        assertEquals("Gym\nStorage", text(amenities, R.id.listing_text_column_two));
        assertEquals(3, ((LinearLayout) details.findViewById(R.id.listing_description).findViewById(R.id.listing_description_pets_section)).getChildCount());

        details.findViewById(R.id.listing_details_nearby_section).performClick();
        assertEquals(ScoreDescriptionActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        // Sharing starts a chooser, so the text lives on the wrapped EXTRA_INTENT and must end
        // with the listing's path.
        details.onOptionsItemSelected(new RoboMenuItem(R.id.menu_item_share));
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/listing/1_201"));
        details.findViewById(R.id.report_bad_listing).performClick();
        assertEquals("mailto", shadowOf(details).getNextStartedActivity().getData().getScheme());

        details.findViewById(R.id.gray_button).performClick();
        // Without the telephony feature the phone button only shows the number in a dialog.
        assertEquals("206-555-0201", dialogMessage());
        shadowOf(details.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        details.findViewById(R.id.gray_button).performClick();
        // Once telephony is on, the same button starts a dial intent with a tel: URI.
        assertEquals("tel:206-555-0201", shadowOf(details).getNextStartedActivity().getDataString());
        details.findViewById(R.id.orange_button).performClick();
        Intent lead = shadowOf(details).getNextStartedActivity();
        // The orange button opens the lead form with the listing's id.
        assertEquals(LeadGenActivity.class.getName(), lead.getComponent().getClassName());
        assertEquals("1_201", lead.getStringExtra(LeadGenActivity.LISTING_ID));
    }

    @Test
    public void listingWithoutLeadsOrPlansShowsPriceAndItsPage() throws Exception {
        startMain();
        ListingDetailsActivity details = details(listing("2_301", 47.6148, -122.3462));
        // With no floor plans the header shows the price range and the bed range, and the
        // floor-plan section is gone.
        assertEquals("$2100 - $3900, 1 bed - 3 beds", text(details.findViewById(R.id.listing_description), R.id.listing_description_header_text));
        assertEquals(View.GONE, details.findViewById(R.id.floorplan_section).getVisibility());
        details.findViewById(R.id.orange_button).performClick();
        Intent page = shadowOf(details).getNextStartedActivity();
        // With no lead form available the orange button opens the listing's web page by
        // ACTION_VIEW instead.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/listing/2_301"));
    }

    @Test
    public void floorPlansGroupByBedsAndLeadToTheForm() throws Exception {
        startMain();
        ListingDetailsActivity details = details(listing("1_201", 47.6245, -122.3215));
        ((LinearLayout) details.findViewById(R.id.floorplan_holder)).getChildAt(1).performClick();
        Intent intent = shadowOf(details).getNextStartedActivity();
        FloorplanListActivity list = Robolectric.buildActivity(FloorplanListActivity.class, intent).setup().get();
        ListView rows = (ListView) ((android.view.ViewGroup) list.findViewById(android.R.id.content)).getChildAt(0);
        // The plan list mixes bed-count headers and plan rows: of six rows, position 0 is the
        // Studio header, 1 a studio plan, and 2 the 1 Bed header.
        assertEquals(6, rows.getAdapter().getCount());
        assertEquals("Studio", ((TextView) rows.getAdapter().getView(0, null, rows)).getText().toString());
        View studio = rows.getAdapter().getView(1, null, rows);
        assertEquals("480 sq ft", text(studio, R.id.floorplan_sqft));
        assertEquals("$1,500", text(studio, R.id.floorplan_price));
        assertEquals(View.VISIBLE, studio.findViewById(R.id.floorplan_camera).getVisibility());
        assertEquals("1 Bed", ((TextView) rows.getAdapter().getView(2, null, rows)).getText().toString());

        // Row 3 starts the lead form with FLOOR_PLAN set, while row 1 opens the single-plan
        // screen.
        rows.performItemClick(null, 3, 3);
        Intent lead = shadowOf(list).getNextStartedActivity();
        assertEquals(LeadGenActivity.class.getName(), lead.getComponent().getClassName());
        assertTrue(lead.getBooleanExtra(LeadGenActivity.FLOOR_PLAN, false));

        rows.performItemClick(null, 1, 1);
        FloorplanActivity plan = Robolectric.buildActivity(FloorplanActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // The title joins beds, baths and area with commas; the description separates them by two
        // spaces and shows the price without a thousands separator.
        assertEquals("Studio, 1 bath, 480 sq ft", plan.getTitle().toString());
        assertEquals("Studio, 1 bath  $1500  480 sq ft", text(plan.getWindow().getDecorView(), R.id.floorplan_description));
        plan.findViewById(R.id.orange_button).performClick();
        assertEquals("1_201", shadowOf(plan).getNextStartedActivity().getStringExtra(LeadGenActivity.LISTING_ID));
    }

    /**
     * The form's greeting is built from the title and address extras given here.
     */
    static LeadGenActivity leadForm(String id) {
        return Robolectric.buildActivity(LeadGenActivity.class, new Intent().putExtra(LeadGenActivity.LISTING_ID, id)
                .putExtra(LeadGenActivity.TITLE, "Broadway Lofts").putExtra(LeadGenActivity.ADDRESS, "415 Broadway E")).setup().get();
    }

    /** A value of the lead the screen sent last, as the server reads it. */
    @SuppressWarnings("unchecked")
    static String sent(Object screen, String key) throws Exception {
        // Looks up leadGenRequest on the screen's own class, so it works only where that class
        // itself declares the field; the data map is read from AsyncRequest and the value is
        // URL-decoded back to what the server reads.
        java.lang.reflect.Field request = screen.getClass().getDeclaredField("leadGenRequest");
        request.setAccessible(true);
        java.lang.reflect.Field data = AsyncRequest.class.getDeclaredField("data");
        data.setAccessible(true);
        return Util.UrlDecode(((Map<String, String>) data.get(request.get(screen))).get(key));
    }

    @Test
    public void leadFormSendsAndOffersNearbyListings() throws Exception {
        final MainActivity main = startMain();
        LeadGenActivity form = leadForm("1_201");
        assertEquals("Hi, I am interested in learning more about Broadway Lofts at 415 Broadway E.", text(form.getWindow().getDecorView(), R.id.message));
        ((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.email)).setText("ann@mail");
        form.findViewById(R.id.orange_button).performClick();
        waitForDialog();
        // The first email address is refused with an alert before any request is sent.
        assertEquals("Please enter a valid email address.", dialogMessage());

        ((EditText) form.findViewById(R.id.email)).setText("ann+rent@mail.example");
        form.findViewById(R.id.move_in_date).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 11 is sent as month 12 in the month/day/year
        // string.
        picker.updateDate(2026, 11, 1);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        form.onOptionsItemSelected(new RoboMenuItem(R.id.menu_send_lead_gen));
        // The send menu item starts an activity that is taken off the queue here, so the wait
        // below sees only what the orange button starts.
        shadowOf(form).getNextStartedActivity();
        // Reset so the validation alert is not later read as a new one.
        ShadowAlertDialog.reset();
        form.findViewById(R.id.orange_button).performClick();
        final LeadGenActivity sent = form;
        waitFor("the follow-on screen", new Callable<Boolean>() {
            public Boolean call() {
                // peekNextStartedActivity leaves the intent in place, so getNextStartedActivity
                // below returns that same follow-on intent.
                Intent next = shadowOf(sent).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(FollowOnLeadGenActivity.class.getName());
            }
        });
        Intent followOn = shadowOf(form).getNextStartedActivity();
        // Two nearby listings are handed on, while the follow-on list shows three rows.
        assertEquals(2, followOn.getParcelableArrayExtra("nearby").length);
        assertEquals("12/1/2026", sent(form, "move_date"));
        assertEquals("ann+rent@mail.example", sent(form, "email"));

        FollowOnLeadGenActivity similar = Robolectric.buildActivity(FollowOnLeadGenActivity.class, followOn).setup().get();
        ListView list = (ListView) similar.findViewById(R.id.similar_apartments_list_view);
        assertEquals(3, list.getAdapter().getCount());
        similar.findViewById(R.id.orange_button).performClick();
        assertEquals(similar.getString(R.string.thanks_inquiry_sent_message), dialogMessage());
        // The follow-on screen's own request carries the same move-in date and email as the
        // form's.
        assertEquals("12/1/2026", sent(similar, "move_date"));
        assertEquals("ann+rent@mail.example", sent(similar, "email"));
        waitFor("two follow-on leads", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int leads = 0;
                // Counts every lead line in the server log, those from the first form included,
                // not only the follow-on ones.
                for (String line : new java.util.ArrayList<String>(localserver.LocalServer.start().log)) leads += line.contains("/api/lead/") ? 1 : 0;
                return leads >= 4;
            }
        });
        // A recycled row shows the choice of the listing it now holds.
        View row = list.getAdapter().getView(1, null, list);
        ((android.widget.CheckBox) row.findViewById(R.id.follow_on_check_box)).setChecked(false);
        // Row 1's view, just unchecked, is rebound to row 2, which must still read checked.
        assertTrue(((android.widget.CheckBox) list.getAdapter().getView(2, row, list).findViewById(R.id.follow_on_check_box)).isChecked());
        // Clicking a similar listing makes the main activity start the details screen, so the wait
        // peeks at main's shadow rather than the follow-on screen's.
        list.performItemClick(null, 1, 1);
        waitFor("the listing opened on the map screen", new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(main).peekNextStartedActivity();
                return next != null && next.getComponent().getClassName().equals(ListingDetailsActivity.class.getName());
            }
        });
        shadowOf(main).getNextStartedActivity();
        similar.findViewById(R.id.gray_button).performClick();
        Intent back = shadowOf(similar).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // CLEAR_TOP brings back the existing main screen and drops the activities stacked above
        // it.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        LeadGenActivity again = leadForm("1_203");
        // A new form restores the name and move-in date from the previous send.
        assertEquals("Ann Lee", text(again.getWindow().getDecorView(), R.id.name));
        assertEquals(again.getString(R.string.move_in_date) + "  12/1/2026", text(again.getWindow().getDecorView(), R.id.move_in_date));
        ShadowAlertDialog.reset();
        again.findViewById(R.id.orange_button).performClick();
        waitForDialog();
        assertEquals("Thanks, your inquiry has been sent.", dialogMessage());
        // With the form already filled, sending shows the thanks alert and starts no follow-on
        // screen.
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals("12/1/2026", sent(again, "move_date"));
    }

    @Test
    public void withoutANetworkTheFormsAndDetailsSayTheyFailed() throws Exception {
        startMain();
        Listing lofts = listing("1_201", 47.6245, -122.3215);
        LeadGenActivity form = leadForm("1_201");
        ((EditText) form.findViewById(R.id.name)).setText("Ann Lee");
        ((EditText) form.findViewById(R.id.email)).setText("ann@mail.example");
        // Going offline only after the listing was fetched leaves a loaded listing to feed the
        // details and follow-on screens.
        goOffline();
        form.findViewById(R.id.orange_button).performClick();
        waitForDialog();
        assertEquals("We were unable to send your inquiry. Please try again.", dialogMessage());
        // After the failed send the progress bar is hidden again.
        assertEquals(View.GONE, form.findViewById(R.id.lead_gen_progress_bar).getVisibility());

        final ListingDetailsActivity details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent().putExtra(ListingDetailsActivity.EXTRA_LISTING, lofts)).setup().get();
        // The details failure is reported by toast, not alert, and the photo progress is hidden.
        waitFor("the details failure", toast("We were unable to load this listing's details. Please try again."));
        assertEquals(View.GONE, details.findViewById(R.id.listing_view_photo_progress).getVisibility());

        FollowOnLeadGenActivity similar = Robolectric.buildActivity(FollowOnLeadGenActivity.class, new Intent()
                .putExtra("analyticsPrefix", "").putExtra("nearby", new Listing[]{lofts})).setup().get();
        similar.findViewById(R.id.orange_button).performClick();
        waitFor("the follow-on failure", toast("We were unable to send your inquiry. Please try again."));
    }

    /**
     * equals is called on the expected text, so when no toast has been shown the condition reads
     * false instead of throwing.
     */
    static Callable<Boolean> toast(final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
        };
    }
}
