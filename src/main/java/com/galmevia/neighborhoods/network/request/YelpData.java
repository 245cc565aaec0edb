/*
 * Holds business entries with review count, rating image and mobile link, plus a field-less
 * message.
 */
package com.galmevia.neighborhoods.network.request;

public class YelpData {

    public Business[] businesses;
    public Message message;
    
    public class Business {
        public int review_count;
        public String rating_img_url;
        public String mobile_url;
    }
    
    public class Message {
    }
}
