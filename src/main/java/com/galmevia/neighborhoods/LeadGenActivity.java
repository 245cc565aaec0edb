/*
 * Shows the email form for one listing and posts it as a lead request. The form is prefilled with
 * the contact details saved after the last successful send. The intent supplies the listing id,
 * partner name, title, address and a floor-plan flag, and the title and address fill the default
 * message. Send, from the bottom button or the menu item, starts the request and shows a progress
 * bar. On success the fields are saved, and either FollowOnLeadGenActivity opens for nearby
 * listings or a thanks dialog closes the form; on failure a dialog reports it.
 */
package com.galmevia.neighborhoods;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.LeadGen;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class LeadGenActivity extends SecondaryActivity implements JsonRequestListener {

    /**
     * FollowOnLeadGenActivity reads these same preference keys, so renaming one changes what that
     * screen sends.
     */
    public static final String ACTIVITY_PREFERENCES_NAME = "LeadGenActivityPrefs";
    public static final String FULL_NAME = "fullName";
    public static final String PHONE = "phone";
    public static final String EMAIL = "email";
    public static final String MOVE_DATE = "move_date";
    public static final String MESSAGE = "Hi, I am interested in learning more about %s at %s.";

    public static final String LISTING_ID = "listing_id";
    public static final String PARTNER_NAME = "partner_name";
    public static final String TITLE = "title";
    public static final String ADDRESS = "address";
    public static final String FLOOR_PLAN = "floor_plan";

    private EditText nameText;
    private EditText phoneText;
    private EditText emailText;
    private EditText messageText;
    private TextView moveInDate;
    private ProgressBar progressBar;

    private String listingId;
    private String partnerName;
    /**
     * Move-in date as M/D/YYYY text, empty when none has been picked or saved. It is sent as
     * move_date and saved with the other fields.
     */
    private String date;
    /**
     * Both callbacks compare the incoming request with this field. A later send replaces it, so
     * the answer to an earlier request is ignored.
     */
    private JsonRequest<LeadGen> leadGenRequest;
    private String analyticsPrefix;

    /**
     * Set in onDestroy. The callbacks check it before showing a dialog, because a request can
     * finish after the activity is gone.
     */
    private boolean destroyed;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lead_gen);

        setTitle("Email");

        date = "";

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String address = extras.getString(ADDRESS);
        String title = extras.getString(TITLE);
        String message = Util.formatStringUS(MESSAGE,title, address);
        // getBoolean returns false when the extra is absent, so the prefix is empty unless the
        // flag is set. The prefix is also passed on to the follow-on screen.
        analyticsPrefix = extras.getBoolean(FLOOR_PLAN) ? "floorplans viewer " : "";

        progressBar = (ProgressBar)findViewById(R.id.lead_gen_progress_bar);
        nameText = (EditText)findViewById(R.id.name);
        phoneText = (EditText)findViewById(R.id.phone);
        emailText = (EditText)findViewById(R.id.email);
        moveInDate = (TextView)findViewById(R.id.move_in_date);
        messageText = (EditText)findViewById(R.id.message);
        messageText.setText(message);

        listingId = extras.getString(LISTING_ID);
        partnerName = extras.getString(PARTNER_NAME);
        Analytics.sendEvent("Partner Tracking", partnerName, analyticsPrefix + "Lead Gen Form View");

        setUpMoveInDate();
        // Replaces the empty date set above with the saved one, if any, and fills in the name,
        // email and phone.
        populateFields();

        BottomActionButtonsView bottomActionButtons = (BottomActionButtonsView)findViewById(R.id.bottom_buttons);
        bottomActionButtons.setOrangeButtonIcon(R.drawable.btn_email);
        bottomActionButtons.setOrangeButtonText("Send");
        // The gray button has no action on this screen; only the orange one sends.
        bottomActionButtons.setButtonHandler(new BottomActionButtonsView.BottomButtonsViewListener() {
            @Override
            public void orangeButtonPressed() {
                sendLead();
            }

            @Override
            public void grayButtonPressed() {
            }
        });
        destroyed = false;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getMenuInflater().inflate(R.menu.lead_gen, menu);
        MenuItem send = menu.findItem(R.id.menu_send_lead_gen);
        // The menu item is a second way to send. Both paths go through sendLead, so each tap
        // starts a new request.
        send.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                sendLead();
                return true;
            }
        });
        return true;
    }

    private void setUpMoveInDate() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get((Calendar.MONTH));
        int day = c.get(Calendar.DAY_OF_MONTH);
        // The dialog is created once, starting on today's date, and the same instance is shown on
        // every tap of the label.
        final DatePickerDialog datePicker = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, hence the + 1: month index 2 and day 9 give "3/9/"
                // followed by the year. Nothing is zero-padded.
                date = (monthOfYear + 1) + "/" + dayOfMonth + "/" + year;
                moveInDate.setText(getString(R.string.move_in_date) + "  " + date);
            }
        }, year, month, day);
        datePicker.getDatePicker().setCalendarViewShown(false);
        moveInDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {datePicker.show();}
        });
    }

    private void sendLead() {
        // Without a listing id nothing is sent and no message is shown. The fields are not checked
        // before sending.
        if (listingId != null) {
            Map<String, String> data = new HashMap<String, String>();
            // Splits the name the same way the follow-on screen does: runs of spaces separate
            // words, the first becomes first_name, and the last becomes last_name when there are
            // two or more.
            String[] nameParts = nameText.getText().toString().split(" +");
            data.put("first_name", Util.UrlEncode(nameParts[0]));
            if (nameParts.length >= 2) data.put("last_name", Util.UrlEncode(nameParts[nameParts.length - 1]));
            data.put("phone", Util.UrlEncode(phoneText.getText().toString()));
            data.put("email", Util.UrlEncode(emailText.getText().toString()));
            data.put("comment", Util.UrlEncode(messageText.getText().toString()));
            data.put("move_date", Util.UrlEncode(date));
            String url = Constants.makeLeadGenUrl(listingId);
            leadGenRequest = new JsonRequest(this, url, LeadGen.class, AsyncRequest.AsyncRequestMethod.POST, data);
            leadGenRequest.startRequest();
            // Either callback hides the bar again.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void populateFields() {
        SharedPreferences preferences = AppModel.getContext().getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
        nameText.setText(preferences.getString(FULL_NAME, ""));
        emailText.setText(preferences.getString(EMAIL, ""));
        phoneText.setText(preferences.getString(PHONE, ""));
        date = preferences.getString(MOVE_DATE, "");
        // Two spaces separate the label from the date, matching the text onDateSet writes.
        moveInDate.setText(getString(R.string.move_in_date) + (date.isEmpty() ? "" : "  " + date));
    }

    private void persistFields() {
        SharedPreferences preferences = AppModel.getContext().getSharedPreferences(ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putString(FULL_NAME, nameText.getText().toString());
        prefsEditor.putString(EMAIL, emailText.getText().toString());
        prefsEditor.putString(PHONE, phoneText.getText().toString());
        prefsEditor.putString(MOVE_DATE, date);
        // commit writes synchronously, so the values are stored before the follow-on screen can
        // send with them.
        prefsEditor.commit();
    }

    public void didReceiveResponse(Object response, Object request) {
        if (request == leadGenRequest) {
            LeadGen data = (LeadGen)response;
            // Runs before the nearby listings are checked and passed on below.
            data.createListings();
            progressBar.setVisibility(View.GONE);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Only the exact status "failure" counts as a failure, and any other status takes the
            // success path. The server's reason becomes the dialog message.
            if (data.status.equals("failure")) {
                if (!destroyed) {
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.setMessage(data.reason);
                    alertDialog.show();
                }
            } else {
                Analytics.sendEvent("Partner Tracking", partnerName, analyticsPrefix + "Lead Gen Submit");
                Analytics.sendFacebookEvent("Partner Tracking", partnerName, analyticsPrefix + "Lead Gen Submit");
                // Saved before the follow-on screen starts, because that screen sends with these
                // stored details.
                persistFields();
                if (data.hasNearbyListings()) {
                    Intent intent = new Intent(this, FollowOnLeadGenActivity.class);
                    intent.putExtra("analyticsPrefix", analyticsPrefix);
                    intent.putExtra("nearby", data.nearbyListings);
                    // This form is not finished here, so it stays beneath the follow-on screen.
                    // The thanks dialog is used only when there are no nearby listings.
                    startActivity(intent);
                } else {
                    if (!destroyed) {
                        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing the thanks dialog with OK closes the form.
                                finish();
                            }
                        });
                        alertDialog.setMessage("Thanks, your inquiry has been sent.");
                        alertDialog.show();
                    }
                }
            }
        }
    }

    /**
     * Like the success path, this hides the progress bar and shows its dialog only while the
     * activity is not destroyed.
     */
    public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
        if (request == leadGenRequest) {
            Util.Log("Lead gen request failed.");
            // Logs the failing request's URL as the event action.
            Analytics.sendEvent("NetworkingFailures", leadGenRequest.getUrl(), "Lead Gen Submit Request Failed");
            progressBar.setVisibility(View.GONE);
            if (destroyed) return;
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setPositiveButton(android.R.string.ok, null);
            alertDialog.setMessage("We were unable to send your inquiry. Please try again.");
            alertDialog.show();
        }
    }
}
