package com.galmevia.neighborhoods.network.request;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One floor plan of a listing, filled by Gson from the listing details. Plans sort by price, then
 * by size.
 */
public class Floorplan implements Parcelable, Comparable<Floorplan> {
    public int bedrooms;
    public int bathrooms;
    public int price_min;
    public int sqft_max;
    public String name;
    public String[] images;
    /** Marks a bedroom-count header row in the floor plan list; never part of the reply. */
    public transient boolean isSectionPlaceholder;

    public Floorplan() {
    }

    private Floorplan(Parcel in) {
        bedrooms = in.readInt();
        bathrooms = in.readInt();
        price_min = in.readInt();
        sqft_max = in.readInt();
        name = in.readString();
        images = in.createStringArray();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(bedrooms);
        out.writeInt(bathrooms);
        out.writeInt(price_min);
        out.writeInt(sqft_max);
        out.writeString(name);
        out.writeStringArray(images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Floorplan> CREATOR = new Parcelable.Creator<Floorplan>() {
        public Floorplan createFromParcel(Parcel in) {
            return new Floorplan(in);
        }

        public Floorplan[] newArray(int size) {
            return new Floorplan[size];
        }
    };

    @Override
    public int compareTo(Floorplan other) {
        return price_min != other.price_min ? Integer.compare(price_min, other.price_min) : Integer.compare(sqft_max, other.sqft_max);
    }
}
