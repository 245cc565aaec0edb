/*
 * A dialog that sets the commute origin and travel mode for the MainActivity's commute view. The
 * address text, switch state and mode label are saved in SharedPreferences when the dialog closes
 * and restored when it opens. The commute switch and the mode radio group keep each other in step:
 * turning the switch on selects a mode, choosing a mode turns the switch on, and turning it off
 * clears the mode. When the dialog closes with the switch on, the entered text becomes
 * coordinates: the map centre, typed "lat,lng" numbers, or an address geocoded by a JsonRequest
 * whose reply arrives in didReceiveResponse. Once coordinates are known,
 * MainActivity.turnOnCommute is called.
 */
package com.galmevia.neighborhoods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import com.google.android.gms.maps.model.LatLng;
import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.model.GetData;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;

import java.util.Locale;
import java.util.regex.Pattern;

public class TravelTimeDialog extends DialogFragment implements JsonRequestListener {
    /**
     * This is assigned in onCreateDialog before restoreDialog runs. That order matters because
     * restoring the switch fires its listener, which reads these prefs.
     */
    private SharedPreferences prefs;

    private MainActivity activity;
    private Dialog dialog;
    private EditText addressText;
    private RadioGroup transitModeRadioGroup;
    private Switch commuteSwitch;
    /**
     * Holds the localized label of the transit button. It is used to map that label back to the
     * query value "transit".
     */
    private String transit;
    /**
     * Tells didReceiveResponse whether the geocode reply should fill in the address text, or
     * should start the commute.
     */
    private boolean useCurrentLocation;
    /**
     * Holds the latest geodata request, so a reply can be matched to it by identity.
     */
    private JsonRequest<GetData> getGeoDataRequest;

    /**
     * Marker text that the location button puts in the address field. It means "use the map
     * centre" instead of a typed address.
     */
    private static final String CURRENT_MAP_LOCATION = "Current Map Location";
    /**
     * A latitude and longitude such as "47.6,-122.3", which goes down the coordinate path; any
     * other text is geocoded as an address.
     */
    private static final Pattern LAT_LNG_PATTERN = Pattern.compile("-?[0-9]*\\.?[0-9]+,-?[0-9]*\\.?[0-9]+");

    private final String ACTIVITY_PREFERENCES_NAME = "TravelTimeDialogPrefs";
    private final String ADDRESS = "address";
    private final String TRANSIT_MODE = "transitMode";
    private final String COMMUTE_ON = "commuteOn";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = inflater.inflate(R.layout.commute_dialog, null);

        addressText = (EditText) view.findViewById(R.id.commute_address);
        activity = (MainActivity) getActivity();
        transitModeRadioGroup = (RadioGroup) view.findViewById(R.id.transit_mode);
        commuteSwitch = (Switch) view.findViewById(R.id.commute_switch);
        commuteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A checked id of -1 means no mode is selected. Turning the switch on then selects
                // the saved mode, or driving if none was saved.
                if (isChecked && transitModeRadioGroup.getCheckedRadioButtonId() == -1) {
                    if (prefs.contains(TRANSIT_MODE)) {
                        String mode = prefs.getString(TRANSIT_MODE, "");
                        transitModeRadioGroup.check(getTransitButtonIdFromString(mode));
                    } else {
                        transitModeRadioGroup.check(R.id.drive_button);
                    }
                } else if (!isChecked) {
                    // Turning the switch off clears the mode. clearCheck calls the group listener
                    // with -1, which is ignored, so the switch is not turned back on.
                    transitModeRadioGroup.clearCheck();
                }

