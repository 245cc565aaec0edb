/*
 * Wraps one rental listing that arrives as a positional array: the constructor keys each element
 * by its RentalAttribute position, and the getters cast values back out of that map. Floorplans
 * are nested arrays in the same layout. They are parsed into sub-listings only to compute the
 * price and bed ranges behind the display strings. The listing also owns its map marker and keeps
 * AppModel's marker-to-listing and id-to-listing maps in step whenever that marker is added,
 * handed over or removed. It can travel in a Parcel.
 */
package com.galmevia.neighborhoods.network.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevia.neighborhoods.Analytics;
import com.galmevia.neighborhoods.R;
import com.galmevia.neighborhoods.model.AppModel;

import java.util.ArrayList;
import java.util.HashMap;

public class Listing implements Parcelable {
    /**
     * Constants are matched to array positions by ordinal, so index 0 is ID, 3 is BED, 4 is PRICE
     * and 15 is FLOORPLANS; reordering or inserting a constant shifts every attribute read from
     * the array.
     */
    public enum RentalAttribute {
        ID, LAT, LNG, BED, PRICE, DATE, AGE, SCORE,
        DOGS, CATS, URLSLUG, IMAGE, HOOD, TSCORE, RANDOM,
        FLOORPLANS, ADDRESS, NAME, LEADGEN, RENTSALE,
        BATH, TYPE, SECTION8
    }

    public enum RentalMarkerState {
        On, Off, FaveOn, FaveOff
    }

    private HashMap<RentalAttribute, Object> map;
    private Object[] originalListing;
    /**
     * Ranges over the floorplans, fixed by the constructor. Without any floorplan the minimums
     * stay Integer.MAX_VALUE and the maximums stay 0, which getBedString and getPriceString test
     * for.
     */
    private int minBeds, maxBeds;
    private int minPrice, maxPrice;
    private transient Marker marker;
    private RentalMarkerState markerState;
    private boolean sendFollowOnChecked;



    /**
     * An array shorter than RentalAttribute leaves the later attributes absent, so their getters
     * see null; a longer one throws ArrayIndexOutOfBoundsException, as the enum has 23 constants.
     * originalListing holds the caller's array itself.
     */
    public Listing(Object[] listingData) {
        sendFollowOnChecked = false;
        originalListing = listingData;
        markerState = RentalMarkerState.Off;
        map = new HashMap<RentalAttribute,Object>();
        for (int i = 0; i < listingData.length; ++i) {
            map.put(RentalAttribute.values()[i], listingData[i]);
        }

        ArrayList<ArrayList<Object>> floorplans = getFloorplans();
        minPrice = Integer.MAX_VALUE;
        maxPrice = 0;
        minBeds = Integer.MAX_VALUE;
        maxBeds = 0;
        if (floorplans != null) {
            for (ArrayList<Object> floorplan : floorplans) {
                // Each floorplan is parsed as a listing in the same layout, so it must hold BED
                // and PRICE as Doubles; one with fewer than 16 elements has no FLOORPLANS entry,
                // which ends the recursion.
                Listing subListing = new Listing(floorplan.toArray());

                int price = subListing.getPrice();
                // A zero price is left out of the range, while zero beds count as a studio. For
                // example, floorplans (0 beds, price 0), (1 bed, 1200) and (2 beds, 1500) give
                // prices 1200 to 1500 and beds 0 to 2.
                if (price != 0) {
                    if (price < minPrice) {
                        minPrice = price;
                    }
                    if (price > maxPrice) {
                        maxPrice = price;
                    }
                }

                int beds = subListing.getBeds();
                if (beds < minBeds) {
                    minBeds = beds;
                }
                if (beds > maxBeds) {
                    maxBeds = beds;
                }
            }
        }

    }

    public void setSendFollowOnChecked(boolean checked) {
        sendFollowOnChecked = checked;
    }

    public boolean getSendFollowOnChecked() {
        return sendFollowOnChecked;
    }

    public Object[] getOriginalListing() {
        return originalListing;
    }

    public boolean hasLeadGen() {
        // LEADGEN must be present as a Double, since the comparison unboxes it.
        return ((Double)map.get(RentalAttribute.LEADGEN)) > 0;
    }

