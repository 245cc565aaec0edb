/*
 * Shows the static no-neighborhood layout and has no behavior beyond setting it as content.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;

public class NoNeighborhoodActivity extends SecondaryActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_no_neighborhood);
	}
}
