/*
 * Detail screen for one rental listing passed in as an intent extra. onCreate fills what the
 * Listing already holds (title, address, directions, map, photo pager) and starts a JSON request
 * for ListingDetails. didReceiveResponse then fills floorplans, photos, description, amenities,
 * contact buttons, badges, the report link and the share intent. The menu toggles the favorite and
 * reports it back to the caller through RESULT_FAVE_CHANGED. The bottom buttons call
 * orangeButtonPressed and grayButtonPressed, which read fields of details, so they rely on the
 * response having arrived.
 */
package com.galmevia.neighborhoods;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galmevia.neighborhoods.model.AppModel;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.Favorites;
import com.galmevia.neighborhoods.network.request.Floorplan;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.ListingDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class ListingDetailsActivity extends DetailPageViewActivity implements JsonRequestListener, BottomActionButtonsView.BottomButtonsViewListener
{
	public static final String EXTRA_LISTING = "com.galmevia.local.listing";	
	public static final String EXTRA_LATLNG = "com.galmevia.local.latlng";	

	/**
	 * Set whenever the favorite is toggled, with the listing attached under EXTRA_LISTING, so the
	 * caller can refresh its copy.
	 */
	public static final int RESULT_FAVE_CHANGED = RESULT_FIRST_USER + 1;

	private BottomActionButtonsView bottomActionButtons;
	/**
	 * Tracks whether the menu heart is shown on; it is set in onCreateOptionsMenu and flipped on
	 * each tap.
	 */
	private boolean faveIconOn;
	/**
	 * Stays null below API 14 and until the details response arrives; the share item does nothing
	 * while it is null.
	 */
	private Intent shareIntent;
	private Listing listing;
	private ListingDetails details;
	/**
	 * Kept so that didReceiveResponse can recognise its response by identity.
	 */
	private JsonRequest<ListingDetails> getListingDetailsRequest; 


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The extra must be present, because its name is read on the next lines.
		listing = getIntent().getParcelableExtra(EXTRA_LISTING);
		shareIntent = null;
		faveIconOn = false;

		setTitle(listing.getName());
		setContentView(R.layout.activity_listing_page_view);

		bottomActionButtons = (BottomActionButtonsView) findViewById(R.id.bottom_buttons);
		// Initial orange button; setContactSection may switch the icon to email once details
		// arrive.
		bottomActionButtons.setOrangeButtonIcon(R.drawable.btn_offsite);
		bottomActionButtons.setOrangeButtonText("Check Availability");

		setGetDirectionsHandler(listing.getLat(), listing.getLng());
		setAddressSection(listing.getAddress());
		setUpPhotoViewPager(R.id.listing_view_photo_layout);
		// Only starts the asynchronous fetch; the rest of the page is filled in
		// didReceiveResponse.
		setListingDetailsText();
		setStaticGoogleMap(listing.getLat(), listing.getLng(), R.id.listing_details_map);

		Analytics.sendEvent("Rental Details", "Listing Page View", null);
		listing.trackPartnerEventWithLabel("Details View");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    // Inflate the menu; this adds items to the action bar if it is present.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getMenuInflater().inflate(R.menu.listing, menu);

		Favorites favoriteList = AppModel.getSharedModel().getUserModel().getUserFavorites();
		if (favoriteList != null)
		{
			// This local shadows the field, and the field is only ever set to true here, never
			// reset to false.
			boolean faveIconOn = favoriteList.isFavorite(listing.getId());
			if (faveIconOn)
			{
				MenuItem favoriteItem = menu.findItem(R.id.menu_item_fave);
				favoriteItem.setIcon(getResources().getDrawable(R.drawable.ico_heart_on));
				this.faveIconOn = true;
			}
		}
	    return true;
	}  

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			case R.id.menu_item_fave:
				Favorites favoriteList = AppModel.getSharedModel().getUserModel().getUserFavorites();
				// Without a favorites list the tap changes nothing: no icon change, no toggle and
				// no result.
				if (favoriteList == null) break;
				
				if (faveIconOn)
				{
					Analytics.sendEvent("Rental Details", "Favorite Removed", null);
					favoriteList.removeFavorite(listing);
					item.setIcon(getResources().getDrawable(R.drawable.ico_heart_off));
				}
				else
				{
					Analytics.sendEvent("Rental Details", "Favorite Added", null);
					favoriteList.addFavorite(listing);
					item.setIcon(getResources().getDrawable(R.drawable.ico_heart_on));
				}			
				// Flipped after the icon changes, so the next tap takes the opposite branch.
				faveIconOn = !faveIconOn;

				Intent returnData = new Intent();
				returnData.putExtra(EXTRA_LISTING, listing);
				// The result stays set even if the user toggles back, so the caller gets
				// RESULT_FAVE_CHANGED whatever the net change.
				setResult(RESULT_FAVE_CHANGED, returnData);
				break;
			case R.id.menu_item_share:
				if (shareIntent != null) 
				{
					Analytics.sendEvent("Rental Details", "Share Tapped", null);
					startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
				}
				break;
			// Any other item, including the home/up button enabled above, finishes the activity.
			default:
				finish();
				break;
		}
		return true;
	}  

	private void setPriceAndBedsText(String priceAndBeds)
	{
		ListingDescriptionView description = (ListingDescriptionView) findViewById(R.id.listing_description);
		description.setHeaderText(priceAndBeds);
	}

	private void setReportBadListingHandler(final String url)
	{
		TextView textView = (TextView) findViewById(R.id.report_bad_listing);
		textView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent emailIntent = new Intent(Intent.ACTION_SENDTO, 
						Uri.fromParts("mailto", "info@listings.example", null));
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Bad Listing Report from Android App");
				String text = "I'm reporting the following listing as bad because...\n\nListing:\n%s";
				// The listing's share url is substituted into the %s placeholder of the email
				// body.
				text = Util.formatStringUS(text, url);
				emailIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(emailIntent);
			}    	
		});
	}

	private void populatePhotoViewFlipper(ListingDetails listing)
	{
		String images[] = listing.images;
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.listing_view_photo_progress);
		TextView noPhotosText = (TextView) findViewById(R.id.listing_view_no_photos_found);
		CustomViewPager pager = (CustomViewPager) findViewById(R.id.listing_view_photo_viewer);
		// The lookups are handed to the parent activity's shared pager handling along with the
		// detail images.
		super.populatePhotoViewFlipper(images, progressBar, pager, noPhotosText);
	}

	public void setListingDetailsText()
	{
		String url = Constants.makeListingDetailsUrl(listing.getId());
		getListingDetailsRequest = new JsonRequest<ListingDetails>(this, url, ListingDetails.class);
		getListingDetailsRequest.startRequest();
	}

	public void displayFloorplans(ListingDetails details)
	{
		Floorplan floorplans[] = details.getFloorplans();
		if (floorplans != null && floorplans.length > 0)
		{
			LinearLayout section = (LinearLayout) findViewById(R.id.floorplan_section);
			section.setVisibility(View.VISIBLE);
			LinearLayout holder = (LinearLayout) findViewById(R.id.floorplan_holder);

			// A TreeMap orders the rows by ascending bedroom count, so the studio row (0) comes
			// first.
			Map<Integer, Integer> floorplanMinPriceByBed = new TreeMap<Integer, Integer>();

			// Lowest non-zero starting price per bedroom count; zero means price on request
			for (Floorplan floorplan : floorplans)
			{
				Integer existingMin = floorplanMinPriceByBed.get(floorplan.bedrooms);
				// Prices 0, 1500, 1200 for one bed: 0 is stored first, 1500 replaces the 0, and
				// 1200 replaces 1500 as lower and non-zero; a later 0 never overwrites a real
				// price, while all zeros stay 0 and show "Ask".
				if (existingMin == null || existingMin == 0 || (existingMin > floorplan.price_min && floorplan.price_min != 0)) 
				{
					floorplanMinPriceByBed.put(floorplan.bedrooms, floorplan.price_min);
				}
			}

			for (Integer bed : floorplanMinPriceByBed.keySet())
			{
				FloorplanPriceView view = new FloorplanPriceView(this, null, details);
				view.setLeftText((bed == 0) ? "Studio" : bed + " Bed");
				int minPrice = floorplanMinPriceByBed.get(bed);
				// NumberFormat.getInstance uses the default locale's grouping, so 1200 shows as
				// "from $1,200" under a US locale.
				view.setRightText((minPrice == 0) ? "Ask" : "from $" +
						NumberFormat.getInstance().format(minPrice));
				holder.addView(view);
			}

			// When floorplan rows exist the header is hidden (null means GONE); otherwise it shows
			// the listing's price and beds string.
			setPriceAndBedsText(null);
		}
		else setPriceAndBedsText(listing.getPriceStringAndBedsString());
	}

	@Override
	public void didReceiveResponse(Object object, Object request) 
	{
		// Only the details request's response is handled, matched by identity.
		if (request == getListingDetailsRequest)
		{
			details = (ListingDetails)object;
			// Copies the id and partner name from the Listing onto details, so later users of
			// details have them.
			details.listingId = listing.getId();
			details.partnerName = listing.getPartnerName();

			displayFloorplans(details);
			populatePhotoViewFlipper(details);

			ListingDescriptionView description = (ListingDescriptionView) findViewById(R.id.listing_description);
			description.setOneColumnText(details.description);
			description.setPetsSection(details.dogs, details.cats);

			ListingDescriptionView amenities = (ListingDescriptionView) findViewById(R.id.listing_amenities);
			// The amenities view is left as the layout sets it unless the amenities text is
			// non-empty.
			if (details.amenities != null && details.amenities.length() > 0)
			{
				amenities.setVisibility(View.VISIBLE);
				amenities.setHeaderText("Amenities");
				amenities.setTwoColumnText(details.amenities);
			}

			setContactSection(details);
			setBadges(details);
			setReportBadListingHandler(details.share_url);
			setShareIntent(details.share_url);
		}
	}

	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
		if (request == getListingDetailsRequest) {
			findViewById(R.id.listing_view_photo_progress).setVisibility(View.GONE);
			Toast.makeText(this, "We were unable to load this listing's details. Please try again.", Toast.LENGTH_LONG).show();
		}
	}

	@TargetApi(14)
	private void setShareIntent(String shareLink)
	{
		// The share intent is built only on API 14 and up, so older devices keep it null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareLink);
		}
	}

	private void setGetDirectionsHandler(final double lat, final double lng)
	{
		TextView getDirections = (TextView) findViewById(R.id.listing_get_directions);
		getDirections.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				Analytics.sendEvent("Rental Details", "Get Directions", null);
				// The destination latitude and longitude are placed in a maps URL and opened by
				// whatever app handles ACTION_VIEW.
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri
						.parse("http://maps.google.com/maps?dirflg=w&daddr=" + lat + "," + lng));
				startActivity(intent);
			}
		});
	}

	public void setBadges(final ListingDetails listing)
	{
		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		imageViews.add((ImageView) findViewById(R.id.listing_details_first_badge));
		imageViews.add((ImageView) findViewById(R.id.listing_details_second_badge));
		imageViews.add((ImageView) findViewById(R.id.listing_details_third_badge));

		// Fills the three badge views from the ws, ts and bs values; the same values go to
		// ScoreDescriptionActivity when the section is tapped.
		BadgeHelpers.drawBadges(this, imageViews, listing.ws, listing.ts, listing.bs, getAssets());

		LinearLayout details = (LinearLayout) findViewById(R.id.listing_details_nearby_section);
		details.setVisibility(View.VISIBLE);

		details.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Analytics.sendEvent("Rental Details", "Badges Tapped", null);
				Intent intent = new Intent(ListingDetailsActivity.this, ScoreDescriptionActivity.class);
				intent.putExtra("ws", listing.ws);
				intent.putExtra("ts", listing.ts);
				intent.putExtra("bs", listing.bs);
				startActivity(intent);
			}
		});
	}

	@Override
	public void orangeButtonPressed() {
		// Lead-gen listings open the in-app form with title, address, partner and id; the others
		// are tracked and open details.source in a viewer.
		if (listing.hasLeadGen())
		{
			Analytics.sendEvent("Rental Details", "Contact Tapped", "Lead Gen");
			Intent intent = new Intent(this, LeadGenActivity.class);
			intent.putExtra("title", details.title);
			intent.putExtra("address", details.address);
			intent.putExtra("partner_name", listing.getPartnerName());
			intent.putExtra("listing_id", listing.getId());
			startActivity(intent);
		}
		else
		{
			Analytics.sendEvent("Rental Details", "Contact Tapped", "Web");
			listing.trackPartnerEventWithLabel("Details Click");
			Analytics.sendFacebookEvent("Partner Tracking", listing.getPartnerName(), "Details Click");
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(details.source));
			startActivity(intent);
		}
	}

	@Override
	public void grayButtonPressed() {
		// Devices without telephony show the phone number in a dialog instead of opening the
		// dialer.
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
			listing.trackPartnerEventWithLabel("Mobile App Phone Call");
			Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + details.phone));
			startActivity(intent);
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("Call").setMessage(details.phone).setCancelable(true);
			dialog.show();
		}
	}

	private void setContactSection(ListingDetails listing)
	{
		// The gray button becomes "Phone" only for a non-empty number; the button handler is
		// registered either way.
		if (listing.phone != null && listing.phone.length() > 0)
		{
			bottomActionButtons.setGrayButtonText("Phone");
			bottomActionButtons.setGrayButtonIcon(R.drawable.btn_call);
		}
		if (this.listing.hasLeadGen())
		{	
			bottomActionButtons.setOrangeButtonIcon(R.drawable.btn_email);
		}
		bottomActionButtons.setButtonHandler(this);
	}

	private void setAddressSection(String address)
	{
		TextView addressText = (TextView) findViewById(R.id.listing_details_address);
		addressText.setText(address);
	}
}
