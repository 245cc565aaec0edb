/*
 * Shows one rental listing as a horizontal row: a network-loaded thumbnail plus price, address,
 * beds and score text, all taken from the inflated layout by child position. populateWithListing
 * must be called first to store the listing and fill the views. Until then, clicks are ignored;
 * afterwards each click sends a local "notification_show_listing" broadcast carrying the listing.
 * setVisibility is overridden to fade over 200 ms between visible (alpha 1) and hidden (alpha 0),
 * setting the real visibility when the fade starts and again when it ends.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Listing;

/**
 * Compact view of a single rental listing; clicking it asks for the listing to be shown.
 */
public class RentalInfoWindow extends LinearLayout implements View.OnClickListener {

	/**
	 * Child 0 of the inflated layout; cleared and reloaded on every populateWithListing call.
	 */
	private NetworkImageView thumbnail;
	/**
	 * Side length in pixels requested for the square image; for example, a dimension of 80 and
	 * padding of 4.5 give 80 - (int) 9.0 = 71.
	 */
	private int thumbnailSize;
	private TextView 		 price;
	private TextView 		 address;
	private TextView 		 beds;
	private TextView 		 score;
	
	// The listing the info window is showing
	private Listing listing;

	public RentalInfoWindow(Context context) {
		this(context, null);
	}
	

	public RentalInfoWindow(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.TOP);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaching to this view makes the layout's views direct children, which the index-based
		// getChildAt lookups below depend on; reordering the layout file breaks these casts.
		inflater.inflate(R.layout.view_rental_info_window, this, true);
		
		this.thumbnail = (NetworkImageView) this.getChildAt(0);
		
		// The thumbnail size is the row image dimension minus the padding on both sides.
		this.thumbnailSize = ((int) AppModel.getContext().getResources().getDimension(R.dimen.rental_list_row_image_dim)) - 
						 (int) (2.0F * AppModel.getContext().getResources().getDimension(R.dimen.rental_list_row_image_padding));
		
				
		// The second child holds the four text views in the order price, address, beds, score.
		LinearLayout fields = (LinearLayout) this.getChildAt(1);
		this.price	 	    = (TextView) fields.getChildAt(0);
		this.address        = (TextView) fields.getChildAt(1);
		this.beds			= (TextView) fields.getChildAt(2);
		this.score 			= (TextView) fields.getChildAt(3);
	
		
		// so the onClick method selects this listing
		this.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View arg) {
		if(this.listing != null) {
			// Broadcast a request to show this listing
			Intent listingSelectedIntent = new Intent("notification_show_listing");
			// The listing travels in the intent under the "listing" key, so receivers read it from
			// there.
			listingSelectedIntent.putExtra("listing", this.listing);
			LocalBroadcastManager.getInstance(AppModel.getContext()).sendBroadcast(listingSelectedIntent);
		}
	}
	
	public void populateWithListing(Listing l) {
		this.listing = l;
		
		// Clear the image to put the placeholder in
		this.thumbnail.clear();
		
		// A null URL means no image is available, so the bundled default drawable is shown instead
		// of starting a load.
		String imageUrl = l.getSquareImageUrl(this.thumbnailSize);
		
		if(imageUrl == null) {
			this.thumbnail.setImageBitmap (BitmapFactory.decodeResource(this.getResources(), R.drawable.rental_default));
		}
		else {
			// Load image
			this.thumbnail.loadFromUrl(l.getSquareImageUrl(thumbnailSize));
		}
		
		price.setText(l.getPriceString());
		address.setText(l.getAddress());
		beds.setText(l.getBedString());
		// Shown as the walk-score label, ": ", then the getGalmeVia value.
		score.setText(getResources().getString(R.string.rental_filter_walk_score_label) + ": " + l.getGalmeVia());
		
	}
	
	private float visibleToAlpha(int v) { 
		// Only VISIBLE maps to 1; INVISIBLE and GONE both map to 0.
		return (v == View.VISIBLE) ? 1 : 0;
	}
	
	@Override
	public void setVisibility(int newVisibility) {
	
		// Read before any change, so the fade starts from the view's current state; asking for the
		// state it already has animates 1 to 1 or 0 to 0.
		final float from = visibleToAlpha(this.getVisibility());
		final float to   = visibleToAlpha(newVisibility);
		
		Animation a = new AlphaAnimation(from,to);
		a.setDuration(200);
		a.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation arg) {
				// super.setVisibility is used because calling this override would start another
				// animation. A fade to 0 always ends INVISIBLE, so a GONE request still keeps the
				// view's layout space.
				if(to == 0) {
					RentalInfoWindow.super.setVisibility(View.INVISIBLE);
				}	
				else {
					RentalInfoWindow.super.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg) {
				
			}

			@Override
			public void onAnimationStart(Animation arg) {			
				// At the start, the real visibility is set to match the starting alpha, again
				// through super to avoid re-entering this override.
				if(from == 0) {
					RentalInfoWindow.super.setVisibility(View.INVISIBLE);
				}	
				else {
					RentalInfoWindow.super.setVisibility(View.VISIBLE);
				}
			}
		});
		
		this.startAnimation(a);
	
	}
		
		
}
