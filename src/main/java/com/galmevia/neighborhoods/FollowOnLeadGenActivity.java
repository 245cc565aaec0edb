/*
 * Offers to send the same inquiry to similar listings after a lead has been sent. The launching
 * intent carries the listings and an analytics prefix, and each listing is shown checked in a list
 * below a thanks header. Check Availability posts one lead request for each listing that is still
 * checked, using the contact details LeadGenActivity saved, then shows a confirmation. Its OK
 * button, like Cancel, returns to MainActivity. Tapping a row broadcasts a request to show that
 * listing, and failed sends are reported as toasts.
 */
package com.galmevia.neighborhoods;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.LeadGen;
import com.galmevia.neighborhoods.network.request.Listing;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FollowOnLeadGenActivity extends SecondaryActivity implements AdapterView.OnItemClickListener, BottomActionButtonsView.BottomButtonsViewListener, JsonRequestListener {

    private JsonRequest<LeadGen> leadGenRequest;

    private RentalListingAdapter adapter;
    private ListView listView;
    /**
     * The adapter is built from this same array through Arrays.asList, so the list shows these
     * very Listing objects, and the send loop reads each one's check flag as it stands when Check
     * Availability is tapped.
     */
    private Listing[] nearby;
    private String analyticsPrefix;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_follow_on_lead_gen);
        Analytics.sendEvent("Follow On Lead", "Follow On Lead Page View", null);
        // Expects the "analyticsPrefix" and "nearby" extras that LeadGenActivity puts on its
        // intent. The prefix is "floorplans viewer " when that lead came from the floor-plan
        // viewer and empty otherwise.
        analyticsPrefix = getIntent().getExtras().getString("analyticsPrefix");
        Parcelable[] nearbyParcelable = getIntent().getExtras().getParcelableArray("nearby");
        // The extras hold a Parcelable array, so each element is cast to Listing on its own and
        // copied into a new array.
        nearby = new Listing[nearbyParcelable.length];
        for (int i = 0; i < nearbyParcelable.length; i++) {
            nearby[i] = (Listing)nearbyParcelable[i];
            // Every listing starts checked, so tapping Check Availability without changing
            // anything sends to all of them.
            nearby[i].setSendFollowOnChecked(true);
            nearby[i].trackPartnerEventWithLabel(analyticsPrefix + "Follow On Lead Gen Shown");
        }

        BottomActionButtonsView bottomActionButtons = (BottomActionButtonsView)findViewById(R.id.bottom_buttons);
        bottomActionButtons.setOrangeButtonText("Check Availability");
        bottomActionButtons.setOrangeButtonIcon(R.drawable.btn_email);
        bottomActionButtons.setGrayButtonText("Cancel");
        bottomActionButtons.setButtonHandler(this);

        listView = (ListView)findViewById(R.id.similar_apartments_list_view);
        listView.setOnItemClickListener(this);

        // The header is added before setAdapter and takes list position 0, which shifts every
        // listing row down by one.
        LinearLayout headingLayout = new LinearLayout(this);
        headingLayout.setBackgroundColor(Color.rgb(0, 161, 255));
        headingLayout.setPadding(5, 5, 5, 5);
        headingLayout.setGravity(Gravity.CENTER);

        ImageView emailIcon = new ImageView(this);
        emailIcon.setPadding(0, 0, 5, 0);
        emailIcon.setImageDrawable(getResources().getDrawable(R.drawable.ico_mail));
        TextView thanksText = new TextView(this);
        thanksText.setText(getResources().getString(R.string.thanks_inquiry_sent_message));
        thanksText.setTextSize(16.0f);
        thanksText.setTextColor(Color.WHITE);

        headingLayout.addView(emailIcon);
        headingLayout.addView(thanksText);
        listView.addHeaderView(headingLayout);

        adapter = new RentalListingAdapter(this, R.layout.fragment_rental_list_row, Arrays.asList(nearby), RentalListingAdapter.AccessoryType.CheckBox);
        listView.setAdapter(adapter);
        setTitle("Contact Similar Apartments");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id){
        // Position 0 is the thanks header and is ignored. Listing k sits at position k + 1, so
        // tapping position 3 opens nearby[2].
        if (nearby != null && position != 0) {
            Analytics.sendEvent("Follow On Lead", "Listing Tapped", null);
            Intent intent = new Intent("notification_show_listing");
            intent.putExtra("listing", nearby[position - 1]);
            // Sent through LocalBroadcastManager, so only receivers registered inside this app get
            // the listing.
            LocalBroadcastManager.getInstance(AppModel.getContext()).sendBroadcast(intent);
        }
    }

    public void orangeButtonPressed() {
        SharedPreferences preferences = AppModel.getContext().getSharedPreferences(LeadGenActivity.ACTIVITY_PREFERENCES_NAME, MODE_PRIVATE);
        String fullName = preferences.getString(LeadGenActivity.FULL_NAME, "");
        String email = preferences.getString(LeadGenActivity.EMAIL, "");
        String phone = preferences.getString(LeadGenActivity.PHONE, "");
        // Contact details come from what LeadGenActivity saved after its own successful send.
        // Missing keys fall back to empty strings.
        String moveInDate = preferences.getString(LeadGenActivity.MOVE_DATE, "");
        // Counts the listings actually sent; the count becomes the label of the Check Availability
        // analytics event.
        int i = 0;
        for (Listing l : nearby) {
            if (l.getSendFollowOnChecked()) {
                i++;
                Map<String, String> data = new HashMap<String, String>();
                // The name is split on runs of spaces. The first piece becomes first_name, and the
                // last piece becomes last_name when there are at least two, so middle words are
                // dropped. For example "Ann  Marie Lee" gives Ann and Lee, "Ann" sends no
                // last_name, and an empty saved name sends an empty first_name.
                String[] nameParts = fullName.split(" +");
                data.put("first_name", Util.UrlEncode(nameParts[0]));
                if (nameParts.length >= 2) data.put("last_name", Util.UrlEncode(nameParts[nameParts.length - 1]));
                // The message is fixed text naming each listing's own address, unlike the editable
                // message on the first form.
                String message = Util.formatStringUS("Hi, I am interested in learning more about the units for rent at %s.", l.getAddress());
                data.put("phone", Util.UrlEncode(phone));
                data.put("email", Util.UrlEncode(email));
                data.put("comment", Util.UrlEncode(message));
                data.put("move_date", Util.UrlEncode(moveInDate));
                // Only this screen sends this flag; LeadGenActivity's request has no "similar"
                // field.
                data.put("similar", "1");
                String url = Constants.makeLeadGenUrl(l.getId());
                // Each send replaces this field, so only the last request is kept. The callbacks
                // below do not match requests against it: any failed send is reported.
                leadGenRequest = new JsonRequest(this, url, LeadGen.class, AsyncRequest.AsyncRequestMethod.POST, data);
                leadGenRequest.startRequest();
                l.trackPartnerEventWithLabel(analyticsPrefix + "Follow On Lead Gen Submit");
                l.trackPartnerEventFacebook("Follow On Lead Gen Submit");
            }
        }
        // The confirmation is shown right after the requests start, without waiting for them. It
        // appears even when no listing was checked; a send that fails later is told in a toast.
        Analytics.sendEvent("Follow On Lead", "Check Availability Tapped", "" + i);

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                popBackToMainActivity();
            }
        });
        alertDialog.setMessage("Thanks, your inquiry has been sent.");
        alertDialog.show();
    }

    public void grayButtonPressed(){
        Analytics.sendEvent("Follow On Lead", "Cancel Tapped", null);
        popBackToMainActivity();
    }

    /**
     * If a MainActivity is already in the task, FLAG_ACTIVITY_CLEAR_TOP finishes every activity
     * above it, this one included. This method never calls finish itself.
     */
    private void popBackToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Server responses give no feedback, including those with a failure status; only calls to
     * didFailWithError are reported to the user.
     */
    public void didReceiveResponse(Object response, Object request) {}

    /**
     * The toast uses the application context, as this screen may have closed by then.
     */
    public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
        Util.Log("Follow on lead gen request failed.");
        Toast.makeText(AppModel.getContext(), "We were unable to send your inquiry. Please try again.", Toast.LENGTH_LONG).show();
    }

}
