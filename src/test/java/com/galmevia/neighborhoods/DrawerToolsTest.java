/*
 * Covers the navigation drawer's feedback and rate rows, the rating prompt raised through
 * AppRater, and the settings screen's choice of server domain. Drawer rows are clicked by position
 * and the intents they start are read back from the activity's shadow. The rating prompt is driven
 * by repeated AppRater.appLaunched calls, and each button choice is confirmed by an exact line
 * under the Tracker log tag. The settings test follows a chosen domain into Constants and then
 * into the local server's request log.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import com.galmevia.neighborhoods.network.request.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import localserver.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class DrawerToolsTest {
    @After
    public void finish() {
        finishAll();
    }

    @Test
    public void feedbackAndRateRowsOpenMailAndTheStore() {
        MainActivity activity = startMain();
        ListView drawer = (ListView) activity.findViewById(R.id.activity_main_left_drawer);
        // Position 4 is the feedback row and 5 the rate row; a null view is enough for
        // performItemClick to reach the list's click listener.
        drawer.performItemClick(null, 4, 4);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Android App (v1.0) Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        drawer.performItemClick(null, 5, 5);
        assertEquals("market://details?id=com.galmevia.neighborhoods", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Resets the alert shadow first, so a non-null result means one of these launches prompted,
     * not an earlier call.
     */
    static AlertDialog launch(MainActivity activity, int times) {
        ShadowAlertDialog.reset();
        for (int i = 0; i < times; i++) {
            AppRater.appLaunched(activity);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The expected line joins category, action, label and a null value with bars, for example the
     * label Declined ends it with Declined|null; idling first lets posted tracking work write its
     * line.
     */
    static boolean tracked(String label) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Tracker")) {
            if (item.msg.equals("event Rating Prompt|Action Selected|" + label + "|null")) return true;
        }
        return false;
    }

    @Test
    public void ratingPromptAsksAfterEnoughLaunches() {
        MainActivity activity = startMain();
        // From a fresh start three launches stay silent and the fourth prompts.
        assertNull(launch(activity, 3));
        AlertDialog prompt = launch(activity, 1);
        assertNotNull(prompt);
        prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(tracked("Remind Later"));
        // After Remind Later four launches stay silent and the fifth prompts, one launch more than
        // the first prompt needed.
        assertNull(launch(activity, 4));
        prompt = launch(activity, 1);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(tracked("Rating Started"));
        assertEquals("market://details?id=com.galmevia.neighborhoods", shadowOf(activity).getNextStartedActivity().getDataString());
        // Once rating was started, ten further launches never prompt again.
        assertNull(launch(activity, 10));
    }

    @Test
    public void decliningStopsThePrompt() {
        MainActivity activity = startMain();
        launch(activity, 4).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(tracked("Declined"));
        // Declining also stops the prompt for good, at least for the next ten launches.
        assertNull(launch(activity, 10));
    }

    @Test
    public void settingsChooseTheDomainForTheNextRequests() throws Exception {
        final MainActivity activity = startMain();
        waitFor("the settings item", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return menu(activity).findItem(R.id.action_settings).isVisible();
            }
        });
        activity.onOptionsItemSelected(menu(activity).findItem(R.id.action_settings));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.container);
        ListPreference domains = (ListPreference) fragment.findPreference(SettingsFragment.KEY_PREF_DOMAIN);
        // The list offers exactly two domains; setting a value must update the summary and
        // Constants.domain at once, with no restart.
        assertEquals(2, domains.getEntries().length);
        domains.setValue("Local Staging");
        assertEquals("Local Staging", domains.getSummary());
        assertEquals("127.0.0.8", Constants.domain);
        activity.getGalmeVia(new com.google.android.gms.maps.model.LatLng(LAT, LNG));
        waitFor("a request to the chosen domain", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Iterating a copy means a log line added during the scan cannot end the loop with
                // ConcurrentModificationException.
                for (String line : new java.util.ArrayList<String>(LocalServer.start().log)) {
                    if (line.startsWith("GET 127.0.0.8/api/data")) return true;
                }
                return false;
            }
        });
        // Constants.initialize must read the chosen domain back instead of resetting it.
        Constants.initialize(RuntimeEnvironment.getApplication());
        assertEquals("127.0.0.8", Constants.domain);
    }
}
