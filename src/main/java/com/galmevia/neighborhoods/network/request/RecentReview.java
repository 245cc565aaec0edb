/*
 * Carries one recent review (comment, photo flag, date, id, like count and its Place) across
 * Android Parcel boundaries. writeToParcel writes each field with writeValue, and the private
 * constructor, reached through CREATOR, reads them back in the same order, so both lists must
 * change together.
 */
package com.galmevia.neighborhoods.network.request;

import android.os.Parcel;
import android.os.Parcelable;

public class RecentReview implements Parcelable {
	public String comment;
	public boolean has_photo;
	public int date;
	public int id;
	public int n_likes;
	public Place place;

	public RecentReview() { }

	private RecentReview(Parcel in) {
		comment = (String) in.readValue(String.class.getClassLoader());
		// readValue returns boxed objects, so the primitive fields are unboxed here; writeToParcel
		// boxes them, so none are null.
		has_photo = ((Boolean) in.readValue(Boolean.class.getClassLoader())).booleanValue();
		date = ((Integer) in.readValue(Integer.class.getClassLoader())).intValue();
		id = ((Integer) in.readValue(Integer.class.getClassLoader())).intValue();
		n_likes = ((Integer) in.readValue(Integer.class.getClassLoader())).intValue();
		place = (Place) in.readValue(Place.class.getClassLoader());
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeValue(comment);
		out.writeValue(has_photo);
		out.writeValue(date);
		out.writeValue(id);
		out.writeValue(n_likes);
		out.writeValue(place);
	}

	public static final Parcelable.Creator<RecentReview> CREATOR
			= new Parcelable.Creator<RecentReview>() {
		public RecentReview createFromParcel(Parcel in) {
			return new RecentReview(in);
		}

		public RecentReview[] newArray(int size) {
			return new RecentReview[size];
		}
	};

}
