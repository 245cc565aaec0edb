/*
 * Covers adding a photo from the main screen. Signed out, the add-photo menu leads to login;
 * signed in, it starts a chooser whose camera or gallery result opens AddPhotoActivity, and
 * finishing there saves a place and its comment through the local server. A content provider
 * registered under the MediaStore authority answers the calls the app makes while preparing a
 * camera file or resolving a picked image. signIn opens a session whose callback is the app's user
 * model and waits for the login; the last test then ends the server session so the upload fails,
 * and unmounts storage.
 */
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
import org.robolectric.RuntimeEnvironment;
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

    /** The device's media store, as far as handing a camera a file and a picked image ask it. */
    public static class MediaStoreProvider extends android.content.ContentProvider {
        /**
         * The file a picked image resolves to; null makes every query return an empty cursor,
         * which is how an image the store no longer lists appears.
         */
        static File picked;

        /**
         * Ignores the method and arguments and answers every call with the same content URI under
         * the key uri.
         */
        public android.os.Bundle call(String method, String arg, android.os.Bundle extras) {
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable("uri", Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        public boolean onCreate() { return true; }
        /**
         * The row holds one value, so it fits only a one-column projection; a wider projection
         * makes addRow throw, and a null projection makes the cursor constructor fail.
         */
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(p);
            if (picked != null) cursor.addRow(new Object[]{picked.getPath()});
            return cursor;
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        /**
         * Writes change nothing: insert gives null, and delete and update report zero rows.
         */
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registering the provider first means the app's media store calls reach it during the tests
     * that follow.
     */
    static void signIn() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Session session = new Session.Builder(null).build();
        Session.setActiveSession(session);
        session.openForRead(new Session.OpenRequest(null).setCallback(AppModel.getSharedModel().getUserModel()));
        waitFor("the login", SignInTest.loggedIn(true));
    }

    static void writePicture(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value of 100 has no effect on the 40 by 30 image.
        android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** Add Photo offers the gallery and the camera; the camera writes its picture where it was asked to, or a picked image comes back. */
    static AddPhotoActivity takePhoto(MainActivity main, Uri picked) throws Exception {
        // The chooser's main intent is a gallery pick, and its first initial intent is the camera
        // capture.
        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_add_photo));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // photoUri is private, read by reflection so the test can write a real image where the
        // camera was told to.
        java.lang.reflect.Field kept = MainActivity.class.getDeclaredField("photoUri");
        kept.setAccessible(true);
        Uri photo = (Uri) kept.get(main);
        writePicture(new File(photo.getPath()));
        // A null result intent stands for a camera that wrote to photoUri; an intent with data
        // stands for a gallery pick, and the next check expects AddPhotoActivity to carry
        // whichever URI applies.
        main.onActivityResult(MainActivity.REQUEST_CODE_CAPTURE_IMAGE, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(picked == null ? photo : picked, add.getParcelableExtra(AddPhotoActivity.EXTRA_PHOTO_URI));
        assertEquals(AddPhotoActivity.class.getName(), add.getComponent().getClassName());
        return Robolectric.buildActivity(AddPhotoActivity.class, add).setup().get();
    }

    static void done(AddPhotoActivity add) {
        add.onOptionsItemSelected(new RoboMenuItem(R.id.add_photo_menu_done));
    }

    @Test
    public void photoBecomesAPlaceWithItsComment() throws Exception {
        // External storage must be mounted, or the menu shows the need-storage toast, as the last
        // test checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startScored();
        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_add_photo));
        // Before sign-in, the menu only starts the login screen.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        signIn();
        final AddPhotoActivity add = takePhoto(main, null);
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
        // Handing the add screen's result back to main makes it start the place details screen for
        // the saved place.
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
        // The comment was typed with markup tags, yet the review shows plain words, so the tags
        // are not displayed as literal text.
        assertEquals("Lovely light.", ListingTest.text(page.getWindow().getDecorView(), R.id.review_comment_text));
    }

    @Test
    public void galleryPhotoGoesToThePickedSuggestion() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startScored();
        signIn();
        // The picked file lives in the cache directory; query rows report its path.
        MediaStoreProvider.picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        writePicture(MediaStoreProvider.picked);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The lambda wraps FileNotFoundException because the supplier cannot throw checked
        // exceptions; reading the picked URI then streams the file written above.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new java.io.FileInputStream(MediaStoreProvider.picked);
            } catch (java.io.FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        final AddPhotoActivity add = takePhoto(main, picked);
        // A drawable on the image view shows the picked stream was read into a picture.
        assertNotNull(((android.widget.ImageView) add.findViewById(R.id.add_photo_image)).getDrawable());
        giveLocation(47.6201, -122.3250);
        final android.widget.AutoCompleteTextView field = (android.widget.AutoCompleteTextView) add.findViewById(R.id.add_photo_place_autocomplete);
        field.setText("Broadway Ma");
        ((android.widget.Filterable) field.getAdapter()).getFilter().filter("Broadway Ma");
        waitFor("the suggestions", new Callable<Boolean>() {
            public Boolean call() {
                return field.getAdapter().getCount() > 0;
            }
        });
        // Choosing position 0 must select the suggestion with name Broadway Market and id 101;
        // null parent and view are enough for the listener.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) add.findViewById(R.id.add_photo_description)).setText("Fresh bread.");
        done(add);
        waitFor("the saved place", new Callable<Boolean>() {
            public Boolean call() {
                return add.isFinishing();
            }
        });
        Place place = shadowOf(add).getResultIntent().getParcelableExtra(AddPhotoActivity.EXTRA_PLACE);
        assertEquals("Broadway Market", place.name);
        assertEquals(101, (int) place.id);
    }

    @Test
    public void failedUploadOffersRetryAndCameraNeedsStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startScored();
        signIn();
        // The server forgets the session, so every upload is refused.
        HttpURLConnection out = (HttpURLConnection) new URL(Constants.makeLogoutUrl()).openConnection();
        // Takes the session value out of the Cookie header the default CookieHandler holds for the
        // app's domain: the pattern drops everything through session= and an optional quote and
        // keeps the characters up to the next quote or semicolon, so a header with session="abc";
        // gives abc.
        out.setRequestProperty("Cookie", "session=" + java.net.CookieHandler.getDefault()
                .get(new java.net.URI("http://" + Constants.domain), new java.util.HashMap<String, java.util.List<String>>())
                .get("Cookie").get(0).replaceAll(".*session=\"?([^\";]*).*", "$1"));
        // Reading the response code is what actually sends the logout request.
        out.getResponseCode();
        AddPhotoActivity add = takePhoto(main, null);
        // A camera that answers with an empty intent took the photo too.
        main.onActivityResult(MainActivity.REQUEST_CODE_CAPTURE_IMAGE, Activity.RESULT_OK, new Intent());
        // photoUri is unchanged, so the URI matches the one from the earlier capture.
        assertEquals(add.getIntent().getParcelableExtra(AddPhotoActivity.EXTRA_PHOTO_URI), shadowOf(main).getNextStartedActivity().getParcelableExtra(AddPhotoActivity.EXTRA_PHOTO_URI));
        // A picked image the media store no longer lists is not found.
        MediaStoreProvider.picked = null;
        main.onActivityResult(MainActivity.REQUEST_CODE_CAPTURE_IMAGE, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/9")));
        assertEquals(main.getString(R.string.captured_image_not_found), ShadowToast.getTextOfLatestToast());
        giveLocation(47.6201, -122.3250);
        done(add);
        // The upload with the forgotten session fails at its second step, and the alert offers a
        // retry button.
        ListingTest.waitForDialog();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(add.getString(R.string.photo_upload_second_step_failed), shadowOf(dialog).getMessage().toString());
        assertEquals(add.getString(R.string.photo_upload_failed_dialog_retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // With storage unmounted the menu shows the need-storage toast instead of starting the
        // chooser.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        main.onOptionsItemSelected(menu(main).findItem(R.id.menu_add_photo));
        assertEquals(main.getString(R.string.camera_need_sd), ShadowToast.getTextOfLatestToast());
    }
}
