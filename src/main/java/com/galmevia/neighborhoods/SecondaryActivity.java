package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.view.MenuItem;

/**
 * Base of the screens opened from the map: the action bar shows the Up button, and it goes back.
 */
public class SecondaryActivity extends GalmeViaActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
