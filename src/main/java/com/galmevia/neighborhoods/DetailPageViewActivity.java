/*
 * Gives detail screens three helpers that work on views the caller looks up or passes in. One
 * fetches a static map image at screen width and a fixed dimension height, and opens a full-screen
 * map when the image is tapped. Another resizes the photo container to a third of the screen
 * height. The last fills a photo pager from URLs, or shows an empty-state view instead.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.Constants;

public class DetailPageViewActivity extends SecondaryActivity {

    private String[] photoUrls;
    private AsyncImageRequest staticMapRequest;
    private ImageView mapImage;

    /**
     * Must run after the layout holding id is set, or findViewById finds nothing; lat and lng are
     * final so the click listener can pass them on as the "lat" and "lng" extras.
     */
    public void setStaticGoogleMap(final double lat, final double lng, int id) {
        mapImage = (ImageView) findViewById(id);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int width = size.x;
        int height = getResources().getDimensionPixelSize(R.dimen.detail_page_map_height);

        String staticMapUrl = Constants.makeStaticMapUrl(lat, lng, width, height);

        // CENTER_CROP fills the view even when the returned image's aspect ratio differs from
        // width by height.
        mapImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        staticMapRequest = new AsyncImageRequest(staticMapUrl, mapImage);
        staticMapRequest.makeRequest();

        mapImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                Intent intent = new Intent(DetailPageViewActivity.this, FullScreenMapActivity.class);
                intent.putExtra("lat", lat);
                intent.putExtra("lng", lng);
                startActivity(intent);
            }
        });
    }

    public void setUpPhotoViewPager(int photoContainerId) {
        //set bounds of photo viewer
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        // Example: a 1920-pixel-tall display gives a 640-pixel container; integer division drops
        // any remainder.
        int height = displayMetrics.heightPixels / 3;
        LinearLayout linearLayout = (LinearLayout) findViewById(photoContainerId);
        ViewGroup.LayoutParams lp = linearLayout.getLayoutParams();
        lp.height = height;
        linearLayout.setLayoutParams(lp);
    }

    public void populatePhotoViewFlipper(
            String[] photoUrls,
            ProgressBar photosProgress,
            CustomViewPager pager,
            TextView noPhotosView
    ) {
        this.photoUrls = photoUrls;
        photosProgress.setVisibility(View.GONE);

        // Null and empty arrays are handled alike, and the progress bar above is hidden in every
        // case.
        if (photoUrls == null || photoUrls.length <= 0) {
            noPhotosView.setVisibility(View.VISIBLE);
        } else {
            PhotosPagerAdapter pagerAdapter = new PhotosPagerAdapter(getSupportFragmentManager(), photoUrls);
            // If setAdapter throws IllegalStateException, it is reported to Crashlytics and the
            // empty-state view is shown, so the page keeps working without photos.
            try {
                pager.setAdapter(pagerAdapter);
                pager.setVisibility(View.VISIBLE);
            } catch (IllegalStateException ex) {
                //log the illegal state exception in crashlytics
                Crashlytics.logException(ex);
                //show the no photos view instead.
                noPhotosView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Returns the photoUrls this activity is currently using
     */
    public String[] getPhotoUrls() {
        return photoUrls;
    }
}
