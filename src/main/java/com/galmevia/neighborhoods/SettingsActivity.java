/*
 * Hosts a SettingsFragment in the main layout's container, which must exist before the fragment is
 * added.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;

public class SettingsActivity extends SecondaryActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SettingsFragment settings = new SettingsFragment();
        setContentView(R.layout.activity_main);
        getFragmentManager().beginTransaction().add(R.id.container, settings).commit();
    }
}
