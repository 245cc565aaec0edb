/*
 * Models one place as public fields that travel through a Parcel, and manages the place's own map
 * marker. showOnMap either takes over a previous place's marker or starts an AsyncImageRequest for
 * the category pin image. gotImage then builds the marker on the weakly held map and records the
 * marker and id in AppModel. removeFromMap cancels a pending pin load and removes the marker and
 * its AppModel entries.
 */
package com.galmevia.neighborhoods.network.request;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galmevia.neighborhoods.Util;
import com.galmevia.neighborhoods.model.AppModel;

import java.lang.ref.WeakReference;

public class Place implements AsyncImageRequestListener, Parcelable {
    public Integer id, thumb_id, category_id, n_likes, is_partial;
    public Boolean user_did_add;
    public Double lat, lng;
    public String phone, address, place_page_url, url, name, rkey, icon;
    public String external_id, source, epid;


    /**
     * Held weakly; gotImage adds the marker only if the map is still reachable when the pin image
     * arrives.
     */
    private transient WeakReference<GoogleMap> weakMap;
    private transient MarkerOptions markerOptions;
    private transient Marker marker;
    private transient AsyncImageRequest pinRequest;

    /**
     * A failed pin load is ignored, so the place stays without a marker until showOnMap is called
     * again.
     */
    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request) {
    }

    public Place() {
    }

    /**
     * Reads the 18 public fields in the exact order writeToParcel writes them; the map, marker and
     * pin request are not parceled.
     */
    private Place(Parcel in) {
        phone = (String) in.readValue(String.class.getClassLoader());
        address = (String) in.readValue(String.class.getClassLoader());
        lat = (Double) in.readValue(Double.class.getClassLoader());
        lng = (Double) in.readValue(Double.class.getClassLoader());
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        thumb_id = (Integer) in.readValue(Integer.class.getClassLoader());
        user_did_add = (Boolean) in.readValue(Boolean.class.getClassLoader());
        category_id = (Integer) in.readValue(Integer.class.getClassLoader());
        place_page_url = (String) in.readValue(String.class.getClassLoader());
        url = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        icon = (String) in.readValue(String.class.getClassLoader());
        n_likes = (Integer) in.readValue(Integer.class.getClassLoader());
        external_id = (String) in.readValue(String.class.getClassLoader());
        source = (String) in.readValue(String.class.getClassLoader());
        epid = (String) in.readValue(String.class.getClassLoader());
        is_partial = (Integer) in.readValue(Integer.class.getClassLoader());
        rkey = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeValue(phone);
        out.writeValue(address);
        out.writeValue(lat);
        out.writeValue(lng);
        out.writeValue(id);
        out.writeValue(thumb_id);
        out.writeValue(user_did_add);
        out.writeValue(category_id);
        out.writeValue(place_page_url);
        out.writeValue(url);
        out.writeValue(name);
        out.writeValue(icon);
        out.writeValue(n_likes);
        out.writeValue(external_id);
        out.writeValue(source);
        out.writeValue(epid);
        out.writeValue(is_partial);
        out.writeValue(rkey);
    }

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator<Place>() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    /**
     * Uses the numeric id as a decimal string, so 42 gives "42", and falls back to external_id
     * only when id is null; this string keys the AppModel id mapping.
     */
    public String getId() {
        return id != null ? Integer.toString(id) : external_id;
    }

    /**
     * Reusing a previous marker ignores the map argument. Otherwise the map is stored and a pin
     * request starts for the category icon, and the marker appears later in gotImage. A new call
     * replaces pinRequest without cancelling the old one.
     */
    public void showOnMap(Place prevPlace, GoogleMap map) {
        if (prevPlace != null && prevPlace.marker != null) {
            useExistingMarker(prevPlace);
        } else {
            weakMap = new WeakReference<GoogleMap>(map);
            String pinUrl = Constants.makeCategoryPinUrl(icon);
            pinRequest = new AsyncImageRequest(this, pinUrl);
            pinRequest.makeRequest();
        }
    }

    /**
     * markerOptions moves together with marker because removeFromMap acts only when both are set;
     * clearing them on prevPlace stops its removeFromMap from removing the marker now owned here.
     */
    private void useExistingMarker(Place prevPlace) {
        markerOptions = prevPlace.markerOptions;
        prevPlace.markerOptions = null;
        marker = prevPlace.marker;
        prevPlace.marker = null;
        setPlaceMappings();
    }

    /**
     * Fields are not cleared, so a later removeFromMap on this place repeats the removal. A pin
     * still loading is dropped, so it adds no marker later.
     */
    public void removeFromMap() {
        if (pinRequest != null) pinRequest.cancel();
        pinRequest = null;
        if (markerOptions != null && marker != null) {
            // AppModel entries go first, since removeMarkerToPlace is given the marker as its key.
            unsetPlaceMappings();
            marker.remove();
        }
    }

    /**
     * Needs a marker, which exists only after gotImage or after taking over a previous place's
     * marker.
     */
    public void openInfoWindow() {
        marker.showInfoWindow();
    }

    private void setPlaceMappings() {
        AppModel model = AppModel.getSharedModel();
        model.setMarkerToPlace(marker, this);
        model.addPlaceIdMapping(getId(), this);
    }

    private void unsetPlaceMappings() {
        AppModel model = AppModel.getSharedModel();
        model.removeMarkerToPlace(marker);
        model.removePlaceIdMapping(getId());
    }

    /**
     * Location.distanceBetween writes the distance in meters into distanceResults[0], which
     * Util.prettifyDistance formats; with no previous location the result is the empty string. lat
     * and lng must be set, as they are unboxed.
     */
    public String getDistanceFrom(LatLng previousLocation, boolean isMetric) {
        float[] distanceResults = new float[1];
        String distance = "";
        if (previousLocation != null) {
            Location.distanceBetween(previousLocation.latitude, previousLocation.longitude, lat, lng, distanceResults);
            distance = Util.prettifyDistance(distanceResults[0], isMetric);
        }
        return distance;
    }

    @Override
    public void gotImage(Bitmap bitmap, AsyncImageRequest request) {
        // Responses other than the current pinRequest are ignored, so only the latest pin request
        // adds a marker, and only while its map is still there.
        if (request == pinRequest && weakMap.get() != null) {
            markerOptions = new MarkerOptions()
                    .position(new LatLng(lat, lng))
                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                    .title(name);
            marker = weakMap.get().addMarker(markerOptions);
            setPlaceMappings();
        }
    }
}
