// Stand-in for Google Play services' SupportMapFragment: a support Fragment whose view is the
// stand-in map's surface.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout surface = new FrameLayout(getActivity());
        if (map == null) {
            map = new GoogleMap(surface);
        }
        return surface;
    }

    public final GoogleMap getMap() {
        return map;
    }
}
