/*
 * Holds one listing's detail data in public fields and keeps the floorplans as a raw Gson
 * StringMap, which getFloorplans converts into Floorplan objects on first use and caches.
 * writeToParcel and the Parcel constructor move the fields, the cached floorplans and the
 * transient listingId and partnerName in one shared order. The raw map itself is not parceled, so
 * an unparceled copy holds only the floorplans that were converted before it was written.
 */
package com.galmevia.neighborhoods.network.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.internal.StringMap;

import java.util.Arrays;

public class ListingDetails implements Parcelable {
    public String[] images;
    public boolean cats, dogs;
    public String description, amenities, address, email, phone, source, share_url, source_name, title;
    public Integer ws, ts, bs;
    public double lat, lng;
    public transient String listingId;
    public transient String partnerName;

    private StringMap<StringMap<Object>> floorplans_app_init;
    /**
     * Transient, so Gson skips it; it is filled only by getFloorplans or by the Parcel
     * constructor.
     */
    public transient Floorplan[] floorplans;
    /**
     * Serializes the "floorplans" entry of the "property" map back to JSON and parses it as
     * Floorplan[], turning the map form into typed objects. Returns null while floorplans_app_init
     * or its "property" entry is absent; once floorplans is set, the cached array is returned
     * without rereading the map.
     */
    public Floorplan[] getFloorplans() {
        if (floorplans_app_init != null && floorplans == null) {
            StringMap<Object> property = floorplans_app_init.get("property");
            if (property != null) {
                Gson gson = new Gson();
                String floorplanString = gson.toJson(property.get("floorplans"));
                floorplans = gson.fromJson(floorplanString, Floorplan[].class);
            }
        }
        return floorplans;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(images);
        out.writeValue(cats);
        out.writeValue(dogs);
        out.writeValue(description);
        out.writeValue(amenities);
        out.writeValue(address);
        out.writeValue(lat);
        out.writeValue(lng);
        out.writeValue(email);
        out.writeValue(phone);
        out.writeValue(source);
        out.writeValue(share_url);
        out.writeValue(ws);
        out.writeValue(ts);
        out.writeValue(bs);
        out.writeValue(source_name);
        out.writeValue(title);

        // Writes the field rather than calling getFloorplans(), so floorplans that were never
        // requested are parceled as null.
        out.writeArray(floorplans);

        out.writeValue(listingId);
        out.writeValue(partnerName);
    }

    public static final Parcelable.Creator<ListingDetails> CREATOR = new Parcelable.Creator<ListingDetails>() {
        public ListingDetails createFromParcel(Parcel in) {
            return new ListingDetails(in);
        }

        public ListingDetails[] newArray(int size) {
            return new ListingDetails[size];
        }
    };

    private ListingDetails(Parcel in) {
        images = (String[])in.readValue(Integer.class.getClassLoader());

        cats = (Boolean)in.readValue(Boolean.class.getClassLoader());
        dogs = (Boolean)in.readValue(Boolean.class.getClassLoader());

        description = (String)in.readValue(String.class.getClassLoader());
        amenities = (String)in.readValue(String.class.getClassLoader());
        address = (String)in.readValue(String.class.getClassLoader());
        lat = (double)in.readValue(Double.class.getClassLoader());
        lng = (double)in.readValue(Double.class.getClassLoader());
        email = (String)in.readValue(String.class.getClassLoader());
        phone = (String)in.readValue(String.class.getClassLoader());
        source = (String)in.readValue(String.class.getClassLoader());
        share_url = (String)in.readValue(String.class.getClassLoader());
        ws = (Integer)in.readValue(Integer.class.getClassLoader());
        ts = (Integer)in.readValue(Integer.class.getClassLoader());
        bs = (Integer)in.readValue(Integer.class.getClassLoader());
        source_name = (String)in.readValue(String.class.getClassLoader());
        title = (String)in.readValue(String.class.getClassLoader());

        Object[] floorplansArray = in.readArray(Floorplan[].class.getClassLoader());
        // readArray yields an Object[], which cannot be cast directly, so Arrays.copyOf builds a
        // real Floorplan[] from it; a null array stays null.
        floorplans = floorplansArray != null ? Arrays.copyOf(floorplansArray, floorplansArray.length, Floorplan[].class) : null;

        listingId = (String)in.readValue(String.class.getClassLoader());
        partnerName = (String)in.readValue(String.class.getClassLoader());
    }
}
