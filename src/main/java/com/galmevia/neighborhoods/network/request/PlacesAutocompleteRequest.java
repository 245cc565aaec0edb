/*
 * Builds a places autocomplete URL from the URL-encoded input text and a position, and wraps it in
 * a JsonRequest typed to PlacesAutocompleteResponse. Results come back only as the return value of
 * makeRequest, since both listener callbacks are empty.
 */
package com.galmevia.neighborhoods.network.request;

import com.google.android.gms.maps.model.LatLng;
import com.galmevia.neighborhoods.Util;

/**
 * Queries for places autocomplete calls. This class acts as a wrapper around JsonRequest<PlacesAutocompleteResponse>.
 */
public class PlacesAutocompleteRequest implements JsonRequestListener {
    private JsonRequest<PlacesAutocompleteResponse> request;

    public PlacesAutocompleteRequest(String input, LatLng latLng) {
        String url = Constants.makePlacesAutocompleteUrl(Util.UrlEncode(input), latLng);
        request = new JsonRequest<PlacesAutocompleteResponse>(this, url, PlacesAutocompleteResponse.class);
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    /**
     * Runs the request through startSynchronousRequest. Calling it after cancel fails, because
     * cancel sets request to null.
     */
    public PlacesAutocompleteResponse makeRequest() {
        return request.startSynchronousRequest();
    }

    @Override
    public void didReceiveResponse(Object response, Object request) {
    }

    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
    }
}
