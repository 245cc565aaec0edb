package com.galmevia.neighborhoods;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Wraps the map's view in GalmeViaMapFragment, holding the fragment and the commute overlay that
 * sit on that map.
 */
public class GalmeViaMapWrapperLayout extends FrameLayout {
    public GalmeViaMapFragment mapFragment;
    public CommuteBubbleView commuteBubbleView;

    public GalmeViaMapWrapperLayout(Context context) {
        super(context);
    }
}
