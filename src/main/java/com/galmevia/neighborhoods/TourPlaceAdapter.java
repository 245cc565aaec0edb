/*
 * Binds an array of Place objects to list rows, showing at most ten of them. Each row shows a
 * category icon, the name, the address and the distance from the shared model's score location.
 * Rows are recycled: the child views of a new row are looked up once and kept in a TourPlaceHolder
 * stored as the row's tag, so later binds skip findViewById. Category icons are fetched through a
 * ListImageLoader shared by all rows.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Place;

public class TourPlaceAdapter extends ArrayAdapter<Place> {

	int layoutResourceId;
	Context context;
	Place[] places;
	private ListImageLoader listImageLoader;

	public TourPlaceAdapter(Context context, int layoutResourceId,
			Place[] data) 
	{
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.places = data;
		listImageLoader = new ListImageLoader();
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) 
	{
		TourPlaceHolder holder = null;
		if (row == null) 
		{
			// The context is cast to Activity, so the caller must pass an Activity.
			// TourPlaceFragment passes getActivity().
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			
			holder = new TourPlaceHolder();
			holder.categoryIcon = (ImageView) row.findViewById(R.id.tour_row_place_category_icon);
			holder.title = (TextView) row.findViewById(R.id.tour_row_place_name);
			holder.address = (TextView) row.findViewById(R.id.tour_row_place_address);
			holder.distance = (TextView) row.findViewById(R.id.tour_row_place_distance);
			
			row.setTag(holder);
		} 
		else
		{
			holder = (TourPlaceHolder) row.getTag();
		}
		
		Place place = places[position];
		
		// Clears the icon first. Without this, a recycled row would keep showing the previous
		// place's icon while the new one loads, or when the new place has no icon.
		holder.categoryIcon.setImageBitmap(null);
		if(place.icon != null)
		{
			String iconUrl = Constants.makeCategoryIconUrl(place.icon);
			listImageLoader.displayImage(iconUrl, holder.categoryIcon);	
		}
		
		holder.title.setText(place.name);
		holder.address.setText(place.address);
		// The distance is measured from the location held by the shared AppModel, not from the
		// place list itself.
		holder.distance.setText(place.getDistanceFrom(AppModel.getSharedModel().getScoreLatLng(), false));
		
		return row;
	}
	
	@Override 
	public int getCount()
	{
		int numPlaces = super.getCount();
		// Caps the list at ten rows. For example, 25 places give a count of 10, so positions 10 to
		// 24 are never bound or clicked.
		return (numPlaces > 10) ? 10 : numPlaces;
	}

	/**
	 * Holds the row's child views so a recycled row can be rebound without looking them up again.
	 */
	static class TourPlaceHolder 
	{
		ImageView categoryIcon;
		TextView title;
		TextView address;
		TextView distance;
	}
}
