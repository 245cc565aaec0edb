/*
 * Screen for editing one review: it reads the review from the starting intent, and its two
 * callbacks end the screen with a result code and an intent that tell the caller whether the
 * comment changed or the review was removed, both carrying the review's id.
 */
package com.galmevia.neighborhoods;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.galmevia.neighborhoods.network.request.RecentReview;

public class EditCommentActivity extends SecondaryActivity {

	/**
	 * Both result codes sit above Activity.RESULT_FIRST_USER, so the caller can tell them apart
	 * from RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_REVIEW_EDITED = 2;
	public static final int RESULT_REVIEW_DELETED = 3;
	public static final String EXTRA_NEW_COMMENT = "new_comment";
	public static final String EXTRA_REVIEW_ID = "review_id";
	/** The review being edited, which the caller passes in the starting intent. */
	public static final String EXTRA_REVIEW = "review";
	private static final String FRAGMENT_TAG = "edit_fragment";
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// A window feature must be requested before super.onCreate and setContentView add content,
		// or the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		super.onCreate(savedInstanceState);

		// Set the content view
		setContentView(R.layout.activity_main);
		review = getIntent().getParcelableExtra(EXTRA_REVIEW);
	}
	
	public void commentEdited(String newComment) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_NEW_COMMENT, newComment);
		intent.putExtra(EXTRA_REVIEW_ID, review.id);
		setResult(RESULT_REVIEW_EDITED, intent);
		finish();
	}

	public void commentDeleted() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_REVIEW_ID, review.id);
		setResult(RESULT_REVIEW_DELETED, intent);
		finish();
	}

	private RecentReview review;
}
