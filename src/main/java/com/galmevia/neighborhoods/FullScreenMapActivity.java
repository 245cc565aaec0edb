/*
 * Adds a map fragment to the content view on create. On start, once the fragment returns a map, it
 * centres that map at zoom 15 on the given point with no bearing or tilt and drops a marker there.
 * marked keeps later starts from adding the marker again.
 */
package com.galmevia.neighborhoods;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * A whole-screen map centred on the "lat", "lng" extras, with a marker there.
 */
public class FullScreenMapActivity extends SecondaryActivity {
    private SupportMapFragment mapFragment;
    private boolean marked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapFragment = new SupportMapFragment();
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, mapFragment).commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleMap map = mapFragment.getMap();
        if (map != null && !marked) {
            // Missing extras default to 0, so the map then centres on 0,0.
            LatLng location = new LatLng(getIntent().getDoubleExtra("lat", 0), getIntent().getDoubleExtra("lng", 0));
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(location, 15.0f, 0, 0)));
            map.addMarker(new MarkerOptions().position(location));
            marked = true;
        }
    }
}
