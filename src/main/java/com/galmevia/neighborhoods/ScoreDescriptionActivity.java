/*
 * Builds a vertical layout of three empty ImageViews and sets it as the content. It then hands the
 * views, in order, to BadgeHelpers.drawBadges together with the three extras.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the scores it is opened with ("ws", "ts", "bs", each possibly absent) as badges.
 */
public class ScoreDescriptionActivity extends SecondaryActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        List<ImageView> badges = new ArrayList<ImageView>();
        for (int i = 0; i < 3; i++) {
            ImageView badge = new ImageView(this);
            badges.add(badge);
            layout.addView(badge);
        }
        setContentView(layout);
        // getSerializableExtra returns null for an absent key, so the cast yields a null Integer
        // rather than failing.
        BadgeHelpers.drawBadges(this, badges, (Integer) getIntent().getSerializableExtra("ws"),
                (Integer) getIntent().getSerializableExtra("ts"), (Integer) getIntent().getSerializableExtra("bs"), getAssets());
    }
}
