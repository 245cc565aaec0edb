/*
 * Drives the commute feature of the main map screen under Robolectric. Each test opens the
 * travel-time dialog through the commute button, changes its address, mode or switch, and
 * dismisses it, which is the step that hands the choices to the map. Results are then read from
 * CommuteBubbleView, the commute pin among the map's markers, the commute toolbar, and alert
 * dialogs raised on failed address searches. The bubble's private tuple field and its nested
 * drawing runnable are reached by reflection, since the assertions need values the views do not
 * display.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class CommuteTest {
    @After
    public void finish() {
        finishAll();
    }

    /**
     * Idles the main looper after the click so work posted by it, such as showing the dialog
     * fragment, has run before the lookup by tag; without that the fragment could still be missing
     * and the chained getDialog call would throw a NullPointerException.
     */
    static Dialog openDialog(MainActivity activity) {
        activity.findViewById(R.id.commute_button).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((TravelTimeDialog) activity.getSupportFragmentManager().findFragmentByTag(GalmeViaMapFragment.COMMUTE_DIALOG_TAG)).getDialog();
    }

    /**
     * Returns the first marker whose icon was made from the pin_commute drawable, skipping markers
     * with no icon; null means no commute pin is on the map, which the switch-off step expects.
     */
    static Marker commuteMarker(MainActivity activity) {
        for (Marker marker : map(activity).getMarkers()) {
            if (marker.getIcon() != null && marker.getIcon().resourceId == R.drawable.pin_commute) return marker;
        }
        return null;
    }

    /**
     * The first test treats null from this private field as no reach fetched yet, and casts a
     * non-null value to Double[][].
     */
    static Object tuples(CommuteBubbleView bubble) throws Exception {
        java.lang.reflect.Field field = CommuteBubbleView.class.getDeclaredField("commuteTuples");
        field.setAccessible(true);
        return field.get(bubble);
    }

    @Test
    public void commuteReachIsFetchedForTheAddressAndMode() throws Exception {
        final MainActivity activity = startScored();
        Dialog dialog = openDialog(activity);
        ((EditText) dialog.findViewById(R.id.commute_address)).setText("415 Broadway E");
        ((RadioGroup) dialog.findViewById(R.id.transit_mode)).check(R.id.transit_button);
        // The switch reads on before any change here, so the dialog starts with commute enabled
        // for a scored start.
        assertTrue(((Switch) dialog.findViewById(R.id.commute_switch)).isChecked());
        // Dismissal is what applies the typed address and chosen mode; the wait that follows lasts
        // until the bubble holds a reach.
        dialog.dismiss();
        final CommuteBubbleView bubble = (CommuteBubbleView) activity.findViewById(R.id.commute_bubble);
        waitFor("the commute reach", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return tuples(bubble) != null;
            }
        });
        assertTrue(bubble.showCommute());
        assertEquals("transit", bubble.getTransitMode());
        // The reach must hold at least two rows of values.
        assertTrue(((Double[][]) tuples(bubble)).length > 1);
        // The pin lands on the address's geocoded latitude, matched within 1e-4 degrees.
        assertEquals(47.6245, commuteMarker(activity).getPosition().latitude, 1e-4);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commute_toolbar).getVisibility());
        assertEquals("415 Broadway E", ((TextView) activity.findViewById(R.id.commute_address)).getText().toString());
        ((SeekBar) activity.findViewById(R.id.commute_slider)).setProgress(50);
        // Progress 50 must read as 30 minutes, so slider progress is not minutes one for one.
        assertEquals("30 min", ((TextView) activity.findViewById(R.id.commute_time)).getText().toString());

        // Reopening must show the last address and mode again, so the dialog restores its earlier
        // choices.
        dialog = openDialog(activity);
        assertEquals("415 Broadway E", ((EditText) dialog.findViewById(R.id.commute_address)).getText().toString());
        assertEquals(R.id.transit_button, ((RadioGroup) dialog.findViewById(R.id.transit_mode)).getCheckedRadioButtonId());
        ((EditText) dialog.findViewById(R.id.commute_address)).setText("47.65,-122.35");
        ((RadioGroup) dialog.findViewById(R.id.transit_mode)).check(R.id.walk_button);
        dialog.dismiss();
        // A typed latitude,longitude pair is used as the point itself: the wait ends once the mode
        // is walk and the pin sits within 1e-4 of latitude 47.65.
        waitFor("the walk reach from the typed point", new Callable<Boolean>() {
            public Boolean call() {
                Marker marker = commuteMarker(activity);
                return "walk".equals(bubble.getTransitMode()) && marker != null && Math.abs(marker.getPosition().latitude - 47.65) < 1e-4;
            }
        });

        dialog = openDialog(activity);
        ((Switch) dialog.findViewById(R.id.commute_switch)).setChecked(false);
        dialog.dismiss();
        // Idling lets the work posted on dismissal run, after which switching off must clear the
        // bubble, remove the pin and hide the toolbar.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(bubble.showCommute());
        assertNull(commuteMarker(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.commute_toolbar).getVisibility());

        dialog = openDialog(activity);
        ((EditText) dialog.findViewById(R.id.commute_address)).setText("Nowhere Lane");
        ((RadioGroup) dialog.findViewById(R.id.transit_mode)).check(R.id.drive_button);
        // Resetting before dismissal keeps an older alert from ending waitForDialog; an address
        // the search cannot resolve must raise an alert titled with the address-search-failed
        // string.
        ShadowAlertDialog.reset();
        dialog.dismiss();
        ListingTest.waitForDialog();
        assertEquals(activity.getString(R.string.walk_score_address_search_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void mapLocationsAddressServesAgainAndAMistypedPointIsAnAddress() throws Exception {
        final MainActivity activity = startScored();
        final Dialog dialog = openDialog(activity);
        dialog.findViewById(R.id.location_button).performClick();
        ((RadioGroup) dialog.findViewById(R.id.transit_mode)).check(R.id.walk_button);
        dialog.dismiss();
        // The location button fills the field with a placeholder, and this wait lasts until that
        // text is replaced by the resolved map address.
        waitFor("the map location's address", new Callable<Boolean>() {
            public Boolean call() {
                return !((EditText) dialog.findViewById(R.id.commute_address)).getText().toString().equals("Current Map Location");
            }
        });
        Dialog again = openDialog(activity);
        ((RadioGroup) again.findViewById(R.id.transit_mode)).check(R.id.bike_button);
        // Reset so the null check below sees only alerts raised by the bike fetch; the resolved
        // address must serve again with no search failure.
        ShadowAlertDialog.reset();
        again.dismiss();
        final CommuteBubbleView bubble = (CommuteBubbleView) activity.findViewById(R.id.commute_bubble);
        waitFor("the bike reach", new Callable<Boolean>() {
            public Boolean call() {
                return "bike".equals(bubble.getTransitMode());
            }
        });
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        again = openDialog(activity);
        ((EditText) again.findViewById(R.id.commute_address)).setText("42.3586,");
        ShadowAlertDialog.reset();
        // A latitude followed by a comma and nothing else is not taken as a point, so it goes to
        // address search and fails with the same alert title.
        again.dismiss();
        ListingTest.waitForDialog();
        assertEquals(activity.getString(R.string.walk_score_address_search_failed_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void unknownSavedModeMeansDriveAndBubbleRadiusRulesFollowTheMode() throws Exception {
        MainActivity activity = startMain();
        // Seeds the dialog's preferences with commute on and a mode name no radio button matches;
        // the dialog must fall back to the drive button.
        activity.getSharedPreferences("TravelTimeDialogPrefs", 0).edit().putBoolean("commuteOn", true).putString("transitMode", "Hovercraft").commit();
        Dialog dialog = openDialog(activity);
        assertEquals(R.id.drive_button, ((RadioGroup) dialog.findViewById(R.id.transit_mode)).getCheckedRadioButtonId());

        // The drawing runnable is reached by its binary name, Outer$Inner, and built through its
        // constructor that takes the bubble view.
        Class<?> drawing = Class.forName(CommuteBubbleView.class.getName() + "$CommuteDrawingRunnable");
        java.lang.reflect.Constructor<?> constructor = drawing.getDeclaredConstructor(CommuteBubbleView.class);
        constructor.setAccessible(true);
        Object runnable = constructor.newInstance(activity.findViewById(R.id.commute_bubble));
        Method distance = drawing.getDeclaredMethod("getMaxWalkDistanceForMode", String.class);
        Method speed = drawing.getDeclaredMethod("getWalkSpeedForMode", String.class);
        distance.setAccessible(true);
        speed.setAccessible(true);
        // Parallel arrays by index: transit 0.5 mi at 3 mph, drive 1.0 at 15, bike 0.5 at 9, walk
        // 0.1 at 2. The unknown boat mode gets walk's values, so the drawing side falls back to
        // walking while the dialog falls back to drive.
        String[] modes = {"transit", "drive", "bike", "walk", "boat"};
        double[] miles = {0.5, 1.0, 0.5, 0.1, 0.1};
        double[] mph = {3.0, 15.0, 9.0, 2.0, 2.0};
        for (int i = 0; i < modes.length; i++) {
            // A delta of 0 demands exact double equality, and the mode name is the failure
            // message.
            assertEquals(modes[i], miles[i], (Double) distance.invoke(runnable, modes[i]), 0);
            assertEquals(modes[i], mph[i], (Double) speed.invoke(runnable, modes[i]), 0);
        }
    }
}
