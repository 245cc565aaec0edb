/*
 * Lists the model's place categories. An adapter is built in onAttach if places are already
 * loaded. It is replaced on each local "notification_got_places" broadcast; the receiver is
 * registered in onCreate and removed in onDestroy. onCreateView attaches the current adapter. A
 * click passes the row position to MainActivity.showTourForCategory, so row positions must match
 * the category array indices.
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

import com.galmevia.neighborhoods.model.AppModel;

public class TourCategoryFragment extends GalmeViaFragment implements AdapterView.OnItemClickListener {

	private TourCategoryAdapter adapter;
	private ListView listView;

	@Override
	public void onAttach (Activity activity) { 
		super.onAttach(activity);
		
		final AppModel model = AppModel.getSharedModel();
		// Places are null before they load; the list then has no adapter until the broadcast
		// supplies one.
		if(model.getPlaces() != null) {
			this.adapter = new TourCategoryAdapter(activity, R.layout.fragment_tour_category_list_row,
					model.getPlaces().categories);
		}
	}
	
	private BroadcastReceiver gotPlacesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A detached fragment has no activity to build the adapter with, so the broadcast is
			// dropped.
			if (getActivity() == null) return;
			adapter = new TourCategoryAdapter(getActivity(),
					R.layout.fragment_tour_category_list_row,
					AppModel.getSharedModel().getPlaces().categories);
			// If the broadcast arrives before onCreateView, listView is still null here, and
			// onCreateView shows the new adapter.
			if (listView != null) listView.setAdapter(adapter);
		}		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(
        		this.gotPlacesReceiver,
                new IntentFilter("notification_got_places"));
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_tour, container,
				false);

		this.listView = (ListView) rootView.findViewById(R.id.tour_list);
		// May be null here, which shows an empty list until the broadcast replaces it.
		this.listView.setAdapter(this.adapter);
		this.listView.setOnItemClickListener(this);
		
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// The hosting activity must be a MainActivity, or this cast throws.
		Activity activity = this.getActivity();
		((MainActivity) activity).showTourForCategory(position);
	}
	
	@Override
	public void onDestroy() {
	  // Pairs with the registration in onCreate so the manager no longer holds this receiver.
	  LocalBroadcastManager.getInstance(this.getActivity()).
	    unregisterReceiver(this.gotPlacesReceiver);
	  
	
	  super.onDestroy();
	}

}
