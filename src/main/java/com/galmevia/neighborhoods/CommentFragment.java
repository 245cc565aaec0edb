/*
 * Shows one review: the comment text comes from fragment arguments with HTML stripped, and the
 * reviewer name is shown after a dash. An AsyncImageRequest then loads the avatar from AVATAR_URL,
 * and gotImage puts the bitmap into the reviewer image view. Failed avatar loads are ignored.
 */
package com.galmevia.neighborhoods;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galmevia.neighborhoods.network.request.AsyncImageRequest;
import com.galmevia.neighborhoods.network.request.AsyncImageRequestListener;
import com.galmevia.neighborhoods.network.request.AsyncRequest;

public class CommentFragment extends GalmeViaFragment implements AsyncImageRequestListener {

    /**
     * Argument keys the creator of this fragment uses to fill its arguments Bundle.
     */
    public static final String COMMENT_TEXT = "comment_text";
    public static final String REVIEWER_NAME = "reviewer_name";
    public static final String AVATAR_URL = "avatar_url";
    public static final String REVIEW_DATE = "review_date";

    /**
     * Kept in a field so the request stays referenced after onCreateView returns.
     */
    private AsyncImageRequest avatarImageRequest;
    /**
     * Stored so gotImage, which runs after onCreateView, can find the avatar view.
     */
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_comment, container, false);

        String comment = getArguments().getString(
                CommentFragment.COMMENT_TEXT);
        // Html.fromHtml turns tags and entities into styled text, and toString drops the styling,
        // so plain text is shown.
        comment = Html.fromHtml(comment).toString();
        String reviewerName = getArguments().getString(
                CommentFragment.REVIEWER_NAME);
        TextView commentTextView = (TextView) view
                .findViewById(R.id.review_comment_text);
        TextView reviewerNameTextView = (TextView) view
                .findViewById(R.id.reviewer_name);

        commentTextView.setText(comment);
        // String concatenation turns a missing reviewer name into "- null".
        reviewerNameTextView.setText("- " + reviewerName);

        avatarImageRequest = new AsyncImageRequest(this, getArguments().getString(CommentFragment.AVATAR_URL));
        avatarImageRequest.makeRequest();
        return view;
    }

    /**
     * Load errors are ignored, so the avatar view keeps whatever the layout gives it.
     */
    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, AsyncImageRequest request) {

    }

    /**
     * Uses the view saved in onCreateView, so this callback must come after that method has run.
     */
    @Override
    public void gotImage(Bitmap bitmap, AsyncImageRequest request) {
        ImageView imageView = (ImageView) view.findViewById(R.id.reviewer_image);
        imageView.setImageBitmap(bitmap);
    }
}
