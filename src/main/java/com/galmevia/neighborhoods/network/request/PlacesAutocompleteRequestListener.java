package com.galmevia.neighborhoods.network.request;

/**
 * A listener for PlacesAutocompleteRequest notifies listeners of the success or failure of all PlacesAutocomplete
 * API calls.
 */
public interface PlacesAutocompleteRequestListener {

   /**
    * This method gets called when a PlacesAutocompleteRequest succeeds and is parsed successfully.
    * @param response The response data from PlacesAutocompleteRequest
    * @param request This instance of PlacesAutocompleteRequest that owns this listener
    */
   public void gotPlaces(PlacesAutocompleteResponse response, PlacesAutocompleteRequest request);

   /**
    * Listeners are notified of a data request failure
    * @param error refers to the reason for failure
    */
   public void requestFailed(AsyncRequest.AsyncRequestError error, PlacesAutocompleteRequest request);
}
