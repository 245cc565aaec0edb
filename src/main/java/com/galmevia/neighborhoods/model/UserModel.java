/*
 * Keeps the signed-in user's state, profile fields and favorites, and drives login, logout and
 * favorites sync against the app's server, plus the Facebook session callbacks. The constructor
 * reads a persisted logged-in flag from the default SharedPreferences to restart a login on start,
 * and restores favorites from stored JSON. Every JsonRequest started here reports back through
 * didReceiveResponse or didFailWithError, which pick a branch by comparing the tag to the request
 * fields by identity, so a field must keep pointing at its request until the response arrives. For
 * Facebook, call() requests the Graph user, onCompleted keeps the access token, and
 * doGalmeViaLogin(Facebook) posts it to the server.
 */
package com.galmevia.neighborhoods.model;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.crashlytics.android.Crashlytics;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.galmevia.neighborhoods.Analytics;
import com.galmevia.neighborhoods.Notifications;
import com.galmevia.neighborhoods.Util;
import com.galmevia.neighborhoods.GalmeViaApplication;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Favorites;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.LogoutResponse;
import com.galmevia.neighborhoods.network.request.UserInfo;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.util.HashMap;

public class UserModel implements JsonRequestListener, Request.GraphUserCallback, Session.StatusCallback {

	public static final int USER_REVIEWS_COUNT = 10;
	private static final int USER_REVIEWS_BUFFER = 1;
	
	public enum LoginType { Facebook, Google }

	private boolean loggedIn = false;

	/**
	 * mTempAccessToken is set in onCompleted from the Facebook session; while it is non-null, a
	 * Facebook login posts it as "fbat" instead of making a GET.
	 */
	private String displayId, imageUrl, name, mTempAccessToken;

	/**
	 * loginRequest tracks a login started with a type, and loginOnStartRequest tracks the
	 * automatic one from the constructor; the two have separate branches in didReceiveResponse.
	 */
	private JsonRequest<UserInfo> loginRequest, loginOnStartRequest;
	
	private JsonRequest<UserInfo> userInfoRequest;

	private JsonRequest<LogoutResponse> logoutRequest;
	
	/**
	 * Written by setLoggedIn and read by the constructor to decide whether to log in again at
	 * start-up.
	 */
	private static final String KEY_PREF_LOGGED_IN_STATUS = "pref_logged_in_status";

	/**
	 * Null until doGalmeViaLogin(LoginType) runs; logout closes the Facebook session only when it
	 * is Facebook.
	 */
	private LoginType loginType;
	
	// The user's favorites, edited locally and synced with the server
	private Favorites favorites;
	
	/**
	 * userFavesRequest carries the login and logout favorites sync, whose response also clears map
	 * markers; storeUserFavesRequest carries plain saves.
	 */
	private JsonRequest<Favorites> userFavesRequest;
	private JsonRequest<Favorites> storeUserFavesRequest;
	
	/**
	 * Captured in call() so that onCompleted can read the access token of the session that opened.
	 */
	private Session session;

	public UserModel() {

		SharedPreferences prefs = getPreferences();
        
        if (prefs.getBoolean(KEY_PREF_LOGGED_IN_STATUS, false)) {
				
			// We're logged in, make a server request
			// to get the users information
			doGalmeViaLogin();
		}
        
        String userFavesString = prefs.getString("favorites", null);
        
        if(userFavesString != null){
        	// Private fields are excluded, matching the writer in saveFavoritesLocally, so only
        	// non-private fields round-trip through the stored string.
        	Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
        			java.lang.reflect.Modifier.PRIVATE).create();
        	
        	Favorites favorites = gson.fromJson(userFavesString, Favorites.class);
        	// createListings runs on every Favorites built from JSON here and in
        	// didReceiveResponse before it is installed.
        	favorites.createListings();
        	setUserFavorites(favorites);
        } else {
        	// With nothing saved, an empty Favorites is used so getUserFavorites does not start
        	// out null.
        	this.favorites = new Favorites();
        }
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	/**
	 * Stores the session cookie first, then persists the flag, re-fetches domains, fills the
	 * profile, notifies "logged_in", and finally posts the local favorites to the "login" sync
	 * URL.
	 */
	private void loggedIn(UserInfo info) {

		Util.Log("logged in");
		
		GalmeViaApplication app = (GalmeViaApplication) AppModel.getApplication();
		app.storeSessionCookie();

		Analytics.sendEvent("user", "authentication", "logged_in");

		setLoggedIn(true);

		AppModel.getSharedModel().getDomains();

		populateFromUserInfo(info);

		// fire notification
		Notifications.send("logged_in");
		loginUserFavorites();
	}

