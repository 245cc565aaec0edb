/*
 * Names the app's local broadcast actions and wraps LocalBroadcastManager, bound to the
 * application context, to send, register and unregister receivers. Broadcasts sent here carry no
 * extras, and register listens for one action per call.
 */
package com.galmevia.neighborhoods;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.galmevia.neighborhoods.model.AppModel;

public class Notifications {
	public static final String	loggedIn							= "logged_in";
	public static final String	USER_LOGGED_OUT						= "user_logged_out";
	public static final String	logInFailed							= "log_in_failed";
	public static final String	LISTING_EXTRA						= "listing";
	public static final String	FAVORITES_CHANGED					= "notification_favorites_changed";
	public static final String	USER_REVIEWS_REQUEST_FAILED			= "user_reviews_request_failed";
	public static final String	USER_REVIEWS_MODIFIED				= "user_reviews_modified";
	public static final String	SHOW_LISTING_DETAILS				= "notification_show_listing";
	public static final String	GOT_USER_INFO						= "got_user_info";
	public static final String	GOT_REQUEST_DOMAINS					= "got_request_domains";
	public static final String	GOT_NEW_USER_REVIEWS				= "got_new_user_reviews";

	/**
	 * Private so the class serves only as a holder of constants and static helpers.
	 */
	private Notifications() {
	}

	public static void send(String type) {
		Intent intent = new Intent(type);
		LocalBroadcastManager.getInstance(AppModel.getContext()).sendBroadcast(intent);
	}

	public static void register(BroadcastReceiver receiver, String type) {
		LocalBroadcastManager.getInstance(AppModel.getContext()).registerReceiver(receiver, new IntentFilter(type));
	}

	/**
	 * Removes the receiver from every action it was registered for, so a receiver registered twice
	 * needs only one call.
	 */
	public static void unregister(BroadcastReceiver receiver) {
		LocalBroadcastManager.getInstance(AppModel.getContext()).unregisterReceiver(receiver);
	}
}
