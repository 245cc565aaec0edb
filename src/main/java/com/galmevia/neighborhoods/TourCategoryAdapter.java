/*
 * Binds an array of place categories to rows showing an icon loaded from a URL built from the
 * category's icon, the category name, and the name and distance of its first place. Rows are
 * reused through a holder kept in each row's tag, and icons load through a ListImageLoader.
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
import com.galmevia.neighborhoods.network.request.Places;

public class TourCategoryAdapter extends ArrayAdapter<Places.Category> {

	int layoutResourceId;
	Context context;
	/**
	 * The same array given to ArrayAdapter; getView indexes it by position.
	 */
	Places.Category[] categories;
	private ListImageLoader listImageLoader;

	public TourCategoryAdapter(Context context, int layoutResourceId,
			Places.Category[] data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.categories = data;
		this.listImageLoader = new ListImageLoader();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		TourCategoryHolder holder = null;

		if (row == null) {
			// The context must be an Activity, or this cast throws.
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new TourCategoryHolder();
			holder.icon = (ImageView) row.findViewById(R.id.tour_category_icon);
			holder.categoryName = (TextView) row.findViewById(R.id.tour_category_row_name);
			holder.firstPlaceName = (TextView) row.findViewById(R.id.tour_category_first_place_name);
			holder.firstPlaceDistance = (TextView) row.findViewById(R.id.tour_category_first_place_distance);

			row.setTag(holder);
		} else {
			holder = (TourCategoryHolder) row.getTag();
		}

		Places.Category category = categories[position];
		// Clearing first keeps a recycled row from showing the previous category's icon; a
		// category with no icon leaves it empty.
		holder.icon.setImageBitmap(null);
		
		if(category.icon != null) {
			this.listImageLoader.displayImage(Constants.makeCategoryIconUrl(category.icon), holder.icon);
		}
		
		holder.categoryName.setText(category.name);

		// With no places the first-place texts are cleared, so a recycled row does not keep the
		// previous category's values.
		if (category.places.length > 0) {
			holder.firstPlaceName.setText(category.places[0].name);
			// The distance is measured from the model's score location.
			holder.firstPlaceDistance.setText(category.places[0]
					.getDistanceFrom(AppModel.getSharedModel().getScoreLatLng(), false));
		} else {
			holder.firstPlaceName.setText("");
			holder.firstPlaceDistance.setText("");
		}

		return row;
	}

	/**
	 * Caches a row's child views so rebinding skips findViewById.
	 */
	static class TourCategoryHolder {
		ImageView icon;
		TextView categoryName;
		TextView firstPlaceName;
		TextView firstPlaceDistance;
	}
}