	public void setUserFavorites(Favorites userFaves){
		// A null argument is ignored and the previous favorites stay in place.
		if(userFaves != null){
			favorites = userFaves;	
		}
	}
	
	public Favorites getUserFavorites(){
		return favorites;
	}
	
	private void logoutUserFavorites(){
		makeUserFavesRequest("logout");
	}

	private void loginUserFavorites(){
		makeUserFavesRequest("login");
	}
	
	/**
	 * The notification goes out before the request; the posted data comes from the argument, and
	 * the favorites field changes only when the server replies.
	 */
	public void storeUserFaves(Favorites favorites){
		
		Notifications.send("notification_favorites_changed");
		
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
    			java.lang.reflect.Modifier.PRIVATE).create();
    			    	
    	HashMap<String, String> postParams = new HashMap<String, String>();
    	// Form values go out as given, so the JSON is URL-encoded here, as every other form is.
    	postParams.put("data", Util.UrlEncode(gson.toJson(favorites.data)));
		
		// The field is then replaced, so a response tagged with the older request no longer
		// matches any branch in didReceiveResponse.
		if(storeUserFavesRequest != null){
			storeUserFavesRequest.cancel();
		}
		
		storeUserFavesRequest = new JsonRequest<Favorites>(this,
				Constants.getUserFavesUrl("store"), Favorites.class,
				AsyncRequest.AsyncRequestMethod.POST, postParams);
		storeUserFavesRequest.startRequest();
    }
	
	private void makeUserFavesRequest(String suffix){
		HashMap<String, String> postParams = new HashMap<String, String>();
		// Favorites are read through the shared AppModel's user model rather than this.favorites;
		// with no data the POST goes out with empty params.
		Favorites faves = AppModel.getSharedModel().getUserModel().getUserFavorites();
		
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
    			java.lang.reflect.Modifier.PRIVATE).create();
    			    	
    	if (faves != null && faves.data != null){
    		postParams.put("data", Util.UrlEncode(gson.toJson(faves.data)));
    	}
    	// The suffix ("login" or "logout") picks the URL; the field is overwritten, so only the
    	// newest sync's response reaches its branch.
    	userFavesRequest = new JsonRequest<Favorites>(this,
    	Constants.getUserFavesUrl(suffix), Favorites.class,
		AsyncRequest.AsyncRequestMethod.POST, postParams);
    	
    	userFavesRequest.startRequest();
    }

	private void logInFailed() {
		Util.Log("failed to log in");

		// Clearing the persisted flag means the next start-up makes no automatic login.
		setLoggedIn(false);

		// fire notification
		Notifications.send("log_in_failed");
	}

	/**
	 * Mirrors loggedIn: clears the session cookie, persists false, re-fetches domains and syncs
	 * favorites against the "logout" URL.
	 */
	private void loggedOut() {
		Util.Log("logged out");

		GalmeViaApplication app = (GalmeViaApplication) AppModel.getApplication();
		app.clearSessionCookie();

		Analytics.sendEvent("user", "authentication", "logged_out");

		setLoggedIn(false);

		AppModel.getSharedModel().getDomains();

		logoutUserFavorites();
		
		// fire notification
		Notifications.send("user_logged_out");
	}

	private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(AppModel.getApplication());
	}

	private void setLoggedIn(boolean loggedIn) {

		this.loggedIn = loggedIn;

		// store login status
		SharedPreferences prefs = getPreferences();
		// commit() writes synchronously, so the flag is on disk before this returns.
		prefs.edit().putBoolean(KEY_PREF_LOGGED_IN_STATUS, loggedIn).commit();
	}

	private void populateFromUserInfo(final UserInfo userInfo) {
		displayId = userInfo.display_id;
		imageUrl = userInfo.image;
		name = userInfo.name;

		// Set this info for crash reporting
		Crashlytics.setUserIdentifier(displayId);
		Crashlytics.setUserName(userInfo.name);
	}

	public final String getDisplayId() {
		return displayId;
	}

	public final String getUserImage() {
		return imageUrl;
	}

	public final String getName() {
		return name;
	}

	/**
	 * Facebook with a saved token POSTs it; Google, or Facebook with no token, makes a GET.
	 * makeLoginUrl receives true only for Google. The cookie logging needs the default
	 * CookieHandler to be a CookieManager, or the cast throws.
	 */
	public void doGalmeViaLogin(LoginType loginType) {
		
		this.loginType = loginType;
		
		boolean includeFB = loginType == LoginType.Google;
		
		String url = Constants.makeLoginUrl(includeFB);

		Util.Log("Making Walk Score login request. Url is: " + url);

		if (loginType == LoginType.Google || mTempAccessToken == null) {
			loginRequest = new JsonRequest<UserInfo>(this, url, UserInfo.class,
					AsyncRequest.AsyncRequestMethod.GET);
		} else {
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("fbat", mTempAccessToken);

			loginRequest = new JsonRequest<UserInfo>(this, url, UserInfo.class,
					AsyncRequest.AsyncRequestMethod.POST, hash);
		}

	    CookieStore store = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
    	Util.Log("At login request beginning, cookie count " + store.getCookies().size());

		loginRequest.startRequest();
	}
	
	/**
	 * Refreshes only the profile; its response never changes the logged-in state, and a failure
	 * just drops the request reference.
	 */
	public void getUserInfo(){
		String url = Constants.makeLoginUrl(true);
		
		userInfoRequest = new JsonRequest<UserInfo>(this, url, UserInfo.class,
				AsyncRequest.AsyncRequestMethod.GET);
		
		userInfoRequest.startRequest();
	}

	/**
	 * The Facebook session is cleared at once, while local logout waits for the server's reply
	 * with result "OK".
	 */
	public void logout() {
		if(loginType == LoginType.Facebook){
			Session.getActiveSession().closeAndClearTokenInformation();
		}
		
		String url = Constants.makeLogoutUrl();

		logoutRequest = new JsonRequest<LogoutResponse>(this, url,
				LogoutResponse.class, AsyncRequest.AsyncRequestMethod.GET);

		logoutRequest.startRequest();
	}

	/**
	 * Start-up login always asks for the URL with true and uses GET, with no token.
	 */
	private void doGalmeViaLogin() {
		String url = Constants.makeLoginUrl(true);
		loginOnStartRequest = new JsonRequest<UserInfo>(this, url,
				UserInfo.class, AsyncRequest.AsyncRequestMethod.GET);

		loginOnStartRequest.startRequest();
	}

	/**
	 * Only OPENED and OPENED_TOKEN_UPDATED start the Graph user request, and CLOSED_LOGIN_FAILED
	 * reports failure; other states are ignored.
	 */
	@Override
	public void call(Session session, SessionState state, Exception exception) {
		if(state == SessionState.OPENED
				|| state == SessionState.OPENED_TOKEN_UPDATED){
			this.session = session;
			
			Request.executeMeRequestAsync(session, this);
		}
		else if ( state == SessionState.CLOSED_LOGIN_FAILED){
			Util.Log("session closed, login failed");
			logInFailed();
		}
	}

	/**
	 * Reads the token from the session stored in call(), which is where this request is started.
	 */
	@Override
	public void onCompleted(GraphUser user, Response response) {
		if(user != null){
			// Send Facebook credentials to server
			mTempAccessToken = session.getAccessToken();
			
			Util.Log("Got Facebook session");
			doGalmeViaLogin(LoginType.Facebook);
		} else {
			Util.Log("GraphUserCallback.onComplete has null user");
			logInFailed();
		}
	}

	/**
	 * Each request branch clears its field before handling the data; a UserInfo with a null error
	 * counts as success.
	 */
	@Override
	public void didReceiveResponse(Object data, Object tag) {
		if (tag == loginRequest) {

		    CookieStore store = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
	    	Util.Log("At login request end, cookie count " + store.getCookies().size());
			
			loginRequest = null;
			UserInfo info = (UserInfo) data;
			if (info.error == null) {
                loggedIn(info);
                Util.Log("Walk Score login succeeded.");
            } else {
                logInFailed();
                Util.Log("Walk Score login failed. Error: " + info.error);
            }
		} else if (tag == loginOnStartRequest) {
			loginOnStartRequest = null;
			UserInfo info = (UserInfo) data;
			if (info.error == null) {
                loggedIn(info);
                Util.Log("Walk Score login on start succeeded.");
            } else {
                logInFailed();
                Util.Log("Walk Score login on start failed. Error: " + info.error);
            }
		} else if (tag == userInfoRequest) {
			userInfoRequest = null;
			UserInfo info = (UserInfo) data;
			if (info.error == null) {
                populateFromUserInfo(info);
                Notifications.send("got_user_info");
            }
		} else if (tag == logoutRequest) {
			logoutRequest = null;

			LogoutResponse response = (LogoutResponse) data;

			if (response.result.equals("OK")) {
				loggedOut();
			}
		} else if (tag == userFavesRequest){	
			
			// Clean up the markers on the map
			if(this.favorites != null && this.favorites.getListings() != null){
				// Runs only for the login/logout sync, before the server set replaces the local
				// one: each current favorite's id is looked up among the AppModel's listings, and
				// a match is removed from the map.
				for (Listing listing : this.favorites.getListings()){
					Listing listingOnMap = AppModel.getSharedModel().getListingById(listing.getId());
					
					if (listingOnMap != null){
						listingOnMap.removeFromMap();
					}
				}
			}
			
			Favorites serverFavorites = (Favorites) data;

			if (serverFavorites != null){
				serverFavorites.createListings();
				setUserFavorites(serverFavorites);
				saveFavoritesLocally(serverFavorites);
				
				// send broadcast
				Intent intent = new Intent("notification_favorites_changed");
				// This branch broadcasts through LocalBroadcastManager directly, and the store
				// branch uses Notifications.send with the same action name.
				LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(AppModel.getContext());
				broadcastManager.sendBroadcast(intent);
			}
		} else if (tag == storeUserFavesRequest){	

			Favorites serverFavorites = (Favorites) data;
			if(serverFavorites != null){
				serverFavorites.createListings();
				setUserFavorites(serverFavorites);
				saveFavoritesLocally(serverFavorites);
				
				// send broadcast
				Notifications.send("notification_favorites_changed");
			}
		}
	}
	
	/**
	 * Writes under the "favorites" key that the constructor reads, with the same private-field
	 * exclusion.
	 */
	public void saveFavoritesLocally(Favorites favorites){
		Gson gson = new GsonBuilder().excludeFieldsWithModifiers(
    			java.lang.reflect.Modifier.PRIVATE).create();
		String favoritesString = gson.toJson(favorites);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppModel.getContext());
		prefs.edit().putString("favorites", favoritesString).commit();
	}

	// Interface callbacks
	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, Object tag) {
		// Only a failed explicit login is reported; user-info and logout failures just drop their
		// reference, and other tags are ignored.
		if (tag == loginRequest) {
			loginRequest = null;
			Util.Log("Login network request failed. Error: " + error.name());
			logInFailed();
		} else if (tag == userInfoRequest){
			userInfoRequest = null;
		} else if (tag == logoutRequest) {
			logoutRequest = null;
		}
	}
}
