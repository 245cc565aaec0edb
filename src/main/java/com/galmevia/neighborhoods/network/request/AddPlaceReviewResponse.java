/*
 * Holds the server's reply to adding a place review: ids and the place.
 */
package com.galmevia.neighborhoods.network.request;

public class AddPlaceReviewResponse {
	public int place_id;
	public int review_id;
	public Place place;
}
