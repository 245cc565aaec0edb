/*
 * Turns raw result rows into Listing objects; listings stays unset until createListings runs.
 */
package com.galmevia.neighborhoods.network.request;

import java.util.ArrayList;
import java.util.List;

public class Rentals {

	public List<Listing> listings;

	private List<Object[]> results;

	public int count;

	public void createListings() {
		listings = new ArrayList<Listing>();
		for (Object[] o : results) {
			listings.add(new Listing(o));
		}
	}
}
