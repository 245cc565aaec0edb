/*
 * Shows the signed-in user's favorite listings and their login state, reading both from the shared
 * user model. Two broadcast receivers drive updates: a favorites change rebuilds the list, and a
 * logout swaps to the logged-out layout. The login and logout buttons show a progress bar that
 * updateFavorites, or a failed login, hides again. Receivers are registered in onCreate and
 * removed in onDestroy. Tapping a row opens that listing's details.
 */
package com.galmevia.neighborhoods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Favorites;
import com.galmevia.neighborhoods.network.request.Listing;

import java.util.List;

public class FavoritesActivity extends SecondaryActivity implements AdapterView.OnItemClickListener {

    private static final int REQUEST_CODE_LOGIN = 1;
    
    private ListView listView;
    private RentalListingAdapter adapter;
    private Button loginButton;
    private Button logoutButton;
    private ImageView profilePicture;
    private TextView topBarTextView;
    private RelativeLayout loggedInLayout;
    private RelativeLayout loggedOutLayout;
    private RelativeLayout noFavoritesLayout;
    private ProgressBar progressBar;
    private ListImageLoader listImageLoader;


    private List<Listing> listings;
    
    /**
     * Refreshes the list on each "notification_favorites_changed" broadcast; updateFavorites also
     * hides the progress bar shown by the login and logout buttons.
     */
    private BroadcastReceiver favoritesChangedReceiver = new BroadcastReceiver() {
    	@Override
		public void onReceive(Context context, Intent intent) {
    		updateFavorites();
    	}
    };
    
    /**
     * On "user_logged_out" only the layouts change here; the list is not touched by this receiver.
     */
    private BroadcastReceiver favoritesLoggedOut = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showLoggedOutLayout();
		}
    };
    
    
    /**
     * With null favorites the views are left as they are; with a null or empty list the
     * no-favorites panel shows. Each refresh builds a fresh adapter and replaces the listings
     * field, so onItemClick indexes the same list the adapter shows.
     */
    private void updateFavorites() {
    	// hide the loading indicator
    	progressBar.setVisibility(View.GONE);
    	
    	// Pull in the favorites data
		Favorites favorites = AppModel.getSharedModel().getUserModel().getUserFavorites();
		if (favorites != null) {
            listings = favorites.getListings();
            
            // show the listLayout if there are any listings
            if (listings != null && !listings.isEmpty()) {
    			adapter = new RentalListingAdapter(this, R.layout.fragment_rental_list_row, listings, RentalListingAdapter.AccessoryType.FaveIcon);
                listView.setAdapter(adapter);
    			showListView();
            }
            else {
            	showNoFavoritesText();
            }
		}
    	
    	
    }
    
	@Override
	public void onDestroy() {
		// Matches the register calls in onCreate, so no broadcast reaches this activity after it
		// is destroyed.
		Notifications.unregister(favoritesChangedReceiver);
		Notifications.unregister(favoritesLoggedOut);
		super.onDestroy();
	}


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Notifications.register(favoritesChangedReceiver, "notification_favorites_changed");
        Notifications.register(favoritesLoggedOut, "user_logged_out");
        
        setContentView(R.layout.fragment_favorite);

        // Find the favorites list view
    	listView = (ListView) findViewById(R.id.favorites_list_view);
        listView.setOnItemClickListener(this);

        // adapter is still null here, so the list starts empty until updateFavorites installs one.
        listView.setAdapter(adapter);
        noFavoritesLayout = (RelativeLayout) findViewById(R.id.no_favorites);
        loggedInLayout = (RelativeLayout) findViewById(R.id.favorites_logged_in_layout);
        loggedOutLayout = (RelativeLayout) findViewById(R.id.favorites_logged_out_layout);
        listImageLoader = new ListImageLoader();
        profilePicture = (ImageView) findViewById(R.id.favorites_profile_picture);
		topBarTextView = (TextView) findViewById(R.id.favorites_user_name);


		loginButton = (Button) findViewById(R.id.favorites_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bar stays visible while LoginActivity runs; onActivityResult hides it on
				// failure, updateFavorites otherwise.
				progressBar.setVisibility(View.VISIBLE);
				Analytics.sendEvent("Favorites", "button_press", "Log In Click");
				Intent intent = new Intent(FavoritesActivity.this, LoginActivity.class);
				startActivityForResult(intent, REQUEST_CODE_LOGIN);
			}
		});

		logoutButton = (Button) findViewById(R.id.favorites_logout_button);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				Analytics.sendEvent("Favorites", "button_press", "Log Out Click");
				// This handler changes no views; the logged-out layout comes from the
				// user_logged_out receiver.
				AppModel.getSharedModel().getUserModel().logout();
			}
		});
		
		// Assigned after the button listeners are set, which works because it is only read once a
		// button is clicked or updateFavorites runs below.
		progressBar = (ProgressBar) findViewById(R.id.favorites_progress_bar);
		
		// Fills the top bar only for a user already logged in; otherwise the layouts keep the
		// visibility the layout file gives them.
		if (AppModel.getSharedModel().getUserModel().isLoggedIn()) {
			setLoggedInTopBar();

		}

		// adapter has not been built yet on a fresh creation, so the no-favorites panel shows
		// unless updateFavorites then finds listings.
		if (adapter == null || adapter.isEmpty())
			showNoFavoritesText();
		
		// Set up the favorites data
		updateFavorites();
    }

    private void showNoFavoritesText( ) {
    	noFavoritesLayout.setVisibility(View.VISIBLE);
    	listView.setVisibility(View.GONE);
    }
    
    private void showListView() {
    	noFavoritesLayout.setVisibility(View.GONE);
    	listView.setVisibility(View.VISIBLE);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case REQUEST_CODE_LOGIN:
				// On success the top bar is filled and the progress bar is left for
				// updateFavorites to hide.
				if (resultCode == LoginActivity.RESULT_LOGGED_IN) {
					setLoggedInTopBar();
				} else {
					// The login was cancelled or failed, so no favorites update will hide it.
					progressBar.setVisibility(View.GONE);
				}
				break;
		}
	}
	
	/**
	 * Name and picture URL come from the shared user model; the picture loads through
	 * ListImageLoader into profilePicture.
	 */
	public void setLoggedInTopBar() {
		String userName = AppModel.getSharedModel().getUserModel().getName();
		String userPicUrl = AppModel.getSharedModel().getUserModel().getUserImage();
		topBarTextView.setText(userName);
        listImageLoader.displayImage(userPicUrl, profilePicture);
		showLoggedInLayout();
	}
	
	public void showLoggedInLayout() {
		loggedInLayout.setVisibility(View.VISIBLE);
		loggedOutLayout.setVisibility(View.GONE);
	}
	
	public void showLoggedOutLayout() {
    	// Clears the picture so the previous user's photo does not stay in the hidden layout.
    	profilePicture.setImageBitmap(null);
		loggedInLayout.setVisibility(View.GONE);
		loggedOutLayout.setVisibility(View.VISIBLE);
	}

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes listings, the list handed to the adapter in updateFavorites; it is null
        // until favorites have loaded.
        if(listings != null) {
            Intent intent = new Intent(this, ListingDetailsActivity.class);
            intent.putExtra("com.galmevia.local.listing", listings.get(position));
            startActivity(intent);
        }
    }
}
