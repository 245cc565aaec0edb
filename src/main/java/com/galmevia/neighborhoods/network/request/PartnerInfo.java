/*
 * Holds a partner's name and display name as two public strings.
 */
package com.galmevia.neighborhoods.network.request;

public class PartnerInfo {
    public String display_name;
    public String name;
}
