package com.galmevia.neighborhoods;

import static com.galmevia.neighborhoods.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.facebook.Session;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Place;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    @After
    public void finish() {
        finishAll();
    }

    /** The device's media store, as far as handing a camera a file asks it. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable("uri", Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    static void signIn() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Session session = new Session.Builder(null).build();
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(null).setCallback(AppModel.getSharedModel().getUserModel()));
        waitFor("the login", SignInTest.loggedIn(true));
    }

    /** Add Photo, then the camera writes its picture where it was asked to. */
    static AddPhotoActivity takePhoto(MainActivity main) throws Exception {
        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_add_photo));
        Intent camera = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        java.lang.reflect.Field kept = MainActivity.class.getDeclaredField("photoUri");
        kept.setAccessible(true);
        Uri photo = (Uri) kept.get(main);
        FileOutputStream out = new FileOutputStream(new File(photo.getPath()));
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        main.onActivityResult(MainActivity.REQUEST_CODE_CAPTURE_IMAGE, Activity.RESULT_OK, null);
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddPhotoActivity.class.getName(), add.getComponent().getClassName());
        return Robolectric.buildActivity(AddPhotoActivity.class, add).setup().get();
    }

    static void done(AddPhotoActivity add) {
        add.onOptionsItemSelected(new RoboMenuItem(R.id.add_photo_menu_done));
    }

    @Test
    public void photoBecomesAPlaceWithItsComment() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startScored();
        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_add_photo));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        signIn();
        final AddPhotoActivity add = takePhoto(main);
        giveLocation(47.6201, -122.3250);
        ((EditText) add.findViewById(R.id.add_photo_place_autocomplete)).setText("Corner Cafe");
        ((EditText) add.findViewById(R.id.add_photo_description)).setText("Lovely <i>light</i>.");
        done(add);
        waitFor("the saved place", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        main.onActivityResult(4, Activity.RESULT_OK, shadowOf(add).getResultIntent());
        Intent details = shadowOf(main).getNextStartedActivity();
        Place place = details.getParcelableExtra(PlaceDetailsActivity.EXTRA_PLACE);
        assertEquals("Corner Cafe", place.name);
        assertEquals(47.6201, place.lat, 1e-6);
        final PlaceDetailsActivity page = Robolectric.buildActivity(PlaceDetailsActivity.class, details).setup().get();
        waitFor("the new comment and photo", new Callable<Boolean>() {
            public Boolean call() {
                return ((LinearLayout) page.findViewById(R.id.place_details_reviews_layout)).getChildCount() == 1
                        && page.findViewById(R.id.place_details_photo_viewer).getVisibility() == android.view.View.VISIBLE;
            }
        });
        assertEquals("Lovely light.", ListingTest.text(page.getWindow().getDecorView(), R.id.review_comment_text));
    }

    @Test
    public void failedUploadOffersRetryAndCameraNeedsStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startScored();
        signIn();
        // The server forgets the session, so every upload is refused.
        HttpURLConnection out = (HttpURLConnection) new URL(Constants.makeLogoutUrl()).openConnection();
        out.setRequestProperty("Cookie", "session=" + java.net.CookieHandler.getDefault()
                .get(new java.net.URI("http://" + Constants.domain), new java.util.HashMap<String, java.util.List<String>>())
                .get("Cookie").get(0).replaceAll(".*session=\"?([^\";]*).*", "$1"));
        out.getResponseCode();
        AddPhotoActivity add = takePhoto(main);
        giveLocation(47.6201, -122.3250);
        done(add);
        ListingTest.waitForDialog();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.photo_upload_second_step_failed), shadowOf(dialog).getMessage().toString());
        assertEquals(add.getString(R.string.photo_upload_failed_dialog_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_add_photo));
        assertEquals(main.getString(R.string.camera_need_sd), ShadowToast.getTextOfLatestToast());
    }
}
