/*
 * Holds favorites twice: in data, the positional arrays that are saved and posted, and in
 * listings, the Listing objects built from them by createListings. Lookups read only listings, so
 * until createListings runs, getFavorite and isFavorite find nothing. addFavorite and
 * removeFavorite change both lists, then store() saves locally and sends to the server.
 */
package com.galmevia.neighborhoods.network.request;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.model.UserModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's favorite listings. Only data, the listings in their positional form, is posted and
 * saved; the Listing objects are rebuilt from it by createListings.
 */
public class Favorites {
    public List<Object[]> data;

    private List<Listing> listings;

    public static class Favorite {
        private final Listing listing;

        Favorite(Listing listing) {
            this.listing = listing;
        }

        public Listing getListing() {
            return listing;
        }
    }

    public void createListings() {
        listings = new ArrayList<Listing>();
        if (data != null) {
            for (Object[] o : data) {
                listings.add(new Listing(o));
            }
        }
    }

    public List<Listing> getListings() {
        return listings;
    }

    public boolean isFavorite(String id) {
        return getFavorite(id) != null;
    }

    /** Returns null when the listing is not a favorite. */
    public Favorite getFavorite(String id) {
        if (listings != null) {
            for (Listing listing : listings) {
                if (listing.getId().equals(id)) {
                    // Returns a new wrapper on each call, around the first listing with that id.
                    return new Favorite(listing);
                }
            }
        }
        return null;
    }

    public void addFavorite(Listing listing) {
        if (isFavorite(listing.getId())) {
            return;
        }
        if (data == null) {
            data = new ArrayList<Object[]>();
        }
        // Built before data gains the new row, so the new listing ends up in listings only once.
        if (listings == null) {
            createListings();
        }
        data.add(listing.getOriginalListing());
        listings.add(listing);
        store();
    }

    public void removeFavorite(Listing listing) {
        for (int i = 0; data != null && i < data.size(); i++) {
            if (listing.getId().equals(data.get(i)[Listing.RentalAttribute.ID.ordinal()])) {
                // The i-- makes the loop check again the row that shifted into position i, so
                // every row with this id is removed.
                data.remove(i--);
            }
        }
        Favorite favorite = getFavorite(listing.getId());
        if (favorite != null) {
            listings.remove(favorite.getListing());
        }
        store();
    }

    private void store() {
        UserModel userModel = AppModel.getSharedModel().getUserModel();
        userModel.saveFavoritesLocally(this);
        userModel.storeUserFaves(this);
    }
}
