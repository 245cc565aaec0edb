/*
 * Pages through the photo URLs given in the intent, one fragment each, and opens on the requested
 * index, or on the first photo when none is given.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.support.v4.view.ViewPager;

public class PhotoViewerActivity extends SecondaryActivity {

	public static final String EXTRA_URLS="urls";
	public static final String EXTRA_PHOTO_INDEX="photo_index";
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_viewer);
	
		String[] urls = getIntent().getStringArrayExtra(EXTRA_URLS);
	
		// The adapter uses the support fragment manager to create and drop photo fragments as
		// pages scroll.
		PhotosPagerAdapter adapter = new PhotosPagerAdapter(getSupportFragmentManager(), urls);
	    ViewPager viewPager = (ViewPager) findViewById(R.id.photo_viewer);
	    viewPager.setAdapter(adapter);
	    int selectedPhoto = getIntent().getIntExtra(EXTRA_PHOTO_INDEX, 0);
	    viewPager.setCurrentItem(selectedPhoto);
    }
}
