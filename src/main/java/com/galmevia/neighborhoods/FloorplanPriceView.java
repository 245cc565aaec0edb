/*
 * Tappable summary row on a listing's details: it inflates its layout into itself, shows two texts
 * the caller sets, and on a tap opens FloorplanListActivity with the listing details given at
 * construction.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmevia.neighborhoods.network.request.ListingDetails;

public class FloorplanPriceView extends RelativeLayout {
	
	public static final String EXTRA_LISTING_DETAILS = "ListingDetails";
	
	private View view;
	private ListingDetails details;

	public FloorplanPriceView(Context context, AttributeSet attrs, ListingDetails details) {
		super(context, attrs);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true the inflated layout becomes this view's child, so findViewById in
		// the setters finds its text views.
		view = inflater.inflate(R.layout.view_floorplan_price, this, true);
		this.details = details;
		setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Analytics.sendEvent("Rental Details", "Floor Plan Tapped",null);
				Intent intent = new Intent(getContext(), FloorplanListActivity.class);
				// The key must match the one FloorplanListActivity reads; the details travel as a
				// Parcelable extra.
				intent.putExtra(EXTRA_LISTING_DETAILS, FloorplanPriceView.this.details);
				getContext().startActivity(intent);	
			}
		});
	}
	
	public void setLeftText(String text) {
		TextView textView = (TextView) findViewById(R.id.floorplan_left_text);
		textView.setText(text);
	}

	public void setRightText(String text) {
		TextView textView = (TextView) findViewById(R.id.floorplan_right_text);
		textView.setText(text);
	}
}
