/*
 * Hosts the photo-adding screen: reads the photo's Uri and file path from the launching Intent,
 * passes them to an AddPhotoFragment, and owns the Done menu item. Pressing Done disables the
 * button, shows the progress bar and hands control to the fragment. The fragment re-enables the
 * button on failure, or calls gotFinalResponse, which returns the saved place to the caller and
 * closes the screen.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;

import com.galmevia.neighborhoods.network.request.AddPlaceReviewResponse;

public class AddPhotoActivity extends SecondaryActivity {
    public static final String EXTRA_PHOTO_URI = "photo_uri";
    public static final String EXTRA_PLACE = "place";
    public static final String EXTRA_PHOTO_FILE_PATH = "photo_file_path";

    /**
     * Tag used to find the fragment the FragmentManager restored after recreation, so a second
     * copy is not added.
     */
    private static final String CONTAINER_FRAGMENT = "AddPhotoActivity.fragment";
    private AddPhotoFragment addPhotoFragment;
    private ProgressBar progressBar;
    private MenuItem doneButton;
    private Uri photoUri;
    private String filePath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = (ProgressBar) findViewById(R.id.activity_main_progress);
        photoUri = getIntent().getParcelableExtra(EXTRA_PHOTO_URI);
        filePath = (String) getIntent().getSerializableExtra(EXTRA_PHOTO_FILE_PATH);

        FragmentManager fm = getSupportFragmentManager();
        addPhotoFragment = (AddPhotoFragment) fm.findFragmentByTag(CONTAINER_FRAGMENT);
        // On recreation the restored fragment keeps its original arguments, so the Intent extras
        // read above are only passed on here.
        if (addPhotoFragment == null) {
            // we didn't save the AddPhotoFragment during the last state save, make a new one
            addPhotoFragment = new AddPhotoFragment();
            Bundle args = new Bundle();
            args.putParcelable(AddPhotoFragment.STATE_PHOTO_URI, photoUri);
            args.putSerializable(AddPhotoFragment.STATE_PHOTO_FILE_PATH, filePath);
            addPhotoFragment.setArguments(args);
            fm.beginTransaction().replace(R.id.container, addPhotoFragment, CONTAINER_FRAGMENT).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_photo, menu);
        doneButton =  menu.findItem(R.id.add_photo_menu_done);
        // doneButton stays null until the menu exists, so setDoneButtonEnabled does nothing before
        // this point.
        setDoneButtonEnabled(true);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean ret = true;
        switch (id) {
            case R.id.add_photo_menu_done:
                Analytics.sendEvent("ui_action", "button_press", "add_photo_done");
                handleDonePressed(item);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private void handleDonePressed(MenuItem item) {
        // Disabled first so repeated taps cannot start a second request while the fragment works.
        setDoneButtonEnabled(false);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        addPhotoFragment.handleDoneClicked();
    }

    public void setDoneButtonEnabled(boolean status) {
        if (doneButton != null) {
            doneButton.setEnabled(status);
            // The icon is fully opaque (255) when enabled and dimmed (64) when disabled. The
            // progress bar is shown exactly while the button is disabled, marking a request in
            // flight.
            doneButton.getIcon().setAlpha(status ? 255 : 64);
            int vis = status ? View.INVISIBLE : View.VISIBLE;
            progressBar.setVisibility(vis);
        }
    }
    public void gotFinalResponse(AddPlaceReviewResponse response) {
        Intent data = new Intent();
        // The caller receives the place returned by the server's second response under
        // EXTRA_PLACE.
        data.putExtra(EXTRA_PLACE, response.place);
        setResult(RESULT_OK, data);
        finish();
    }
}
