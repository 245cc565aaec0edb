package com.galmevia.neighborhoods.network.request;

/**
 * Receives the outcome of a JsonRequest; request is the JsonRequest itself, so a listener with
 * several requests tells them apart by identity.
 */
public interface JsonRequestListener {
    void didReceiveResponse(Object response, Object request);

    void didFailWithError(AsyncRequest.AsyncRequestError error, Object request);
}
