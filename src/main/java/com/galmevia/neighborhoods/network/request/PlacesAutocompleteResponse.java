/*
 * Holds a places autocomplete reply as an array of predictions plus a status string, and hands its
 * contents out as empty strings or lists instead of nulls. The index-based getters share
 * positionInBounds, and getPlaceNames walks every index through getName and drops empty results.
 * Each Prediction takes its name from its first non-empty term and builds its address from the
 * non-empty terms after index 0.
 */
package com.galmevia.neighborhoods.network.request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlacesAutocompleteResponse {

	public Prediction[] predictions;
	public String status;

	public List<String> getPlaceNames() {
		ArrayList<String> placeNames = new ArrayList<String>();
		if (predictions != null) {
			for (int ii = 0; ii < predictions.length; ii++) {
				String name = getName(ii);
				// A prediction with no non-empty term gives "" here and is skipped, so the result
				// can be shorter than predictions.
				if (name.length() > 0) {
					placeNames.add(name);
				}
			}
		}
		return placeNames;
	}
	
	private boolean positionInBounds(int position) {
		return (predictions != null && position >= 0 && position < predictions.length);
	}

	public String getName(int position) {
		if (!positionInBounds(position)) {
			return "";
		} else {
			Prediction prediction = predictions[position];
			return prediction.getName();
		}
	}

	public String getReference(int position) {
		if (!positionInBounds(position)) {
			return "";
		} else {
			Prediction prediction = predictions[position];
			return prediction.getReference();
		}
	}
	
	public List<Prediction> getPredictions() {
		if (predictions == null) {
			return new ArrayList<Prediction>();
		}
		// Arrays.asList gives a fixed-size list backed by the array, so copying it into an
		// ArrayList lets callers add or remove items without touching predictions.
		return new ArrayList<Prediction>(Arrays.asList(predictions));
	}

	// classes
	
	public class Prediction {
		
		public String reference;
		public Term[] terms;
	
		public class Term {
			public String value;
		}

		public String getName() {
			if (terms != null) {
				for (Term term : terms) {
					if (term.value != null && term.value.length() > 0) {
						return term.value;
					}
				}
			}
			return "";
		}
		
		public String getReference() {
			return reference != null ? reference : "";
		}
		
		public String getAddress() {
		    ArrayList<String> termList = new ArrayList<String>();
		    if (terms != null) {
		        for (int i = 1; i < terms.length; i++) { // start at index 1 to skip name
		            Term term = terms[i];
		            if (term.value != null && term.value.length() > 0) {
		                termList.add(term.value);
		            }
		        }
		        // For example, terms Cafe, Main St, "" and Springfield give "Main St,
		        // Springfield"; if no non-empty term follows index 0, the method returns "".
		        if (termList.size() > 0) {
		            String address = termList.get(0);
		            for (int i = 1; i < termList.size(); i++) {
		                address += ", " + termList.get(i);
		            }
		            return address;
		        }
		    }
		    return "";
		}
	}
}
