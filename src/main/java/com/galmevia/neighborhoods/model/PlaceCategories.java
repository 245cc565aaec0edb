/*
 * Builds an in-memory category index from the network reply. Every top-level category from the
 * positive set and then the negative set is stored by id, with its children linked beneath it. A
 * parallel list records each top-level id with its child ids. Every distinct icon name is
 * collected so that an icon image and a pin image are requested once per name at construction.
 * These requests only pre-fetch; their results and failures are ignored.
 */
package com.galmevia.neighborhoods.model;

import android.graphics.Bitmap;
import android.util.SparseArray;

import com.galmevia.neighborhoods.Util;
import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.PlaceCategories.PlaceCategorySet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

public class PlaceCategories implements AsyncImageRequestListener {
    /**
     * Keyed by category id. A repeated id replaces the earlier entry here, while the earlier
     * object stays in its parent's children list.
     */
    SparseArray<PlaceCategory> categories;

    ArrayList<TopLevelCategory> categoryHierarchy;
    /**
     * A set, so icon names shared by several categories are fetched only once; a null icon is kept
     * as a single entry.
     */
    HashSet<String> icons;

    public PlaceCategories(com.galmevia.neighborhoods.network.request.PlaceCategories getPlaceCategoriesReply)
    {
        categories = new SparseArray<PlaceCategory>();
        categoryHierarchy = new ArrayList<TopLevelCategory>();
        icons = new HashSet<String>();


        // Positive categories come first, so categoryHierarchy lists them before the negative
        // ones.
        extractCategoryClass(getPlaceCategoriesReply.positive);
        extractCategoryClass(getPlaceCategoriesReply.negative);
        // Must run after both sets are extracted, so that the icon set is complete.
        preFetchIcons();
    }

    private void extractCategoryClass(PlaceCategorySet categorySet) {
        // Throws NullPointerException if the set or its categories list is null.
        for (com.galmevia.neighborhoods.network.request.PlaceCategories.PlaceCategorySet.Category category : categorySet.categories) {
            addCategory(category);
        }
    }

    private void addCategory(PlaceCategorySet.Category category) {
        PlaceCategory parent = addPlaceCategory(category.name, category.urlname, category.id, null, category.icon);
        TopLevelCategory tlc = new TopLevelCategory(category.id);

        // A category with no children list still gets a top-level entry, with an empty child list.
        if (category.children != null) {
            for (PlaceCategorySet.Category.ChildCategory child: category.children) {
                addChildCategory(child, parent);
                tlc.addChild(child.id);
            }
        }
        categoryHierarchy.add(tlc);
    }

    private void addChildCategory(PlaceCategorySet.Category.ChildCategory child, PlaceCategory parent) {
        PlaceCategory childCategory = addPlaceCategory(child.name, child.urlname, child.id, parent, child.icon);
        parent.addChild(childCategory);
    }


    private class TopLevelCategory
    {
        private int id;
        private ArrayList<Integer> children;
        public TopLevelCategory(int id)
        {
            this.id = id;
            children = new ArrayList<Integer>();
        }

        public void addChild(int categoryId)
        {
            children.add(categoryId);
        }

        public int getId()
        {
            return id;
        }
        public final ArrayList<Integer> getChildren()
        {
            return children;
        }
    }


    private PlaceCategory addPlaceCategory(String name, String urlname, int id, PlaceCategory parent, String icon)
    {
        PlaceCategory category = new PlaceCategory(name, urlname, id, parent, icon);
        categories.put(id, category);
        icons.add(icon);
        return category;
    }

    private void preFetchIcons() {
        try {
            // Makes two requests per icon, so 10 icons start 20 requests. The catch sits outside
            // the loop, so a rejection skips every remaining icon while requests already started
            // go on.
            for (String icon : icons) {
                // Pre-fetch icons
                String iconUrl = Constants.makeCategoryIconUrl(icon);
                AsyncImageRequest iconRequest = new AsyncImageRequest(this, iconUrl);
                iconRequest.makeRequest();

                String pinUrl = Constants.makeCategoryPinUrl(icon);
                AsyncImageRequest pinRequest = new AsyncImageRequest(this, pinUrl);
                pinRequest.makeRequest();
            }
        } catch (RejectedExecutionException e) {
            Util.Log("Too many threads -- stopping pre-fetching");
        }
    }

    public PlaceCategory getCategory(int id) {
        // Returns null for an id that was never added.
        return categories.get(id);
    }

    @Override
    public void gotImage(Bitmap bitmap, AsyncImageRequest request) {
        //Cool! The image has been pre-fetched.
    }

    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request) {
        // No consequence to the user
    }
}