    public ArrayList<ArrayList<Object>> getFloorplans() {
        // Unchecked cast; returns null when the array had no FLOORPLANS position or held null
        // there.
        return (ArrayList<ArrayList<Object>>) map.get(RentalAttribute.FLOORPLANS);
    }

    public String getPriceStringAndBedsString() {
        String p = getPriceString();
        String q = getBedString();
        return p+", "+q;
    }

    public String getPriceString() {
        // maxPrice == 0 is tested before getFloorplans().isEmpty(), so a listing without a
        // floorplan list never reaches isEmpty on null.
        String result = "$"+minPrice+" - $"+maxPrice;
        // With no priced floorplans maxPrice stays 0. For example, prices 1200 and 1500 give
        // "$1200 - $1500", and 1200 on its own gives "$1200".
        if (minPrice == 0 || maxPrice == 0 || getFloorplans().isEmpty()) {
            result = "Call for Price";
        } else if (minPrice == maxPrice) {
            result = "$"+minPrice;
        }
        return result;
    }

    /**
     * With no floorplans the listing's own beds are shown, as its price falls back to "Call for
     * Price".
     */
    public String getBedString() {
        String result;
        if (minBeds > maxBeds) {
            // No floorplan set the range: the list is absent or empty.
            result = getBedName(getBeds());
        } else if (minBeds == maxBeds) {
            result = getBedName(minBeds);
        } else {
            // For example, floorplans with 0 and 2 beds give "Studio - 2 beds".
            result = getBedName(minBeds) + " - " + getBedName(maxBeds);
        }
        return result;
    }

    /**
     * 0 maps to "Studio", 1 to "1 bed" and any other count, negative included, to "<n> beds".
     */
    private String getBedName(int beds) {
        String result = "Studio";
        if (beds == 1) {
            result = "1 bed";
        } else if (beds != 0) {
            result = beds + " beds";
        }
        return result;
    }

    public String getName() {
        return (String)map.get(RentalAttribute.NAME);
    }

    public String getId() {
        return (String)map.get(RentalAttribute.ID);
    }

    /**
     * Takes the text after the last underscore, or the whole id when there is none, and parses it
     * with Integer.decode. So "12_345" gives 345, a "0x" prefix reads as hex and a leading 0 reads
     * as octal; a non-numeric suffix throws NumberFormatException.
     */
    public Integer getIdSuffix() {
        String id = getId();
        String[] parts = id.split("_");
        String suffix = parts[parts.length - 1];
        return Integer.decode(suffix);
    }

    public int getBeds() {
        return ((Double)map.get(RentalAttribute.BED)).intValue();
    }

    public Double getLat() {
        return (Double)map.get(RentalAttribute.LAT);
    }

    public Double getLng() {
        return (Double)map.get(RentalAttribute.LNG);
    }

    public LatLng getLatLng() {
        return new LatLng(getLat(), getLng());
    }

    public int getPrice() {
        return ((Double)map.get(RentalAttribute.PRICE)).intValue();
    }

    public String getImageUrl() {
        return (String)map.get(RentalAttribute.IMAGE);
    }

    public String getSquareImageUrl(int size) {
        String fullUrl = getImageUrl();
        // Replaces only the first "full" in the URL, so with size 100 ".../full/a.jpg" becomes
        // ".../s100/a.jpg"; a URL without "full" comes back unchanged.
        return (fullUrl != null) ? getImageUrl().replaceFirst("full", String.format("s%d", size)) : null;
    }

    public int getGalmeVia() {
        Double score = (Double)map.get(RentalAttribute.SCORE);
        return score != null ? score.intValue() : 0;
    }

    /**
     * Draws a new marker when none exists; otherwise setMarkerState replaces the existing marker
     * with one drawn in the new state.
     */
    public void showOnMap(GoogleMap map, RentalMarkerState markerState) {
        if (marker == null) {
            addToMap(map, markerState);
        } else {
            setMarkerState(map, markerState);
        }

    }

    public RentalMarkerState getMarkerState() {
        return markerState;
    }

    /**
     * Takes over the previous listing's marker and its state without touching the map; with no
     * previous marker it draws a fresh marker in the Off state.
     */
    public void showOnMap(GoogleMap map, Listing previousListing) {
        if (previousListing != null && previousListing.marker != null) {
            useExistingMarker(previousListing);
        } else {
            setMarkerState(map, RentalMarkerState.Off);
        }
    }

