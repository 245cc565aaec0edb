/*
 * Lists a listing's floorplans grouped by bedroom count under header rows. onCreate builds one
 * flat list in which a placeholder Floorplan with isSectionPlaceholder set comes before each
 * group. The inner adapter draws placeholders as text headers and the rest as inflated rows.
 * Tapping a row opens FloorplanActivity when the floorplan has images, or LeadGenActivity to ask
 * about it otherwise; headers ignore taps.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevia.neighborhoods.network.request.Floorplan;
import com.galmevia.neighborhoods.network.request.ListingDetails;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FloorplanListActivity extends SecondaryActivity {

	private ListingDetails details;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle("Floor Plans");
		
		Intent intent = getIntent();
		details = (ListingDetails) intent.getParcelableExtra("ListingDetails");
		Floorplan[] listingFloorplans = details.getFloorplans();

		// creates a list of floorplans with placeholders for the section headers
		Map<Integer, List<Floorplan>> bedsFloorplans = new TreeMap<Integer, List<Floorplan>>();
		List<Floorplan> floorplans = new LinkedList<Floorplan>();
		for (Floorplan f : listingFloorplans) {
			List<Floorplan> fList = bedsFloorplans.get(f.bedrooms);
			if (fList == null) {
				fList = new LinkedList<Floorplan>();
			}
			fList.add(f);
			// Storing again matters only for a new group list; for an existing one it puts back
			// the same list.
			bedsFloorplans.put(f.bedrooms, fList);
		}
		for (int beds : bedsFloorplans.keySet()) {
			// Example: plans with 2, 0 and 2 bedrooms give [header 0, the studio, header 2, both
			// 2-bed plans in sorted order].
			Floorplan sectionPlaceholder = new Floorplan();
			sectionPlaceholder.bedrooms = beds;
			sectionPlaceholder.isSectionPlaceholder = true;
			floorplans.add(sectionPlaceholder);
			List<Floorplan> bedrooms = bedsFloorplans.get(beds);
			// Orders each group by Floorplan's own compareTo.
			Collections.sort(bedrooms);
			floorplans.addAll(bedrooms);
		}
		
		ListView listView = new ListView(this);
		listView.setAdapter(new FloorplanListAdapter(this, R.layout.fragment_floorplan_list_row, floorplans));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long row) {
				Floorplan floorplan = (Floorplan) parent.getItemAtPosition(position);
				// Header placeholders carry only a bedroom count, so taps on them do nothing.
				if (floorplan.isSectionPlaceholder) {
					return;
				}
				if (floorplan.images != null && floorplan.images.length > 0) {
					Intent intent = new Intent(FloorplanListActivity.this, FloorplanActivity.class);
					// The key matches FloorplanPriceView.EXTRA_LISTING_DETAILS, which
					// FloorplanActivity reads.
					intent.putExtra("ListingDetails", details);
					intent.putExtra(FloorplanActivity.EXTRA_FLOORPLAN, floorplan);
					startActivity(intent);
				}
				else {
					Intent intent = new Intent(FloorplanListActivity.this, LeadGenActivity.class);
					intent.putExtra("title", details.title);
					intent.putExtra("address", details.address);
					intent.putExtra("partner_name", details.partnerName);
					intent.putExtra("listing_id", details.listingId);
					intent.putExtra("floor_plan", true);
					startActivity(intent);
				}
			}
		});
		
		setContentView(listView);
	}

	/**
	 * Keeps its own reference to the list given to ArrayAdapter so getItemViewType and getView
	 * read the same items by position.
	 */
	public class FloorplanListAdapter extends ArrayAdapter<Floorplan> {
		
		private List<Floorplan> floorplans;
		private int layoutResourceId;
		
		public FloorplanListAdapter(Context context, int layoutResourceId, List<Floorplan> objects) {
			super(context, layoutResourceId, objects);
			this.floorplans = objects;
			this.layoutResourceId = layoutResourceId;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let ListView recycle header TextViews only into header positions and
			// inflated rows only into row positions, so the cast and findViewById calls in getView
			// get the kind of view they expect.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Floorplan f = floorplans.get(position);
			// 1 marks a header and 0 a row; values must stay between 0 and getViewTypeCount() - 1.
			return f.isSectionPlaceholder ? 1 : 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			Floorplan f = floorplans.get(position);
			if (f.isSectionPlaceholder) {
				TextView textView = (TextView) view;
				if (textView == null) {
					textView = new TextView(getContext());
					int padding = 10;
					final float scale = getResources().getDisplayMetrics().density;
					// Converts 10 dp to pixels, rounding to nearest: at density 2.0, 10 * 2 + 0.5
					// = 20.5, truncated to 20.
					int pixels = (int) (padding * scale + 0.5f);
					textView.setBackgroundColor(getResources().getColor(R.color.BackgroundLightBlue));
					textView.setPadding(pixels, pixels, pixels, pixels);
					textView.setTextSize(20);
				}
				textView.setText(f.bedrooms == 0 ? "Studio" : f.bedrooms + " Bed");
				return textView;
			}
			
			if (view == null) {
				LayoutInflater li = FloorplanListActivity.this.getLayoutInflater();
				view = li.inflate(layoutResourceId, parent, false);
			}
			TextView sqft = (TextView) view.findViewById(R.id.floorplan_sqft);
			TextView price = (TextView) view.findViewById(R.id.floorplan_price);
			ImageView camera = (ImageView) view.findViewById(R.id.floorplan_camera);
			// Zero square footage shows "--" and zero price shows "Ask"; prices get the default
			// locale's digit grouping, e.g. 1250 as "1,250" in US English.
			sqft.setText(f.sqft_max == 0 ? "--" : f.sqft_max + " sq ft");
			price.setText(f.price_min == 0 ? "Ask" : "$" + NumberFormat.getInstance().format(f.price_min));
			// INVISIBLE keeps the icon's space so rows stay aligned; the icon marks rows whose tap
			// opens the image screen.
			camera.setVisibility((f.images == null || f.images.length == 0) ? View.INVISIBLE : View.VISIBLE);
			return view;
		}
		
	}
}
