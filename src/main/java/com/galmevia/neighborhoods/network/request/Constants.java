/*
 * Keeps the chosen RequestDomain in static state that every URL builder reads. base() turns it
 * into a scheme and host for API and page URLs, and assets() gives the static host for icons,
 * pins, badges and static maps. initialize or setDomain has to run before any builder, since
 * base() and assets() read requestDomain. setDomain also stores the domain as JSON under the same
 * key initialize reads, so the choice survives a restart.
 */
package com.galmevia.neighborhoods.network.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.galmevia.neighborhoods.SettingsFragment;
import com.galmevia.neighborhoods.Util;
import com.galmevia.neighborhoods.model.AppModel;

/**
 * Builds every URL the app requests. They all go to the selected domain, or to its static asset
 * host for images, so one setting points the whole app at a server.
 */
public class Constants {
    /** The selected domain's host name, which session cookies are matched against. */
    public static String domain;
    /**
     * Set only by apply, together with domain, so the two always describe the same server.
     */
    private static RequestDomain requestDomain;

    /** Applies the domain stored by setDomain, or the production domain when none is. */
    public static void initialize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the stored string parses to null, the production default is applied instead.
        RequestDomain selected = new Gson().fromJson(prefs.getString(SettingsFragment.KEY_PREF_SELECTED_DOMAIN, ""), RequestDomain.class);
        apply(selected != null ? selected : RequestDomain.getDefaultProdDomain());
    }

    /** Applies the domain and keeps it for the next start. */
    public static void setDomain(RequestDomain selected) {
        apply(selected);
        PreferenceManager.getDefaultSharedPreferences(AppModel.getContext()).edit()
                .putString(SettingsFragment.KEY_PREF_SELECTED_DOMAIN, new Gson().toJson(selected)).commit();
    }

    private static void apply(RequestDomain selected) {
        requestDomain = selected;
        domain = selected.domain;
    }

    private static String base() {
        // The scheme follows supports_https of the chosen domain, so switching domains can move
        // every API URL between http and https.
        return (requestDomain.supports_https ? "https://" : "http://") + domain;
    }

    private static String assets() {
        return requestDomain.static_asset_host;
    }

    private static String point(double lat, double lng) {
        // Joins latitude and longitude with a comma, giving parameters such as center=lat,lng;
        // every coordinate parameter except those of makeGetDataUrl uses this form.
        return Util.formatStringUS("%f,%f", lat, lng);
    }

    public static String makeGetDomainsUrl() {
        return base() + "/api/domains";
    }

    public static String makeGetPlaceCategoriesUrl() {
        return base() + "/api/place_categories";
    }

    public static String getPartnerInfoUrl() {
        return base() + "/api/partners";
    }

    public static String makeGetPlacesUrl(LatLng sw, LatLng ne, LatLng center) {
        return base() + "/api/places?sw=" + point(sw.latitude, sw.longitude) + "&ne=" + point(ne.latitude, ne.longitude)
                + "&center=" + point(center.latitude, center.longitude);
    }

    public static String getRentalsRequestUrl() {
        return base() + "/api/rentals";
    }

    /** The rentals query: the viewport, its centre and the filter query (already URL-encoded). */
    public static String makeRentalsQueryUrl(LatLng center, LatLng sw, LatLng ne, String filterQuery) {
        // Unlike the other builders this returns only the query string, without base(), and its
        // order is center, sw, ne; filterQuery is appended unchanged.
        return "center=" + point(center.latitude, center.longitude) + "&sw=" + point(sw.latitude, sw.longitude)
                + "&ne=" + point(ne.latitude, ne.longitude) + "&filter=" + filterQuery;
    }

    public static String makeGetDataUrl(double lat, double lng, String fields) {
        // Coordinates here are formatted inline as separate lat and lng parameters rather than
        // through point(); fields is appended as given.
        return base() + Util.formatStringUS("/api/data?lat=%f&lng=%f", lat, lng) + "&fields=" + fields;
    }

    public static String makeGetDataUrl(String encodedLocation, String fields) {
        // The address must already be URL-encoded by the caller.
        return base() + "/api/data?address=" + encodedLocation + "&fields=" + fields;
    }

    public static String makeCategoryIconUrl(String icon) {
        return assets() + "/icons/" + icon + ".png";
    }

    public static String makeCategoryPinUrl(String icon) {
        return assets() + "/pins/" + icon + ".png";
    }

    public static String makeGalmeViaBadgeUrl(int score) {
        // A score of 72 gives /badges/72.png on the asset host.
        return assets() + "/badges/" + score + ".png";
    }

    public static String makeLoginUrl(boolean includeFacebook) {
        // The flag is sent as 1 or 0.
        return base() + "/auth/login?fb=" + (includeFacebook ? 1 : 0);
    }

    public static String makeLogoutUrl() {
        return base() + "/auth/logout";
    }

    public static String getUserFavesUrl(String suffix) {
        return base() + "/api/favorites/" + suffix;
    }

    public static String makeGoogleLoginUrl() {
        return base() + "/auth/openid/google";
    }

    public static String makeEditUserSettingsUrl() {
        return base() + "/auth/settings";
    }

    public static String makeNeighborhoodPageUrl(String state, String city, String hood) {
        // city and hood are encoded here but state is not; a null hood stops the path at the city.
        return base() + "/" + state + "/" + Util.UrlEncode(city) + (hood != null ? "/" + Util.UrlEncode(hood) : "");
    }

    public static String makeAddPlaceReviewUrl() {
        return base() + "/api/place_review";
    }

    public static String makeGetPlaceReviewsUrl(Integer placeId) {
        return base() + "/api/place/" + placeId + "/reviews";
    }

    public static String makeYelpReviewUrl(Integer placeId) {
        return base() + "/api/place/" + placeId + "/yelp";
    }

    public static String makePlacePhotosUrl(Integer placeId, int width) {
        return base() + "/api/place/" + placeId + "/photos?width=" + width;
    }

    public static String makeStaticMapUrl(double lat, double lng, int width, int height) {
        return assets() + "/staticmap?center=" + point(lat, lng) + "&size=" + width + "x" + height;
    }

    public static String makeListingDetailsUrl(String id) {
        return base() + "/api/listing/" + id;
    }

    public static String makeLeadGenUrl(String listingId) {
        return base() + "/api/lead/" + listingId;
    }

    public static String makeCommuteRequestUrl(double lat, double lng, String mode) {
        return base() + "/api/commute?origin=" + point(lat, lng) + "&mode=" + mode;
    }

    public static String makePlacesAutocompleteUrl(String encodedInput, LatLng latLng) {
        // The location parameter is left out when no LatLng is given, so the request then carries
        // only the input.
        return base() + "/api/autocomplete?input=" + encodedInput
                + (latLng != null ? "&location=" + point(latLng.latitude, latLng.longitude) : "");
    }
}
