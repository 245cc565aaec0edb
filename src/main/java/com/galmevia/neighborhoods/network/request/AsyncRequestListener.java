package com.galmevia.neighborhoods.network.request;

import java.io.IOException;
import java.io.InputStream;

/**
 * An interface to receive asynchronous callbacks.
 */
public interface AsyncRequestListener {
    /**
     * Indicates a successful response.  The listener should figure out from
     * the request argument which request this is from since that's an implementation
     * detail.
     */
    void didReceiveResponse(Object response, AsyncRequest request);

    /**
     * Indicates an error, with its type.
     */
    void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncRequest request);

    /**
     * Instructs the request on how to parse the response.
     */
    Object readResponse(InputStream response, AsyncRequest request) throws IOException;
}
