package com.galmevia.neighborhoods;

import android.view.MenuItem;

/**
 * Base of the screens opened from the map: the action bar's home/up button goes back.
 */
public class SecondaryActivity extends GalmeViaActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
