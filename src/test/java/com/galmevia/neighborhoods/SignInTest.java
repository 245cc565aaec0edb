/*
 * Robolectric tests of favourites and sign-in against the local server. Hearts toggled on a
 * listing must reach the map pins, a freshly built UserModel and the favourites list. Facebook
 * sign-in must show the user and merge the device's favourites, Google sign-in must carry its
 * cookie and sign in again at the next start, and a refused login must show its dialog. The tests
 * read state through AppModel.getSharedModel(), and two helpers serve them: loggedIn builds a wait
 * condition and toggleHeart works the heart menu item.
 */
package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.model.UserModel;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    @After
    public void finish() {
        finishAll();
    }

    /**
     * Fetches the shared model anew on every call, so the condition follows a model that is
     * replaced while waiting, as after the application's onCreate at 356.
     */
    static Callable<Boolean> loggedIn(final boolean state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return AppModel.getSharedModel().getUserModel().isLoggedIn() == state;
            }
        };
    }

    /**
     * The options menu must be filled by onCreateOptionsMenu before findItem, because an empty
     * RoboMenu would give no item to select.
     */
    static void toggleHeart(ListingDetailsActivity details) {
        RoboMenu menu = new RoboMenu(details);
        details.onCreateOptionsMenu(menu);
        details.onOptionsItemSelected(menu.findItem(R.id.menu_item_fave));
    }

    @Test
    public void heartKeepsFavouritesOnDeviceMapAndList() throws Exception {
        MainActivity main = RentalsTest.findApartments();
        Listing lofts = ListingTest.listing("1_201", 47.6245, -122.3215);
        ListingDetailsActivity details = Robolectric.buildActivity(ListingDetailsActivity.class,
                new Intent().putExtra(ListingDetailsActivity.EXTRA_LISTING, lofts)).setup().get();
        toggleHeart(details);
        // The toggle records RESULT_FAVE_CHANGED; handing that result to MainActivity is what
        // recolours the listing's pin.
        assertEquals(ListingDetailsActivity.RESULT_FAVE_CHANGED, shadowOf(details).getResultCode());
        main.onActivityResult(10, ListingDetailsActivity.RESULT_FAVE_CHANGED, shadowOf(details).getResultIntent());
        assertEquals(R.drawable.pin_fave_off, RentalsTest.icon(marker(map(main), "Broadway Lofts")));
        // A UserModel built fresh still reports the favourite, so the heart is kept beyond the
        // shared model instance.
        assertTrue(new UserModel().getUserFavorites().isFavorite("1_201"));
        toggleHeart(details);
        main.onActivityResult(10, ListingDetailsActivity.RESULT_FAVE_CHANGED, shadowOf(details).getResultIntent());
        assertEquals(R.drawable.pin_norm_off, RentalsTest.icon(marker(map(main), "Broadway Lofts")));
        // A third toggle turns the heart back on without telling MainActivity, so the favourites
        // list built next holds exactly one listing.
        toggleHeart(details);

        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).setup();
        FavoritesActivity favorites = controller.get();
        ListView list = (ListView) favorites.findViewById(R.id.favorites_list_view);
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        assertEquals("1_201", ((Listing) shadowOf(favorites).getNextStartedActivity().getParcelableExtra(ListingDetailsActivity.EXTRA_LISTING)).getId());
        // getView with no recycled view builds a new row whose heart is clicked; idling the main
        // looper then runs the work that click posted.
        list.getAdapter().getView(0, null, list).findViewById(R.id.fave_icon).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.no_favorites).getVisibility());
        assertFalse(AppModel.getSharedModel().getUserModel().getUserFavorites().isFavorite("1_201"));
    }

    @Test
    public void facebookSignInShowsTheUserAndMergesFavourites() throws Exception {
        startMain();
        Listing flats = ListingTest.listing("1_202", 47.6180, -122.3230);
        // The '+' in the name checks that the merge keeps the name exactly as written and does not
        // read it as an encoded space.
        flats.getOriginalListing()[Listing.RentalAttribute.NAME.ordinal()] = "Pine Flats+Lofts";
        AppModel.getSharedModel().getUserModel().getUserFavorites().addFavorite(flats);
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        favorites.findViewById(R.id.favorites_login_button).performClick();
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        Button facebook = (Button) login.findViewById(R.id.login_button_facebook);
        facebook.performClick();
        // The button stays disabled while the login is under way.
        assertFalse(facebook.isEnabled());
        waitFor("the login", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        assertEquals(LoginActivity.RESULT_LOGGED_IN, shadowOf(login).getResultCode());
        // The login result is handed to the favourites screen by hand, as Android would do when
        // the login screen finishes.
        favorites.onActivityResult(1, LoginActivity.RESULT_LOGGED_IN, null);
        assertTrue(((TextView) favorites.findViewById(R.id.favorites_user_name)).getText().toString().startsWith("Facebook User"));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favorites_logged_in_layout).getVisibility());

        // The account takes the device's favourite; signing out leaves none and ends the session.
        waitFor("the merged favourites", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // True once the server log records a request to the favourites login path.
                return new java.util.ArrayList<String>(localserver.LocalServer.start().log).toString().contains("/api/favorites/login");
            }
        });
        Thread.sleep(200);
        // The pause and the looper idle let the merged favourites reply arrive and be applied
        // before the model is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(AppModel.getSharedModel().getUserModel().getUserFavorites().isFavorite("1_202"));
        String name = null;
        // Keeps the name of the last listing whose id is 1_202, or null if there is none.
        for (Listing l : AppModel.getSharedModel().getUserModel().getUserFavorites().getListings()) name = l.getId().equals("1_202") ? l.getName() : name;
        assertEquals("Pine Flats+Lofts", name);
        favorites.findViewById(R.id.favorites_logout_button).performClick();
        waitFor("the logout", loggedIn(false));
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favorites_logged_out_layout).getVisibility());
        // After logout, the favourites are expected to empty.
        waitFor("the server's favourites", new Callable<Boolean>() {
            public Boolean call() {
                return AppModel.getSharedModel().getUserModel().getUserFavorites().getListings().isEmpty();
            }
        });
    }

    @Test
    public void googleSignInCarriesItsCookieAndSignsInAgainAtTheNextStart() throws Exception {
        startMain();
        GoogleLoginActivity google = Robolectric.buildActivity(GoogleLoginActivity.class).setup().get();
        WebView web = google.webView;
        assertEquals(Constants.makeGoogleLoginUrl(), shadowOf(web).getLastLoadedUrl());
        // The person signs in on the page; the WebView keeps the cookie it sets and follows the redirect.
        HttpURLConnection page = (HttpURLConnection) new URL(Constants.makeGoogleLoginUrl() + "?name=Ann+Lee").openConnection();
        // Redirects are turned off so the 302 and its Set-Cookie header can be read directly.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        // Only the name=value part before the first ';' is kept, which drops attributes such as
        // Path.
        String cookie = page.getHeaderField("Set-Cookie").split(";")[0];
        android.webkit.CookieManager.getInstance().setCookie(Constants.domain, cookie);
        String done = page.getHeaderField("Location");
        HttpURLConnection ajax = (HttpURLConnection) new URL(done).openConnection();
        ajax.setRequestProperty("Cookie", cookie);
        assertEquals(200, ajax.getResponseCode());
        // If the client does not take over the redirect target, the page-finished callback is
        // sent, as a real WebView would do after loading it.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done)) {
            shadowOf(web).getWebViewClient().onPageFinished(web, done);
        }
        assertEquals(GoogleLoginActivity.RESULT_LOGGED_IN, shadowOf(google).getResultCode());
        waitFor("the login", loggedIn(true));
        assertEquals("Ann Lee", AppModel.getSharedModel().getUserModel().getName());

        // A reply to no request of the user model changes nothing.
        UserInfo stranger = new UserInfo();
        stranger.name = "Stranger";
        // The second argument is a new Object that matches no request the user model made, so the
        // reply must be ignored.
        AppModel.getSharedModel().getUserModel().didReceiveResponse(stranger, new Object());
        assertEquals("Ann Lee", AppModel.getSharedModel().getUserModel().getName());

        // Running the application's onCreate again stands for a new start: the user is logged out
        // at first, then expected to log in again as Ann Lee.
        RuntimeEnvironment.getApplication().onCreate();
        assertFalse(AppModel.getSharedModel().getUserModel().isLoggedIn());
        waitFor("the login at start", loggedIn(true));
        assertEquals("Ann Lee", AppModel.getSharedModel().getUserModel().getName());
    }

    @Test
    public void refusedLoginShowsItsDialogAndEnablesTheButtons() throws Exception {
        startMain();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Button google = (Button) login.findViewById(R.id.login_button_google);
        google.performClick();
        assertFalse(google.isEnabled());
        // The Google page ends without a session cookie.
        GoogleLoginActivity page = Robolectric.buildActivity(GoogleLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        // The completion URL is reached with no session cookie stored in this test, so the login
        // that follows is expected to be refused.
        shadowOf(page.webView).getWebViewClient().shouldOverrideUrlLoading(page.webView, "http://" + Constants.domain + "/auth/openid/login_ajax");
        // The result claims success, but the refusal dialog must still appear and the Google
        // button must be enabled again.
        login.onActivityResult(303, GoogleLoginActivity.RESULT_LOGGED_IN, null);
        waitFor("the refusal", new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals(login.getString(R.string.log_in_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(google.isEnabled());
    }
}
