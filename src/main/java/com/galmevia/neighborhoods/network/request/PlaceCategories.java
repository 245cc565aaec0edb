/*
 * Holds place categories in a positive and a negative set, each a list of categories with id,
 * names and icon, plus child categories carrying id, names and icon.
 */
package com.galmevia.neighborhoods.network.request;

public class PlaceCategories {
    public PlaceCategorySet positive;
    public PlaceCategorySet negative;

    public class PlaceCategorySet {
        public Category[] categories;

        public class Category {
            public int id;
            public String name, urlname, icon;
            public ChildCategory[] children;

            public class ChildCategory {
                public int id;
                public String icon, name, urlname;
            }
        }
    }
}
