/*
 * Shows one floorplan: a title and description built from its fields, its first image loaded
 * asynchronously into a view half the screen tall, and a button that opens LeadGenActivity for the
 * listing. The starting intent must carry the listing details under "ListingDetails" and the
 * floorplan under EXTRA_FLOORPLAN, and the floorplan needs at least one image. The image arrives
 * later through gotImage, which checks it against the pending request.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Floorplan;
import com.galmevia.neighborhoods.network.request.ListingDetails;

public class FloorplanActivity extends SecondaryActivity implements AsyncImageRequestListener {

	public static final String EXTRA_FLOORPLAN = "Floorplan";

	private ListingDetails details;
	private Floorplan floorplan;
	
    private AsyncImageRequest imageRequest;
	private ImageView imageView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// The key is FloorplanPriceView's constant "ListingDetails", the same string
		// FloorplanListActivity uses when it starts this screen.
		details = (ListingDetails) intent.getParcelableExtra(FloorplanPriceView.EXTRA_LISTING_DETAILS);
		floorplan = (Floorplan) intent.getParcelableExtra(EXTRA_FLOORPLAN);

		setContentView(R.layout.activity_floorplan);
		
		imageView = (ImageView) findViewById(R.id.floorplan_image);
		
		setupLeadGenButton();
		setupTitleAndDescription();
		setupFloorplanImage();
		Analytics.sendEvent("Floor Plan Viewer", "Floor Plan Viewer Page View", null);

	}

	private void setupTitleAndDescription() {
		TextView descriptionText = (TextView) findViewById(R.id.floorplan_description);
		TextView nameText = (TextView) findViewById(R.id.floorplan_name);
		// A bedroom count of 0 reads "Studio", otherwise e.g. 2 gives "2 Bed"; title and
		// description start from the same text.
		String descText = (floorplan.bedrooms == 0 ? "Studio" : floorplan.bedrooms + " Bed") + ", " + floorplan.bathrooms + " bath";
		String title = descText;
		// Price goes only into the description, square footage into both; non-positive values are
		// left out of the text.
		if (floorplan.price_min > 0) {
			descText += "  $" + floorplan.price_min;
		}
		if (floorplan.sqft_max > 0) {
			descText += "  " + floorplan.sqft_max + " sq ft";
			title += ", " + floorplan.sqft_max + " sq ft";
		}
		setTitle(title);
		descriptionText.setText(descText);
		if (floorplan.name != null) {
			nameText.setText("Name: " + floorplan.name);
		}
	}

	private void setupFloorplanImage() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Sized from the display height, e.g. a 1920 px tall screen gives a 960 px image view.
		int height = displaymetrics.heightPixels;    
		double imageViewHeight = height * 0.5;
		ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
		layoutParams.height = (int) imageViewHeight;
		imageView.setLayoutParams(layoutParams);
		// Only the first image is shown; FloorplanListActivity opens this screen only when images
		// has one or more entries.
		String url = floorplan.images[0];
		imageRequest = new AsyncImageRequest(this, url);
		imageRequest.makeRequest();
	}

	
	private void setupLeadGenButton() {
		BottomActionButtonsView bottomActionButtons = (BottomActionButtonsView) findViewById(R.id.floorplan_bottom_buttons);
		bottomActionButtons.setOrangeButtonIcon(R.drawable.btn_email);
		bottomActionButtons.setOrangeButtonText("Check Availability");
		bottomActionButtons.setButtonHandler(new BottomActionButtonsView.BottomButtonsViewListener() {
			@Override
			public void orangeButtonPressed() {
				// Sends the same extras the list screen sends to LeadGenActivity for a floorplan
				// without images, with the floor_plan flag set.
				Analytics.sendEvent("Floor Plan Viewer", "Check Availability Tapped", null);
				Intent intent = new Intent(FloorplanActivity.this, LeadGenActivity.class);
				intent.putExtra("title", details.title);
				intent.putExtra("address", details.address);
				intent.putExtra("partner_name", details.partnerName);
				intent.putExtra("listing_id", details.listingId);
				intent.putExtra("floor_plan", true);
				startActivity(intent);
			}
			
			@Override
			public void grayButtonPressed() {
				// nop
			}
		});
	}
	
	@Override
	public void gotImage(Bitmap image, AsyncImageRequest request) {
		// Compared by identity, so only the response to this screen's own request sets the image.
		if (request == imageRequest) {
			imageView.setImageBitmap(image);
		}
		
	}

	@Override
	public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request) {
		
	}

}
