/*
 * Uploads a photo and then attaches a place and an optional comment to it, in two POSTs to the
 * same add-place-review URL. The first POST starts as soon as a final location is known, either at
 * creation or by a "got_final_location" local broadcast. It sends the photo with a partial place
 * built from that location and a random key. The request lives in the shared AppModel, so it
 * survives recreation and is re-attached on resume. When both that upload has finished and Done
 * has been pressed, the second POST sends the chosen place, review id, provisional place and
 * comment, and its response finishes the activity. Failures either retry automatically or show a
 * retry dialog.
 */
package com.galmevia.neighborhoods;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AddPlaceReviewResponse;
import com.galmevia.neighborhoods.network.request.AsyncPhotoUpload;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.AsyncRequestListener;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.Place;
import com.galmevia.neighborhoods.network.request.PlacesAutocompleteRequest;
import com.galmevia.neighborhoods.network.request.PlacesAutocompleteResponse;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

public class AddPhotoFragment extends GalmeViaFragment implements AsyncRequestListener, JsonRequestListener, AdapterView.OnItemClickListener {
    public static final String STATE_PHOTO_URI = "photo_uri";
    public static final String STATE_PHOTO_FILE_PATH = "photo_file_path";
    /**
     * Caps retries started by failure alone. The count includes the first attempt and also uploads
     * started by Done or the dialog.
     */
    private static final int MAXIMUM_AUTOMATIC_PHOTO_UPLOAD_ATTEMPTS = 3;
    private static final String STATE_PROVISIONAL_PLACE = "provisional_place";
    private static final String PLACE_SOURCE_GOOGLE = "google";
    /**
     * Bundle key for randomKey. Saving the key keeps one rkey for every place built by this screen
     * across recreation.
     */
    private static final String STATE_RANDOM_KEY = "random_key";
    private int photoUploadAttempts;
    private Uri photoUri;
    private String filePath;
    private final String addPlaceReviewUrl = Constants.makeAddPlaceReviewUrl();
    private LatLng location;
    private AutoCompleteTextView autocompleteView;
    private ImageView imageView;
    private boolean photoUploadComplete;
    private boolean photoIsUploading;
    private Place provisionalPlace;
    private int reviewId;
    private String comment;
    private AutocompleteAdapter autocompleteAdapter;
    private boolean userClickedDone;
    private Place place;
    private String randomKey;
    private boolean haveFinalLocation;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The adapter needs the Activity as its Context, because getView casts it to Activity to
        // get a LayoutInflater.
        autocompleteAdapter = new AutocompleteAdapter(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoUri = getArguments().getParcelable(STATE_PHOTO_URI);
        filePath = (String) getArguments().getSerializable(STATE_PHOTO_FILE_PATH);
        // A fresh screen gets a new key. A recreated one restores its key and the provisional
        // place from the first upload.
        if (savedInstanceState != null) {
            provisionalPlace = savedInstanceState.getParcelable(STATE_PROVISIONAL_PLACE);
            randomKey = (String) savedInstanceState.getSerializable(STATE_RANDOM_KEY);
        } else {
            randomKey = generateRandomKey();
        }
        Context context = AppModel.getContext();
        // Both receivers stay registered until handleFinalLocation or onDestroy removes them.
        LocalBroadcastManager.getInstance(context).registerReceiver(gotFinalLocationReceiver, new IntentFilter("got_final_location"));
        LocalBroadcastManager.getInstance(context).registerReceiver(gotIntermediateLocationReceiver, new IntentFilter("got_intermediate_location"));
        LocationManager locationManager = AppModel.getSharedModel().getLocationManager();
        location = locationManager.getLocation();
        // If the location manager is not still working, its current location counts as final and
        // the upload can start right away.
        haveFinalLocation = !locationManager.isCurrentlyGettingLocation();
        if (haveFinalLocation) {
            handleFinalLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_photo, container, false);
        imageView = (ImageView) rootView.findViewById(R.id.add_photo_image);
        autocompleteView = (AutoCompleteTextView) rootView.findViewById(R.id.add_photo_place_autocomplete);
        autocompleteView.setAdapter(autocompleteAdapter);
        autocompleteView.setOnItemClickListener(this);
        Resources r = getActivity().getResources();
        Bitmap bitmap = Util.decodeSampledBitmapFromUri(photoUri, r.getDimension(R.dimen.add_photo_image_width), r.getDimension(R.dimen.add_photo_image_height));
        setImage(bitmap);
        TextWatcher autocompleteTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any typed text makes a location-based place with that text as its name. Clearing
                // the field falls back to the server's provisional place, which may still be null
                // before the first upload answers.
                String addr = s.toString();
                if (addr.length() > 0) {
                    place = makeBasicPlace(addr);
                } else {
                    place = provisionalPlace;
                }
            }
        };
        autocompleteView.addTextChangedListener(autocompleteTextWatcher);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Starts the upload or re-attaches to one already running, since the request outlives the
        // fragment in AppModel.
        uploadPhoto();
    }

    @Override
    public void onPause() {
        AsyncPhotoUpload uploadRequest = AppModel.getSharedModel().getPhotoUploadRequest();
        if (uploadRequest != null) {
            // Detaches the listener so callbacks do not reach a paused fragment. The upload is
            // cancelled only when the activity is finishing, so a rotation lets it continue.
            uploadRequest.setListener(null);
        }
        if (getActivity().isFinishing()) {
            stopUploadingPhoto();
        }
        super.onPause();
    }


    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)  {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(STATE_PROVISIONAL_PLACE, provisionalPlace);
        savedInstanceState.putSerializable(STATE_RANDOM_KEY, randomKey);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Replaces the place built by the text watcher with one naming the picked Google
        // prediction, identified by its reference in epid.
        place = new Place();
        PlacesAutocompleteResponse.Prediction p = autocompleteAdapter.getItem(position);
        place.name = p.getName();
        place.source = PLACE_SOURCE_GOOGLE;
        place.epid = p.getReference();
    }

    /**
     * Builds an 8-character key, each character drawn from a 32-character alphabet, giving 32^8 =
     * 2^40 (about 1.1 trillion) possible keys.
     */
    public static String generateRandomKey() {
        String allowedChars = "bcdefghjklmnpqrstvwxyz0123456789";
        int len = allowedChars.length();
        int keyLen = 8;
        Random random = new Random();
        String randString = "";
        for (int i=0; i<keyLen; i++) {
            int randPos = random.nextInt(len);
            char c = allowedChars.charAt(randPos);
            randString = randString + c;
        }
        return randString;
    }

    private void unregisterReceivers() {
        Context context = AppModel.getContext();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(gotFinalLocationReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(gotIntermediateLocationReceiver);
    }
    /**
     * Unregisters both receivers so no later fix changes the location after the upload has used
     * it.
     */
    private void handleFinalLocation() {
        unregisterReceivers();
        uploadPhoto();
    }
    private void setNewLocation(Intent intent) {
        // Expects "lat" and "lng" double extras in the broadcast.
        location = new LatLng(intent.getExtras().getDouble("lat"), intent.getExtras().getDouble("lng"));
    }
    
    private BroadcastReceiver gotFinalLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setNewLocation(intent);
            haveFinalLocation = true;
            handleFinalLocation();
        }
    };

    /**
     * Stores the newer location but marks it not final, which keeps startUploadingPhoto from
     * starting until the final broadcast arrives.
     */
    private BroadcastReceiver gotIntermediateLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setNewLocation(intent);
            haveFinalLocation = false;
        }
    };


    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
    }

    /**
     * When no shared request exists, a new upload starts. If the request is for another photo Uri,
     * it is cancelled and replaced. If it is for this photo and already finished, its stored
     * result is delivered to this fragment now. Otherwise this fragment becomes its listener for
     * the result still to come.
     */
    public void uploadPhoto() {
        AppModel appModel = AppModel.getSharedModel();
        AsyncPhotoUpload uploadRequest = appModel.getPhotoUploadRequest();
        if (uploadRequest == null) {
            startUploadingPhoto();
        } else {
            if (!uploadRequest.getPhotoUri().equals(photoUri)) {
                uploadRequest.cancel(true);
                startUploadingPhoto();
            }
            else if (uploadRequest.requestComplete()) {
                uploadRequest.signalListener(this);
            }
            else {
                uploadRequest.setListener(this);
            }
        }
    }
    /**
     * Reads the current location, so it is only called once one has been set.
     */
    private Place makeBasicPlace() {
        Place place = new Place();
        place.lat = location.latitude;
        place.lng = location.longitude;
        place.rkey = randomKey;
        return place;
    }
    private Place makeBasicPlace(String addr) {
        Place place = makeBasicPlace();
        if (addr != null && addr.length() > 0) {
            place.name = addr;
        }
        return place;
    }
    /**
     * Does nothing until the location is final. The final-location broadcast later calls
     * uploadPhoto, which comes back here. The request is stored in AppModel before it starts so
     * onPause and uploadPhoto can find it.
     */
    private void startUploadingPhoto() {
        if (haveFinalLocation) {
            HashMap<String, String> postArgs = new HashMap<String, String>();
            photoIsUploading = true;
            photoUploadAttempts += 1;
            provisionalPlace = makeBasicPlace();

            Gson gson = new Gson();
            postArgs.put("place", gson.toJson(provisionalPlace));
            // Marks this first POST as the partial step. The full place follows in
            // makeSecondRequest.
            postArgs.put("is_partial", "1");
            AsyncPhotoUpload uploadRequest = new AsyncPhotoUpload(this, photoUri, filePath, postArgs);
            AppModel.getSharedModel().setPhotoUploadRequest(uploadRequest);
            uploadRequest.startRequest(addPlaceReviewUrl);
        }
    }
    /**
     * Clears the shared slot after cancelling, so uploadPhoto starts a new upload next time.
     */
    private void stopUploadingPhoto() {
        Util.Log("cancelling photo upload");
        photoIsUploading = false;
        AsyncPhotoUpload uploadRequest = AppModel.getSharedModel().getPhotoUploadRequest();
        if (uploadRequest != null) {
            uploadRequest.cancel(true);
            AppModel.getSharedModel().setPhotoUploadRequest(null);
        }
    }

    public boolean photoUploaded() {
        return photoUploadComplete;
    }

    /**
     * Sends the second request if the upload is done. If an upload is running, nothing happens
     * here because didReceiveResponse sees userClickedDone and sends it then. Otherwise a new
     * upload starts.
     */
    public void handleDoneClicked() {
        userClickedDone = true;
        if (photoUploaded()) {
            makeSecondRequest();
        }
        else if (!photoIsUploading) {
            startUploadingPhoto();
        }
    }
    /**
     * Skipped if the upload has not finished or the view is gone. An empty comment becomes null
     * and is then left out of the POST.
     */
    public void makeSecondRequest() {
        if (photoUploaded()) {
            View view = getView();
            if (view != null) {
                String commentString = ((EditText) view.findViewById(R.id.add_photo_description)).getText().toString();
                if (commentString.length() <= 0) {
                    commentString = null;
                }
                comment = commentString;
                HashMap<String, String> postArgs = new HashMap<String, String>();
                Gson gson = new Gson();

                postArgs.put("place", Util.UrlEncode(gson.toJson(place)));
                postArgs.put("review_id", Integer.toString(reviewId));
                postArgs.put("provisional_place", Util.UrlEncode(gson.toJson(provisionalPlace)));
                if (comment != null) {
                    postArgs.put("comment", Util.UrlEncode(comment));
                }

                // The second POST carries the URL-encoded chosen place, the review id from the
                // first response and the provisional place, with a 20000 ms timeout.
                JsonRequest<AddPlaceReviewResponse> secondRequest = new JsonRequest<AddPlaceReviewResponse>(this, addPlaceReviewUrl, AddPlaceReviewResponse.class,
                        AsyncRequest.AsyncRequestMethod.POST, postArgs);
                secondRequest.setRequestTimeout(AsyncRequest.DEFAULT_READ_TIMEOUT_TIME);
                secondRequest.startRequest();
            }
        }
    }
    /**
     * Retry disables Done again and resumes at whichever step is missing: the second request if
     * the photo is up, or the upload itself. Cancel only re-enables Done.
     */
    private void showFailedUploadDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.photo_upload_second_step_failed);
        builder.setPositiveButton(R.string.photo_upload_failed_dialog_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((AddPhotoActivity) getActivity()).setDoneButtonEnabled(false);
                if (photoUploaded()) {
                    makeSecondRequest();
                }
                else {
                    startUploadingPhoto();
                }
            }
        });
        builder.setNegativeButton(R.string.photo_upload_failed_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ((AddPhotoActivity) getActivity()).setDoneButtonEnabled(true);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Handles the first POST's response. The server's place becomes the provisional place, and it
     * also becomes the chosen place unless the user has already given one with a name.
     */
    public void didReceiveResponse(Object output, AsyncRequest request) {
        Util.Log("Photo upload complete");
        AddPlaceReviewResponse response = (AddPlaceReviewResponse) output;
        provisionalPlace = response.place;
        if (place == null || place.name == null) {
            place = provisionalPlace;
        }
        reviewId = response.review_id;
        photoUploadComplete = true;
        photoIsUploading = false;
        if (userClickedDone) {
            makeSecondRequest();
        }
    }

    /**
     * Once Done is pressed, failure goes to the user through the dialog. Before that, the upload
     * retries itself: attempts 1 and 2 fail and restart, and after attempt 3 fails, 3 < 3 is false
     * and it stops.
     */
    public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncRequest request) {
        Util.Log("Photo upload failed");
        photoIsUploading = false;
        if (userClickedDone) {
            showFailedUploadDialog();
        }
        else if (photoUploadAttempts < MAXIMUM_AUTOMATIC_PHOTO_UPLOAD_ATTEMPTS) {
            startUploadingPhoto();
        }
    }

    public Object readResponse(InputStream responseStream, AsyncRequest request) {
        // The "\\A" delimiter makes the whole stream one token. An empty stream yields "" instead
        // of throwing.
        Scanner scanner = new Scanner(responseStream).useDelimiter("\\A");
        String responseString = scanner.hasNext() ? scanner.next() : "";
        Util.Log(Util.LogMode.VERBOSE, responseString);
        Gson gson = new Gson();
        AddPlaceReviewResponse ret = gson.fromJson(responseString, AddPlaceReviewResponse.class);
        return ret;
    }

    @Override
    public void didReceiveResponse(Object output, Object request) {
        Util.Log("photo add complete");
        AddPlaceReviewResponse response = (AddPlaceReviewResponse) output;
        // A fragment detached meanwhile, as on rotation, has no screen to hand the result to.
        if (getActivity() == null) return;
        ((AddPhotoActivity) getActivity()).gotFinalResponse(response);

    }

    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
        if (getActivity() == null) return;
        showFailedUploadDialog();
    }

    /**
     * Supplies Google place predictions for the place field, filtered by a request biased to the
     * current location.
     */
    private class AutocompleteAdapter extends ArrayAdapter<PlacesAutocompleteResponse.Prediction> implements Filterable {
        private Context context;

        public AutocompleteAdapter(Context c) {
            super(c, -1); // rows are inflated in getView
            context = c;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            AutocompleteRowHolder holder;
            // Inflates a row once and caches its two TextViews in the tag, so recycled rows skip
            // findViewById.
            if (rowView == null) {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                rowView = inflater.inflate(R.layout.fragment_autocomplete_list_row, parent, false);
                holder = new AutocompleteRowHolder();
                holder.name = (TextView) rowView.findViewById(R.id.autocomplete_row_name);
                holder.address = (TextView) rowView.findViewById(R.id.autocomplete_row_address);
                rowView.setTag(holder);
            }
            else {
                holder = (AutocompleteRowHolder) rowView.getTag();
            }
            PlacesAutocompleteResponse.Prediction p = getItem(position);
            holder.name.setText(p.getName());
            holder.address.setText(p.getAddress());
            return rowView;
        }

        class AutocompleteRowHolder {
            TextView name;
            TextView address;
        }

        @Override
        public Filter getFilter() {
            Filter myFilter = new Filter() {

                @Override
                protected Filter.FilterResults performFiltering(CharSequence constraint) {
                    PlacesAutocompleteResponse response = null;
                    if(constraint != null) {
                        PlacesAutocompleteRequest request = new PlacesAutocompleteRequest(constraint.toString(), location);
                        response = request.makeRequest();
                    }
                    Filter.FilterResults filterResults = new Filter.FilterResults();
                    List<PlacesAutocompleteResponse.Prediction> predictions = response == null ? new ArrayList<PlacesAutocompleteResponse.Prediction>() : response.getPredictions();
                    filterResults.values = predictions;
                    filterResults.count = predictions.size();
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, Filter.FilterResults results) {
                    clear();
                    for(PlacesAutocompleteResponse.Prediction p : (List<PlacesAutocompleteResponse.Prediction>) results.values) {
                        add(p);
                    }
                    // An empty result invalidates the data set, so the dropdown drops its rows
                    // instead of showing stale ones.
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    }
                    else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    PlacesAutocompleteResponse.Prediction prediction = (PlacesAutocompleteResponse.Prediction) resultValue;
                    return prediction == null ? "" : prediction.getName();
                }
            };
            return myFilter;
        }
    }
}
