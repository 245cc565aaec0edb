package com.galmevia.neighborhoods.network.request;

import java.util.List;

/**
 * The reply to a sent lead: its status ("failure" with a reason, or success) and the nearby
 * listings, in Listing's positional form, that the person may contact next.
 */
public class LeadGen {
    public String status;
    public String reason;
    private List<Object[]> nearby;
    public transient Listing[] nearbyListings;

    public void createListings() {
        if (nearby != null) {
            nearbyListings = new Listing[nearby.size()];
            for (int i = 0; i < nearbyListings.length; i++) {
                nearbyListings[i] = new Listing(nearby.get(i));
            }
        }
    }

    public boolean hasNearbyListings() {
        return nearbyListings != null && nearbyListings.length > 0;
    }
}
