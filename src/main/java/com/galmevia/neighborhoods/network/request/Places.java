/*
 * Holds places grouped into categories, plus slideshow arrays. filterExternalOnlyPlaces drops
 * places without a place page URL and then drops the categories left empty.
 */
package com.galmevia.neighborhoods.network.request;

import com.galmevia.neighborhoods.Util;

import java.util.HashSet;

public class Places {
    public int[] slideshow;
    public Category[] categories;

    public class Category {
        public Place[] places;
        public int id, slideshow[];
        public String icon, name;

        /**
         * Keeps places whose place_page_url is set, in their original order, and builds a new
         * array only when something was removed. For example, five places with no URL at indexes 1
         * and 3 leave a three-element array of places 0, 2 and 4.
         */
        public void filterExternalOnlyPlaces() {
            HashSet<Integer> bogusPlaceIndexes = new HashSet<Integer>();
            boolean fixIt = false;
            for (int i = 0; i < places.length; ++i) {
                Place place = places[i];
                if (place.place_page_url == null) {
                    Util.Log("Filtering out place: " + place.name + " (" + place.id + ")");
                    bogusPlaceIndexes.add(i);
                    fixIt = true;
                }
            }
            if (fixIt) {
                Place[] realPlaces = new Place[places.length - bogusPlaceIndexes.size()];
                int index = 0;
                for (int j = 0; j < places.length; ++j) {
                    if (!bogusPlaceIndexes.contains(j)) {
                        realPlaces[index++] = places[j];
                    }
                }
                places = realPlaces;
            }
        }
    }

    /**
     * Filters each category's places first, so a category whose places all lacked a URL is then
     * removed as empty; every category must have a non-null places array.
     */
    public void filterExternalOnlyPlaces() {
        HashSet<Integer> emptyCategoryIndexes = new HashSet<Integer>();
        boolean fixIt = false;
        for (int i = 0; i < categories.length; ++i) {
            Category category = categories[i];
            category.filterExternalOnlyPlaces();
            if (category.places.length == 0) {
                Util.Log("Removing empty category: " + category.name);
                emptyCategoryIndexes.add(i);
                fixIt = true;
            }
        }
        if (fixIt) {
            Category[] realCategories = new Category[categories.length - emptyCategoryIndexes.size()];
            int index = 0;
            for (int j = 0; j < categories.length; ++j) {
                if (!emptyCategoryIndexes.contains(j)) {
                    realCategories[index++] = categories[j];
                }
            }
            categories = realCategories;
        }
    }
}
