/*
 * Stores recent search queries to offer them as suggestions under this authority.
 */
package com.galmevia.neighborhoods;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
	
    public static final String AUTHORITY = "com.galmevia.neighborhoods.SearchSuggestionProvider";
    /**
     * Query mode records only the query text, with no second line.
     */
    public static final int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        super();
        setupSuggestions(AUTHORITY, MODE);
    }
}