                Analytics.sendEvent("Travel Time Dialog",
                        "Commute Switch Toggled",
                        isChecked ? "On" : "Off");
            }
        });

        transitModeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId != -1) {
                    RadioButton button = (RadioButton) group.findViewById(checkedId);
                    if(button != null && button.isChecked()) {
                        Analytics.sendEvent("Travel Time Dialog",
                                "Commute Mode Changed",
                                button.getText().toString());

                        // Choosing a mode turns the commute on. If the switch is already on,
                        // setChecked does not call its listener again, so the two listeners do not
                        // loop.
                        commuteSwitch.setChecked(true);
                    }
                }
            }
        });

        builder.setView(view);
        dialog = builder.create();

        ImageView exitButton = (ImageView) view.findViewById(R.id.exit_dialog);

        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TravelTimeDialog.this.dialog.dismiss();
            }
        });

        ImageView locationButton = (ImageView) view.findViewById(R.id.location_button);

        locationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the cursor at the end of the marker text so the user can edit or replace
                // it.
                addressText.setText(CURRENT_MAP_LOCATION);
                addressText.setSelection(addressText.getText().length());
            }
        });

        transit = getString(R.string.transit);
        prefs = AppModel.getContext().getSharedPreferences(ACTIVITY_PREFERENCES_NAME, Context.MODE_PRIVATE);
        restoreDialog();

        return dialog;
    }

    private void restoreDialog() {
        addressText.setText(prefs.getString(ADDRESS, ""));
        addressText.setSelection(addressText.getText().length());
        // Setting the switch can already select a mode through its listener. The next lines then
        // replace that choice with the saved one.
        commuteSwitch.setChecked(prefs.getBoolean(COMMUTE_ON, false));
        if (commuteSwitch.isChecked() && prefs.contains(TRANSIT_MODE)) {
            String mode = prefs.getString(TRANSIT_MODE, "");
            transitModeRadioGroup.check(getTransitButtonIdFromString(mode));
        }
    }

    /**
     * Maps a saved button label back to a button id by comparing it with the localized strings.
     * For example, the walk label gives walk_button, and an unknown or empty label falls back to
     * drive_button.
     */
    private int getTransitButtonIdFromString(String mode) {
        return (mode.equals(getResources().getString(R.string.transit)) ? R.id.transit_button :
                    (mode.equals(getResources().getString(R.string.walk)) ? R.id.walk_button :
                        (mode.equals(getResources().getString(R.string.bike)) ? R.id.bike_button : R.id.drive_button)));
    }

    private void saveDialog() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ADDRESS, addressText.getText().toString());
        editor.putBoolean(COMMUTE_ON, commuteSwitch.isChecked());

        int selectedId = transitModeRadioGroup.getCheckedRadioButtonId();
        if (selectedId != -1) {
            // Saves the button's visible text, not its id. getTransitButtonIdFromString turns that
            // text back into an id.
            editor.putString(TRANSIT_MODE, ((RadioButton) dialog.findViewById(selectedId)).getText().toString());
        }
        editor.commit();
    }

    /**
     * Returns null until onCreateDialog has created the text field.
     */
    public String getAddress() {
        return addressText != null ? addressText.getText().toString() : null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (commuteSwitch.isChecked()) {
            String query = addressText.getText().toString();
            Analytics.sendEvent("Travel Time Dialog",
                    "Commute Address Entered",
                    query);
            String url;
            // For the marker text, the commute starts at once from the map centre. The geodata
            // request here only reverse-geocodes that point so the real address can be shown.
            if (query.equals(CURRENT_MAP_LOCATION)) {
                useCurrentLocation = true;
                LatLng mapCenter = activity.getMapCenter();
                url = Constants.makeGetDataUrl(mapCenter.latitude, mapCenter.longitude, "gd");
                getGeoDataRequest = new JsonRequest<GetData>(this, url, GetData.class);

                makeTransitDataRequest(mapCenter);
            } else {
                useCurrentLocation = false;
                // Text such as "47.6,-122.3" is parsed into coordinates directly. A space after
                // the comma stops the pattern from matching, so that text is geocoded as an
                // address instead.
                if (LAT_LNG_PATTERN.matcher(query).matches()) {
                    String[] latLng = query.split(",");
                    url = Constants.makeGetDataUrl(
                            Double.parseDouble(latLng[0]),
                            Double.parseDouble(latLng[1]),
                            "gd"
                    );
                } else {
                    url = Constants.makeGetDataUrl(Util.UrlEncode(query), "gd");
                }
            }
            // The reply comes back asynchronously in didReceiveResponse. For typed text, that
            // callback is what finally starts the commute.
            getGeoDataRequest = new JsonRequest<GetData>(this, url, GetData.class);
            getGeoDataRequest.startRequest();
        } else {
            activity.turnOffCommute();
        }

        // Saves in both branches, after the request has been started. In the map-centre case, this
        // saves the marker text until the reply replaces it.
        saveDialog();
        super.onDismiss(dialog);
    }

    private String getTransitQueryString(String mode) {
        // The localized transit label becomes "transit", and any other label is lowercased in the
        // US locale. For example, a label "Walk" gives "walk".
        return (mode.equals(transit) ? "transit" : mode.toLowerCase(Locale.US));
    }

    private void makeTransitDataRequest(LatLng latLng) {
        if (latLng != null) {
            int selected = transitModeRadioGroup.getCheckedRadioButtonId();
            // Whenever the switch is on, a mode is selected, because turning the switch on makes
            // its listener pick one.
            RadioButton selectedModeButton = (RadioButton) dialog.findViewById(selected);
            String selectedMode = selectedModeButton.getText().toString();
            activity.turnOnCommute(getTransitQueryString(selectedMode), latLng.latitude, latLng.longitude);
        }
    }

    @Override
    public void didReceiveResponse(Object response, Object request) {
        // Replies to any other request object are ignored.
        if (request == getGeoDataRequest) {
            GetData geoDataResponse = (GetData) response;
            if (geoDataResponse.error != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.walk_score_address_search_failed_title);
                builder.setMessage(R.string.walk_score_address_search_failed_message);
                builder.setPositiveButton(R.string.ok, null);
                AlertDialog alert = builder.create();
                alert.show();

                Analytics.sendEvent("Travel Time Dialog",
                        "Address Search Failed",
                        addressText.getText().toString());
            } else {
                if (geoDataResponse.gd != null) {
                    if (useCurrentLocation) {
                        addressText.setText(geoDataResponse.gd.display_address);
                        // Also writes the resolved address to prefs. Without this, the marker text
                        // that saveDialog stored would remain.
                        prefs.edit().putString(ADDRESS, geoDataResponse.gd.display_address).commit();
                    } else {
                        // For a geocoded or typed location, the commute starts only now, from the
                        // returned coordinates.
                        LatLng latLng = new LatLng(geoDataResponse.gd.lat, geoDataResponse.gd.lng);
                        makeTransitDataRequest(latLng);
                    }
                }
            }
        }
    }

    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
    }
}
