/*
 * Shows the model's rental listings in a list, or a not-found text when there are none. An adapter
 * is built in onAttach if rentals are already loaded. It is rebuilt on each local
 * "notification_got_rentals" broadcast; the receiver is registered in onCreate and removed in
 * onDestroy. onCreateView attaches whichever adapter exists at that moment. A click hands the
 * listing at that position to MainActivity.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Listing;

import java.util.List;

public class RentalListingFragment extends GalmeViaFragment implements AdapterView.OnItemClickListener {
	
	private ListView listView;
	private TextView notFound;
	private RentalListingAdapter adapter;
	/**
	 * The list the current adapter shows, so onItemClick positions index the same rows.
	 */
	private List<Listing> listings;

	@Override
	public void onAttach (Activity activity) { 
		super.onAttach(activity);
		
		final AppModel model = AppModel.getSharedModel();
		// Rentals are null before they load; the adapter then stays null until the broadcast
		// builds it.
		if(model.getRentals() != null) {
			this.listings = model.getRentals().listings;
			this.adapter = new RentalListingAdapter(activity, R.layout.fragment_rental_list_row, 
					listings, RentalListingAdapter.AccessoryType.None);
		}
		
	}
	
	private BroadcastReceiver gotRentalsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {		 
			// A detached fragment has no activity to build the adapter with, so the broadcast is
			// dropped.
			if (getActivity() == null) return;
			final AppModel model = AppModel.getSharedModel();
            listings = model.getRentals().listings;
			
			if(listings.isEmpty()) {
				// The views may not exist yet if the broadcast arrives before onCreateView; the
				// helpers and the list then wait for onCreateView, which shows the adapter.
				RentalListingFragment.this.setNoRentalsFoundText(RentalListingFragment.this.getView());
			}
			else {
				RentalListingFragment.this.setListViewVisible(RentalListingFragment.this.getView());
				adapter = new RentalListingAdapter(getActivity(), R.layout.fragment_rental_list_row, listings,
						RentalListingAdapter.AccessoryType.None );
				// listView is null before onCreateView; the new adapter is attached there instead.
				if (listView != null) listView.setAdapter(adapter);
			}
		}		
	};
	
	@Override
	public void onDestroy() {
	  // Pairs with the registration in onCreate so the manager no longer holds this receiver.
	  LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.gotRentalsReceiver);
	  
	
	  super.onDestroy();
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        // Registration happens before any views exist, which is why the receiver and the helpers
        // check for null views.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
        		this.gotRentalsReceiver,
                new IntentFilter("notification_got_rentals"));
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_tour, container,
				false);

		this.notFound = (TextView) rootView.findViewById(R.id.not_found);
		
		this.listView = (ListView) rootView.findViewById(R.id.tour_list);
		// A null adapter leaves the list empty until the broadcast sets one.
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);

		// If the adapter exists and contains no elements then show the not found.
		if(this.adapter != null && this.adapter.getCount() == 0) {
			setNoRentalsFoundText(rootView);
		}

		
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Without loaded listings, clicks are ignored; the hosting activity must be a
		// MainActivity.
		if (this.listings != null) {
			Activity activity = this.getActivity();
			((MainActivity) activity).showListingDetails(this.listings.get(position));
		}
	}
		
	/**
	 * Works on the listView and notFound fields rather than rootView, and does nothing before
	 * onCreateView has set them.
	 */
	private void setNoRentalsFoundText(View rootView) {
		if (this.listView == null) return;
		this.listView.setVisibility(View.GONE);
		this.notFound.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The opposite of setNoRentalsFoundText: shows the list and hides the not-found text.
	 */
	private void setListViewVisible(View rootView) {
		if (this.listView == null) return;
		this.listView.setVisibility(View.VISIBLE);
		this.notFound.setVisibility(View.GONE);
	}

}
