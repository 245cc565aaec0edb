/*
 * Describes one server environment: its host, HTTPS support, place image hosts and bucket, and
 * static asset host.
 */
package com.galmevia.neighborhoods.network.request;

public class RequestDomain {
    public String name;
    public String domain;
    public boolean supports_https;
    public String[] place_cdn_urls;
    public String place_image_bucket;
    public String static_asset_host;
    
    /**
     * Builds a new instance on each call, so a caller can change the returned object without
     * affecting later callers.
     */
    public static RequestDomain getDefaultProdDomain() {
        RequestDomain domain = new RequestDomain();
        domain.name = "Production";
        domain.domain = "www.neighborhoods.example";
        domain.static_asset_host = "http://cdn2.assets.example";
        domain.place_cdn_urls = new String[] {"http://pp2.places.example"};
        domain.place_image_bucket = "production";
        domain.supports_https = true;
        return domain;
    }
}
