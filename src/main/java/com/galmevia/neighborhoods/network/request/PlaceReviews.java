/*
 * Holds a place's reviews: the total likes, whether the user likes it, and comments with name,
 * avatar, text, date, likes and photo flag.
 */
package com.galmevia.neighborhoods.network.request;

public class PlaceReviews {
    public Place place;
    public class Place { }

    public Reviews reviews;
    public class Reviews {
        public boolean user_does_like;
        public int n_likes;
        public Comment[] comments;
        public class Comment {
            public int id, n_likes, date;
            public String name, avatar, comment;
            public boolean user_does_like, has_photo;
        }
    }

}
