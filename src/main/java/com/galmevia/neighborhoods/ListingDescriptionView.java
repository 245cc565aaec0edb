/*
 * Compound view that inflates a header, two ellipsizing text columns, a pets row and a show-more
 * icon. Callers set the header, then the text in either one column or split across two. After
 * layout, setupShowMore clamps any column longer than four lines, fades it with a gradient shader
 * and makes the whole view clickable. onClick then toggles between expanded and collapsed, using
 * the show-more icon's content description as the only record of the current state.
 */
package com.galmevia.neighborhoods;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;

public class ListingDescriptionView extends LinearLayout implements View.OnClickListener 
{
	TextView header;
	EllipsizingTextView firstTextColumn, secondTextColumn;
	LinearLayout petsSection;
	ImageView showMore;
	Shader textShader;

	public ListingDescriptionView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.view_listing_description, this, true);

		// Vertical gradient from black at y=0 to gray at y=200 px; CLAMP keeps gray below that, so
		// the last visible lines of a clamped column fade.
		textShader = new LinearGradient(0, 0, 0, 200, new int[] { Color.BLACK, Color.GRAY }, new float[] { 0, 1 }, Shader.TileMode.CLAMP);

		header = (TextView) v.findViewById(R.id.listing_description_header_text);
		petsSection = (LinearLayout) v.findViewById(R.id.listing_description_pets_section);
		showMore = (ImageView) v.findViewById(R.id.listing_description_show_more);
		firstTextColumn = (EllipsizingTextView) v.findViewById(R.id.listing_text_column_one);
		secondTextColumn = (EllipsizingTextView) v.findViewById(R.id.listing_text_column_two);
	}

	public void setHeaderText(String headerString)
	{
		// A null header hides the header view entirely instead of clearing its text.
		if (headerString == null) header.setVisibility(View.GONE);
		else header.setText(headerString);
	}

	public void setTwoColumnText(String text)
	{
		if (text == null || text.length() == 0) 
		{
			// Empty or null text collapses the first column to zero height and leaves the second
			// column untouched.
			firstTextColumn.setHeight(0);
			return;
		}

		// Odd counts put the extra line in the first column
		int remainder = 0;
		String segments[] = text.split("\n");
		if (segments.length % 2 != 0) remainder = 1;

		// Five lines give remainder 1, so the first column gets indices 0 to 2 and the second gets
		// 3 to 4; four lines split 2 and 2; a single line leaves the second column empty.
		String firstColumnText = TextUtils.join("\n", Arrays.copyOfRange(segments, 0, segments.length/2 + remainder));
		String secondColumnText = TextUtils.join("\n", Arrays.copyOfRange(segments, segments.length/2 + remainder, segments.length));

		firstTextColumn.setText(firstColumnText);
		secondTextColumn.setText(secondColumnText);
		// The second column is made visible only in two-column mode.
		secondTextColumn.setVisibility(VISIBLE);

		// Line counts are known only after layout, so the check is posted; both runnables check
		// both columns, and running it twice just reapplies the same settings.
		firstTextColumn.post(new Runnable() {
			@Override
			public void run() {
				setupShowMore(firstTextColumn);
				setupShowMore(secondTextColumn);
			}
		});

		secondTextColumn.post(new Runnable() {
			@Override
			public void run() {
				setupShowMore(firstTextColumn);
				setupShowMore(secondTextColumn);
			}
		});
	}

	private void setupShowMore(EllipsizingTextView view)
	{
		// More than four laid-out lines triggers the collapse; the click listener goes on the
		// whole view, not just the icon.
		if (view.getLineCount() > 4) 
		{
			view.setMaxLines(4);
			view.setEllipsize(TextUtils.TruncateAt.END);
			view.getPaint().setShader(textShader);

			showMore.setVisibility(View.VISIBLE);
			setOnClickListener(this);
		}
	}

	public void setOneColumnText(String text)
	{
		// The text is set before the empty check, so null or empty still clears any previous text.
		firstTextColumn.setText(text);
		if (text == null || text.length() == 0) 
		{
			firstTextColumn.setHeight(0);
			return;
		}

		firstTextColumn.post(new Runnable() {
			@Override
			public void run() {
				setupShowMore(firstTextColumn);
			}
		});
	}

	public void setPetsSection(boolean allowsDogs, boolean allowsCats)
	{
		TextView petTitle = (TextView) findViewById(R.id.listing_description_pets_text);
		petTitle.setVisibility(View.VISIBLE);
		// With no pets allowed, " No" is appended to the label's current text, so every call
		// appends again.
		if (!allowsDogs && !allowsCats) 
		{
			TextView noText = (TextView) findViewById(R.id.listing_description_pets_text);
			String noString = noText.getText() + " No";
			noText.setText(noString);
		}
		else 
		{
			LinearLayout layout = (LinearLayout) findViewById(R.id.listing_description_pets_section);
			// The cat icon is added before the dog icon; icons are appended to the pets section on
			// every call.
			if (allowsCats)
			{
				ImageView cat = new ImageView(this.getContext());
				cat.setPadding(5, 10, 5, 5);
				cat.setImageDrawable(getResources().getDrawable(R.drawable.ico_pets_cat));
				layout.addView(cat);
			}
			if (allowsDogs) 
			{
				ImageView dog = new ImageView(this.getContext());
				dog.setPadding(5, 10, 5, 5);
				dog.setImageDrawable(getResources().getDrawable(R.drawable.ico_pets_dog));
				layout.addView(dog);
			}
		}
	}

	@Override
	public void onClick(View view) 
	{
		// A description equal to show_more means the view is collapsed: expanding removes the
		// fade, lifts the line limit and hides the icon, while the else branch restores four lines
		// and the fade.
		if (showMore.getContentDescription().equals(getResources().getString(R.string.show_more)))
		{
			Analytics.sendEvent("Rental Details", "Show More Tapped", null);
			firstTextColumn.getPaint().setShader(null);	
			firstTextColumn.setMaxLines(Integer.MAX_VALUE);
			secondTextColumn.getPaint().setShader(null);	
			secondTextColumn.setMaxLines(Integer.MAX_VALUE);
			showMore.setVisibility(View.INVISIBLE);

			showMore.setContentDescription(getResources().getString(R.string.show_less));
		}
		else
		{
			Analytics.sendEvent("Rental Details", "Show Less Tapped", null);
			firstTextColumn.getPaint().setShader(textShader);
			firstTextColumn.setMaxLines(4);	
			secondTextColumn.getPaint().setShader(textShader);
			secondTextColumn.setMaxLines(4);	
			showMore.setVisibility(View.VISIBLE);

			showMore.setContentDescription(getResources().getString(R.string.show_more));
		}
	}
}
