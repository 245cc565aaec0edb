/*
 * Keeps a launch count and a stop flag in a private preferences file. appLaunched is the entry
 * point, called once per start; it alone raises the count and opens the dialog. The dialog's three
 * buttons go through choose, which logs the pick and, for Rate and No, sets the flag. Later clears
 * the count instead, so five more launches pass before the next prompt.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, once enough have passed, asks once to rate the app: rate and no stop the
 * asking, later starts the count again.
 */
public class AppRater {
    private static final String PREFERENCES_NAME = "AppRaterPrefs";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String DONT_SHOW_AGAIN = "dont_show_again";
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    /**
     * Counts and asks only while the flag is unset. Example: launches one to four just store
     * counts 1 to 4; launch five stores 5 and asks. Every later launch asks too, until a button
     * changes the state, because leaving the dialog without a button keeps the count at five or
     * more.
     */
    public static void appLaunched(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(DONT_SHOW_AGAIN, false)) {
            return;
        }
        int launchCount = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(LAUNCH_COUNT, launchCount).commit();
        // The dialog needs an Activity window, so a plain Context only counts the launch.
        if (launchCount >= LAUNCHES_UNTIL_PROMPT && context instanceof Activity) {
            showRateDialog((Activity) context, prefs);
        }
    }

    public static void rateApp(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
    }

    private static void showRateDialog(final Activity activity, final SharedPreferences prefs) {
        Analytics.sendEvent(Analytics.CATEGORY_RATING_PROMPT, Analytics.ACTION_SHOWN, null);
        new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.app_name))
                .setMessage("If you enjoy using this app, would you take a moment to rate it?")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        choose(prefs, Analytics.LABEL_RATING_STARTED, true);
                        rateApp(activity);
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the count before choose, which, called with false, leaves the
                        // flag unset.
                        prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
                        choose(prefs, Analytics.LABEL_REMIND_LATER, false);
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        choose(prefs, Analytics.LABEL_DECLINED, true);
                    }
                })
                .show();
    }

    /**
     * Logs the pick first, then sets the flag only when asked to stop.
     */
    private static void choose(SharedPreferences prefs, String label, boolean stopAsking) {
        Analytics.sendEvent(Analytics.CATEGORY_RATING_PROMPT, Analytics.ACTION_SELECTED, label);
        if (stopAsking) {
            prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
        }
    }
}
