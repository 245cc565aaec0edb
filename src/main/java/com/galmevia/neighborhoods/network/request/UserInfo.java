/*
 * Plain data holder for one user's names, image, display id and error text.
 */
package com.galmevia.neighborhoods.network.request;

public class UserInfo {
    
    public String display_id;
    public String error;
    public String first;
    public String image;
    public String last;
    public String name;

}