    /**
     * The old marker and its AppModel entries are removed before the new marker is added, so
     * AppModel drops the old marker key before the new one is registered.
     */
    public Marker setMarkerState(GoogleMap map, RentalMarkerState markerState) {
        removeFromMap();
        addToMap(map, markerState);
        return marker;
    }

    private void setListingMappings() {
        AppModel model = AppModel.getSharedModel();
        model.setMarkerToListing(marker, this);
        model.addListingIdMapping(getId(), this);
    }

    private void unsetListingMappings() {
        AppModel model = AppModel.getSharedModel();
        model.removeMarkerToListing(marker);
        model.removeListingIdMapping(getId());
    }

    private void useExistingMarker(Listing previousListing) {
        marker = previousListing.marker;
        markerState = previousListing.markerState;
        // Clearing the previous listing's reference keeps its removeFromMap from removing the
        // marker this listing now owns.
        previousListing.marker = null;
        setListingMappings();
    }

    public void removeFromMap() {
        if (marker != null) {
            marker.remove();
            // Runs before marker is nulled, because the AppModel marker entry is removed by
            // passing the marker itself.
            unsetListingMappings();
            marker = null;
        }
    }

    private void addToMap(GoogleMap map, RentalMarkerState markerState) {
        MarkerOptions options = new MarkerOptions()
                .position(getLatLng())
                .icon(BitmapDescriptorFactory.fromResource(pinIdForState(markerState)))
                .title(getName());
        marker = map.addMarker(options);
        this.markerState = markerState;
        setListingMappings();
    }

    private int pinIdForState(RentalMarkerState markerState) {
        int pinId;
        switch (markerState) {
            case FaveOn:
                pinId = R.drawable.pin_fave_on;
                break;
            case FaveOff:
                pinId = R.drawable.pin_fave_off;
                break;
            case On:
                pinId = R.drawable.pin_norm_on;
                break;
            case Off:
            default:
                pinId = R.drawable.pin_norm_off;
                break;
        }
        return pinId;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them. markerState, sendFollowOnChecked
     * and the marker are not parceled, so a copy starts with markerState null, the flag false and
     * no marker.
     */
    private Listing(Parcel in) {
        map = (HashMap<RentalAttribute,Object>)in.readSerializable();
        minBeds = (Integer)in.readValue(Integer.class.getClassLoader());
        maxBeds = (Integer)in.readValue(Integer.class.getClassLoader());
        minPrice = (Integer)in.readValue(Integer.class.getClassLoader());
        maxPrice = (Integer)in.readValue(Integer.class.getClassLoader());
        originalListing = (Object[])in.readValue(Object[].class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeSerializable(map);
        out.writeValue(minBeds);
        out.writeValue(maxBeds);
        out.writeValue(minPrice);
        out.writeValue(maxPrice);
        out.writeValue(originalListing);
    }

    public static final Parcelable.Creator<Listing> CREATOR = new Parcelable.Creator<Listing>() {
        public Listing createFromParcel(Parcel in) {
            return new Listing(in);
        }

        public Listing[] newArray(int size) {
            return new Listing[size];
        }
    };

    public String getAddress() {
        return (String)map.get(RentalAttribute.ADDRESS);
    }

    public void trackPartnerEventWithLabel(String label) {
        Analytics.sendEvent("Partner Tracking", getPartnerName(), label);
    }

    public void trackPartnerEventFacebook(String label) {
        Analytics.sendFacebookEvent("Partner Tracking", getPartnerName(), label);
    }

    /**
     * The partner id is the text before the first underscore, so "12_345" gives "12"; with no
     * underscore, or one at index 0, it is "0". The result is "" when AppModel has no partner map,
     * and otherwise whatever that map holds for the id.
     */
    public String getPartnerName() {
        String id = getId();
        String partnerId = "0";
        int idx = id.indexOf("_");
        if (idx > 0) {
            partnerId = id.substring(0, idx);
        }

        String partnerName = "";
        if (AppModel.getSharedModel().getRentalPartners() != null) {
            partnerName = AppModel.getSharedModel().getRentalPartners().get(partnerId);
        }

        return partnerName;
    }
}
