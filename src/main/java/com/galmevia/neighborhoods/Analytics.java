/*
 * Static helpers that send analytics: setTracker stores a Google Analytics tracker once, and
 * sendEvent and sendTiming then pass category, action, label and value strings to it. The
 * constants below are the strings those calls expect. Calls made before setTracker find a null
 * tracker; the NullPointerException is caught and logged to Crashlytics, so nothing is sent.
 * Facebook events take a separate path through the logger held by the shared AppModel, and are
 * skipped when that logger is null.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.facebook.AppEventsLogger;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.galmevia.neighborhoods.model.AppModel;

public class Analytics {
    /**
     * Null until setTracker runs; sendEvent and sendTiming depend on catching the resulting
     * NullPointerException rather than checking for it.
     */
    private static Tracker tracker;

    /**
     * Action names sent as the action argument. ACTION_FLOOR_PLAN_CHECK_AVAILABILITY_TAPPED and
     * ACTION_FOLLOW_ON_LEAD_CHECK_AVAILABILITY_TAPPED hold the same text, so only the category
     * tells those two events apart.
     */
    public static final String ACTION_NEIGHBORHOOD = "Neighborhood Pressed";
    public static final String ACTION_DRAWER_VIEW = "Drawer View";
    public static final String ACTION_RATE_THIS_APP = "Rate This App Pressed";
    public static final String ACTION_FEEDBACK = "Feedback Pressed";
    public static final String ACTION_GET_SCORES = "Get Scores Pressed";
    public static final String ACTION_ADD_FAVORITE = "Favorite Added";
    public static final String ACTION_REMOVE_FAVORITE = "Favorite Removed";
    public static final String ACTION_YELP_REVIEW = "Yelp Review";
    public static final String ACTION_BADGES_TAPPED = "Badges Tapped";
    public static final String ACTION_SHARE_TAPPED = "Share Tapped";
    public static final String ACTION_GET_DIRECTIONS = "Get Directions";
    public static final String ACTION_CALL = "Call";
    public static final String ACTION_ADDRESS_SEARCH_FAILED = "Address Search Failed";
    public static final String ACTION_LEAD_GEN_FAIL = "Lead Gen Submit Request Failed";
    public static final String ACTION_CONTACT_TAPPED = "Contact Tapped";
    public static final String ACTION_PLACE_PAGE_VIEW = "Place Page View";
    public static final String ACTION_SEARCH_LOCATION = "Search Location";
    public static final String ACTION_BUTTON_PRESS = "button_press";
    public static final String ACTION_SHOWN = "Shown";
    public static final String ACTION_SELECTED = "Action Selected";
    public static final String ACTION_AUTH = "authentication";
    public static final String ACTION_DO_SEARCH = "do_search";
    public static final String ACTION_MAP_INTERACTION = "map_interaction";
    public static final String ACTION_FIND_RENTALS_BUTTON_CLICK = "Find Rentals Button Click";
    public static final String ACTION_WALK_SCORE_MAP_VIEW = "Walk Score Map View";
    public static final String ACTION_RENTALS_MAP_VIEW = "Rentals Map View";
    public static final String ACTION_LISTING_PAGE_VIEW = "Listing Page View";
    public static final String ACTION_FOLLOW_ON_LEAD_PAGE_VIEW = "Follow On Lead Page View";
    public static final String ACTION_FLOOR_PLAN_VIEWER_PAGE_VIEW = "Floor Plan Viewer Page View";
    public static final String ACTION_FLOOR_PLAN_TAPPED = "Floor Plan Tapped";
    public static final String ACTION_FLOOR_PLAN_CHECK_AVAILABILITY_TAPPED = "Check Availability Tapped";
    public static final String ACTION_FULL_SCREEN_PHOTO_SLIDESHOW = "Full Screen Photo Slideshow";
    public static final String ACTION_BADGE_CLICK = "Badge Click";
    public static final String ACTION_COMMUTE_BUTTON_CLICK = "Commute Button Click";
    public static final String ACTION_COMMUTE_SWITCH_TOGGLED = "Commute Switch Toggled";
    public static final String ACTION_COMMUTE_ADDRESS_ENTERED = "Commute Address Entered";
    public static final String ACTION_COMMUTE_MODE_CHANGED = "Commute Mode Changed";
    public static final String ACTION_DROP_DOWN_MENU_SELECTED = "Drop Down Menu Selected";
    public static final String ACTION_SHOW_WALK_SCORE_BUTTON_CLICK = "Show Walk Score Button Click";
    public static final String ACTION_FIND_APARTMENTS = "Find Apartments Pressed";
    public static final String ACTION_ACTION_BAR_BUTTON = "Action Bar Button";
    public static final String ACTION_SHOW_MORE = "Show More Tapped";
    public static final String ACTION_SHOW_LESS = "Show Less Tapped";
    public static final String ACTION_FOLLOW_ON_LEAD_CHECK_AVAILABILITY_TAPPED = "Check Availability Tapped";
    public static final String ACTION_FOLLOW_ON_LEAD_LISTING_TAPPED = "Listing Tapped";
    public static final String ACTION_FOLLOW_ON_LEAD_CANCEL_TAPPED = "Cancel Tapped";
    public static final String ACTION_SET_BEDS_RANGE = "set beds range";
    public static final String ACTION_SET_RENT_RANGE = "set rent range";
    public static final String ACTION_SET_WALK_SCORE_RANGE = "set Walk Score range";

    /**
     * Category names. CATEGORY_FAVORITES has the same text as LABEL_FAVORITES, but the two go in
     * different argument slots.
     */
    public static final String CATEGORY_DRAWER = "Drawer";
    public static final String CATEGORY_FAVORITES = "Favorites";
    public static final String CATEGORY_NETWORKING_ERROR = "NetworkingFailures";
    public static final String CATEGORY_PLACE_DETAILS = "Place Details";
    public static final String CATEGORY_USER = "user";
    public static final String CATEGORY_RATING_PROMPT = "Rating Prompt";
    public static final String CATEGORY_ADD_PHOTO = "add_photo";
    public static final String CATEGORY_UI = "ui_action";
    public static final String CATEGORY_RENTAL_DETAILS = "Rental Details";
    public static final String CATEGORY_FOLLOW_ON_LEAD = "Follow On Lead";
    public static final String CATEGORY_FLOOR_PLAN_VIEWER = "Floor Plan Viewer";
    public static final String CATEGORY_RENTALS_MAP = "Rentals Map";
    public static final String CATEGORY_WALK_SCORE_MAP = "Walk Score Map";
    public static final String CATEGORY_PARTNER_TRACKING = "Partner Tracking";
    public static final String CATEGORY_RENTAL_FILTER = "Rental Filter";
    public static final String CATEGORY_TRAVEL_TIME_DIALOG = "Travel Time Dialog";

    public static final String NAME_PHOTO_UPLOAD = "photo_upload";

    public static final String LEAD_GEN_SUBMIT = "Lead Gen Submit";
    public static final String LEAD_GEN_VIEW = "Lead Gen Form View";

    /**
     * Label names, passed as the third argument of sendEvent or as the label of a Facebook event.
     */
    public static final String LABEL_HOOD = "Hood";
    public static final String LABEL_LIST = "List";
    public static final String LABEL_MAP = "Map";
    public static final String LABEL_DETAILS_VIEW = "Details View";
    public static final String LABEL_FAVORITES = "Favorites";
    public static final String LABEL_ME = "Me";
    public static final String LABEL_WEB = "Details Click";
    public static final String LABEL_PHONE = "Mobile App Phone Call";
    public static final String LABEL_RATING_STARTED = "Rating Started";
    public static final String LABEL_DECLINED = "Declined";
    public static final String LABEL_REMIND_LATER = "Remind Later";
    public static final String LABEL_CONTACT_WEB = "Web";
    public static final String LABEL_SEARCH = "Search";
    public static final String LABEL_LOCATE = "locate";
    public static final String LABEL_LONG_HOLD = "long_hold";
    public static final String LABEL_ADD_PHOTO = "Add Photo";
    public static final String LABEL_LOGIN = "login";
    public static final String LABEL_LOGGED_IN = "logged_in";
    public static final String LABEL_LOGGED_OUT = "logged_out";
    public static final String LABEL_LEAD_GEN = "Lead Gen";
    public static final String LABEL_ADD_PHOTO_DONE = "add_photo_done";
    public static final String LABEL_APP_SETTINGS = "app_settings";
    public static final String LABEL_RENTALS_BUTTON = "rental_button_click";
    public static final String LABEL_WALK_SCORE_BUTTON = "walk_score_button_click";
    public static final String LABEL_FOLLOW_ON_LEAD_GEN_SHOWN = "Follow On Lead Gen Shown";
    public static final String LABEL_FOLLOW_ON_LEAD_GEN_SUBMIT = "Follow On Lead Gen Submit";
    public static final String LABEL_BACK_BUTTON_TAPPED = "back button tapped";
    public static final String LABEL_FIND_RENTALS_BUTTON_TAPPED = "find rentals button tapped";
	public static final String LABEL_RESET_BUTTON_TAPPED = "reset button tapped";
    public static final String LABEL_HOME_BUTTON_TAPPED = "home button tapped";
    public static final String LABEL_LOG_IN = "Log In Click";
    public static final String LABEL_LOG_OUT = "Log Out Click";
    public static final String LABEL_FILTERS = "Filters";
    public static final String LABEL_TOGGLE_OFF = "Off";
    public static final String LABEL_TOGGLE_ON = "On";

    /**
     * Long constants of the type taken by the value argument of sendEvent.
     */
    public static final long VALUE_FACEBOOK = 0;
    public static final long VALUE_GOOGLE = 1;

    /**
     * The private constructor means Analytics is never instantiated; every member is static.
     */
    private Analytics() {
    }

    /**
     * Takes the GoogleAnalytics singleton for the context and gets the tracker for the
     * ga_trackingId string resource. Calling it again replaces the stored tracker.
     */
    public static void setTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        tracker = analytics.getTracker(context.getString(R.string.ga_trackingId));
    }

    /**
     * Send user interaction events to Google Analytics, but don't allow crashes if not ready.
     */
    public static void sendEvent(String category, String action, String label, Long value) {
        // Only NullPointerException is caught. That covers an unset tracker, but an NPE raised
        // inside the tracker is also logged and swallowed. Other exceptions still reach the
        // caller.
        try {
            tracker.sendEvent(category, action, label, value);
        } catch (NullPointerException e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Sends the event with a null value, so no numeric value goes with it.
     */
    public static void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, null);
    }

    /**
     * Argument order is category, interval value, name, and the fourth argument, the label, is
     * always null. Failure handling matches sendEvent.
     */
    public static void sendTiming(String category, long value, String name){
    	try {
    		tracker.sendTiming(category, value, name, null);
		} catch (NullPointerException e) {
    		Crashlytics.logException(e);
    	}
    }

    /**
     * Does nothing when the shared model has no Facebook logger. The Bundle always carries an
     * "action" key, and a null action is stored as an empty string. The label is stored as given,
     * even when null.
     */
    public static void sendFacebookEvent(String eventName, String action, String label) {
        AppEventsLogger logger = AppModel.getSharedModel().getFacebookEventLogger();
        if (logger != null) {
            Bundle parameters = new Bundle();
            if (action == null) {
                action = "";
            }
            parameters.putString("action", action);
            parameters.putString("label", label);
            logger.logEvent(eventName, parameters);
        }
    }
}
