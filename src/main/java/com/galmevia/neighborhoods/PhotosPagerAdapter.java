/*
 * Supplies one photo fragment per URL, passing its index and URL as arguments;
 * FragmentStatePagerAdapter creates pages on demand and keeps only the saved state of pages that
 * scroll away.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class PhotosPagerAdapter extends FragmentStatePagerAdapter {
	private String[] urlList;
	
	public PhotosPagerAdapter(FragmentManager fm, String[] urls) {
	    super(fm);
	    urlList = urls;
    }

	@Override
	public Fragment getItem(int position) {
		PlacePhotoFragment fragment = new PlacePhotoFragment();
		Bundle args = new Bundle();
		args.putInt("photo_index", position);
		args.putString("photo_url", urlList[position]);
		fragment.setArguments(args);
		return fragment;
	}

	public String[] getUrlList() {
		return urlList;
	}

	@Override
	public int getCount() {
		// The page count is the array length, so positions run from 0 to length minus one.
		return urlList.length;
	}
}
