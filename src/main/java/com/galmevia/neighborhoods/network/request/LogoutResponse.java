package com.galmevia.neighborhoods.network.request;

/**
 * Represents a response from the API for a logout request.
 */
public class LogoutResponse {

    public String result;
}
