/*
 * Shows the places passed in the fragment arguments under STATE_PLACES as a list and hands a
 * tapped place to the hosting activity to show its details. The arguments must hold that array,
 * and the host must be a TourPlaceActivity, or the click cast fails.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galmevia.neighborhoods.network.request.Place;

public class TourPlaceFragment extends GalmeViaFragment implements AdapterView.OnItemClickListener
{
	public static final String STATE_PLACES = "places";
	
	private TourPlaceAdapter adapter;
	private Place[] places;
		
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        View view = inflater.inflate(R.layout.fragment_tour, container, false);
        
        // Turn our places into Place objects
        Parcelable[] pArray = getArguments().getParcelableArray(STATE_PLACES);
        // A Parcelable[] cannot be cast to Place[] as a whole, so each element is cast and copied
        // one by one.
        places = new Place[pArray.length];
        for(int i = 0; i < pArray.length; i ++)
        {
        	places[i] = (Place) pArray[i];
        }
        
        adapter = new TourPlaceAdapter(getActivity(), R.layout.fragment_tour_place_list_row, places);
        
        ListView listView = (ListView) view.findViewById(R.id.tour_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        
        return view;
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// The list position indexes straight into places. This holds because the adapter only
		// shows the first ten entries, in the same order.
		Place place = places[position];
		((TourPlaceActivity)getActivity()).showPlaceDetails(place);		
	}
}
