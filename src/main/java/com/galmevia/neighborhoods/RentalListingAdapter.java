/*
 * Binds a list of listings to rows inflated from the given layout, reusing rows through a holder
 * stored in each row's tag and loading thumbnails with a ListImageLoader. The accessory type
 * decides what each row adds. With FaveIcon, the icon's click removes that listing from the list
 * and from the user's favorites, then sends a change notification. With CheckBox, the box is tied
 * to the listing's follow-on flag. The list passed in is kept and changed in place, so its owner
 * sees removals.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Favorites;
import com.galmevia.neighborhoods.network.request.Listing;

import java.util.List;

public class RentalListingAdapter extends ArrayAdapter<Listing> {

	/**
	 * Selects the per-row extra; None leaves the icon and check box as the layout defines them.
	 */
	public enum AccessoryType {
		None,
		FaveIcon, 
		CheckBox
	}
	
	private int layoutResourceId;
	private Context context;
	/**
	 * The same list object given to ArrayAdapter, so removing from it also changes the adapter's
	 * count.
	 */
	private List<Listing> rentalListings;
	private AccessoryType accessoryType;
	private ListImageLoader listImageLoader;
	private int thumbnailSize;

	
	public RentalListingAdapter(Context context, int layoutResourceId,
                                List<Listing> objects, AccessoryType accessoryType) {
		super(context, layoutResourceId, objects);
		this.layoutResourceId = layoutResourceId;
		
		// The thumbnail size is the row image dimension minus the padding on both sides.
		this.thumbnailSize = ((int) AppModel.getContext().getResources().getDimension(R.dimen.rental_list_row_image_dim)) - 
					 (int) (2.0F * AppModel.getContext().getResources().getDimension(R.dimen.rental_list_row_image_padding));
		this.rentalListings = objects;
		this.context = context;
		this.listImageLoader = new ListImageLoader();
		this.accessoryType = accessoryType;
	}

	
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        View row = convertView;
        RentalListingHolder holder = null;
        
        if(row == null) {
        	// The context must be an Activity, or this cast throws.
        	LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(this.layoutResourceId, parent, false);
           
            holder = new RentalListingHolder();
            holder.priceText = (TextView)row.findViewById(R.id.rental_list_price);
            holder.addressText = (TextView)row.findViewById(R.id.rental_list_address);
            holder.bedsText = (TextView)row.findViewById(R.id.rental_list_beds);
            holder.thumbnail = (ImageView)row.findViewById(R.id.rental_list_thumbnail);
            holder.faveIcon = (ImageView)row.findViewById(R.id.fave_icon);
            holder.checkBox = (CheckBox) row.findViewById(R.id.follow_on_check_box);
           
            // The holder is kept in the tag so recycled rows skip the findViewById lookups.
            row.setTag(holder);
        }
        else {
        	holder = (RentalListingHolder)row.getTag();
        	// A recycled row may still have a load pending for its earlier listing; cancelling it
        	// stops that image from landing on the new listing's row.
        	listImageLoader.cancelLoad(holder.thumbnail);
        }
        

        final Listing listing = this.rentalListings.get(position);
        if (this.accessoryType == AccessoryType.FaveIcon) {
        	holder.faveIcon.setVisibility(View.VISIBLE);
        	// Kept in a local because, inside the anonymous listener, this refers to the listener.
        	final ArrayAdapter<Listing> adapter = this;
	        holder.faveIcon.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View v) {
	        		Analytics.sendEvent("Favorites", "Favorite Removed", null);
	        		// position was captured when the row was bound. After removal,
	        		// notifyDataSetChanged rebinds the rows with fresh positions; for example,
	        		// removing index 2 of 5 moves the listings at 3 and 4 down to 2 and 3.
	        		rentalListings.remove(position);
	        		adapter.notifyDataSetChanged();
	        		Notifications.send("notification_favorites_changed");
	
					// When no favorites object exists, only the displayed list changes.
					final Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
					if(favorites != null) {
						favorites.removeFavorite(listing);
					}
	        	}
	        });
        }
        else if (this.accessoryType == AccessoryType.CheckBox) {
        	holder.checkBox.setVisibility(View.VISIBLE);
        	// The new listener is attached before the box takes this listing's state, so a recycled
        	// row neither shows nor changes the previous listing's choice.
        	holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					listing.setSendFollowOnChecked(isChecked);
				}
        	});
        	holder.checkBox.setChecked(listing.getSendFollowOnChecked());
        }
        
        holder.priceText.setText(listing.getPriceString());
        holder.addressText.setText(listing.getAddress());
        holder.bedsText.setText(listing.getBedString());
        
        // Clearing first keeps a recycled row from showing the previous listing's picture while
        // the new one loads.
        holder.thumbnail.setImageBitmap(null);
        final String imageUrl = listing.getSquareImageUrl(this.thumbnailSize);
        if(imageUrl == null) {
        	holder.thumbnail.setImageBitmap(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.rental_default));
        }
        else {
        	this.listImageLoader.displayImage(listing.getSquareImageUrl(this.thumbnailSize), holder.thumbnail);
        }
               
        return row;
    }
    
    
    /**
     * Caches a row's child views so getView finds them without searching on each rebind.
     */
    static class RentalListingHolder {
    	TextView priceText;
    	TextView addressText;
    	TextView bedsText;
    	ImageView thumbnail;
    	ImageView faveIcon;
    	CheckBox checkBox;
    }
}
