/*
 * Each getFilter call makes a new Filter. Its performFiltering runs a blocking autocomplete
 * request on the filter's worker thread, as Android's Filter does, off the UI thread. Its
 * publishResults then swaps the returned names into the adapter on the UI thread.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.PlacesAutocompleteRequest;
import com.galmevia.neighborhoods.network.request.PlacesAutocompleteResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Address suggestions for a text field: the typed text is sent to the places autocomplete,
 * biased to the last scored location.
 */
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

    public PlacesAutoCompleteAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                List<String> names = new ArrayList<String>();
                // A null constraint sends no request and publishes an empty list; a null reply
                // does the same.
                if (constraint != null) {
                    PlacesAutocompleteResponse response = new PlacesAutocompleteRequest(constraint.toString(),
                            AppModel.getSharedModel().getScoreLatLng()).makeRequest();
                    if (response != null) {
                        names = response.getPlaceNames();
                    }
                }
                FilterResults results = new FilterResults();
                results.values = names;
                results.count = names.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Clears before adding so old suggestions never mix with new ones. With no names
                // the adapter reports itself invalidated rather than changed, so attached views
                // treat the data as gone.
                clear();
                addAll((List<String>) results.values);
                if (results.count > 0) {
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }
}
