package com.galmevia.neighborhoods;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's activities: a support FragmentActivity, so screens use the support fragment
 * manager beside the action bar.
 */
public class GalmeViaActivity extends FragmentActivity {
}
