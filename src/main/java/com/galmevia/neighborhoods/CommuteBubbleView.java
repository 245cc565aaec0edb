package com.galmevia.neighborhoods;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.TextureView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;

/**
 * A translucent overlay that cuts the commute bubbles out over the map.
 */
public class CommuteBubbleView extends TextureView implements TextureView.SurfaceTextureListener, JsonRequestListener {

    /**
     * Walking speeds and caps per transit mode; each bubble radius is the seconds left times the
     * mode's speed, capped at the mode's maximum distance.
     */
    private final static double walkWalkSpeed = 2.0; //miles per hour
    private final static double walkWalkMaxDistance = 0.1; //miles

    private final static double transitWalkSpeed = 3.0; //miles per hour
    private final static double transitWalkMaxDistance = 0.5; //miles


    private final static double driveWalkSpeed = 15.0; //miles per hour
    private final static double driveWalkMaxDistance = 1.0; //miles

    private final static double bikeWalkSpeed = 9.0; //miles per hour
    private final static double bikeWalkMaxDistance = 0.5; //miles

    private boolean autoZoom;
    private boolean showCommute; // flag that controls commute display
    private Double[][] commuteTuples;
    private int maxCommuteTime;
    private String transitMode;
    // Current location of the commute
    private LatLng commuteLocation;
    /**
     * Screen pixels per meter at the commute point, divided by 2^zoom so it can be rescaled for
     * whatever zoom the map has when drawing.
     */
    private double pixelsPerMeter;
    private GoogleMap googleMap;

    private final Paint paint; // Paint to clear the commute circles
    private JsonRequest<Double[][]> shedRequest;
    private CommuteDrawingRunnable commuteDrawingRunnable; // Draw commute here

    public CommuteBubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        //Transparent color with a CLEAR porter duff mode, so circles punch holes
        // into the translucent background
        paint.setColor(0x00000000);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        setFocusable(true);
        setOpaque(false);

        // Don't show commute
        showCommute = false;
        maxCommuteTime = 0;
    }

    /**
     * Return true if the commute is visible
     */
    public boolean showCommute() {
        return showCommute;
    }

    /**
     * Return the currently used transit mode
     */
    public String getTransitMode() {
        return transitMode;
    }

    public void turnOnCommute(GoogleMap map, String transitMode, double lat, double lng, int commuteTime) {
        this.maxCommuteTime = commuteTime;
        this.commuteLocation = new LatLng(lat, lng);
        showCommute(map, transitMode, lat, lng);
    }

    /**
     * Return the location of the commute
     */
    public LatLng getCommuteLocation() {
        return commuteLocation;
    }

    /**
     * Show the commute at the lat,lng for the transit Mode.
     * This method requests the commute info; the response triggers the drawing.
     */
    public void showCommute(GoogleMap map, String transitMode, double lat, double lng) {
        // The first map passed in is kept; later calls with a different map keep using the first
        // one.
        if (googleMap == null)
            this.googleMap = map;
        // Remove any old circles
        clear();
        // Set the transit mode
        this.transitMode = transitMode;
        showCommute = true;
        String commuteUrl = Constants.makeCommuteRequestUrl(lat, lng, transitMode);
        // Only the response to this latest request is drawn; responses to older requests are
        // ignored but still lower the busy count.
        shedRequest = new JsonRequest<Double[][]>(this, commuteUrl, Double[][].class);
        shedRequest.startRequest();
        // Turn on the busy indicator for this async request
        ((MainActivity) getContext()).setProgressBarCount(MainActivity.ProgressBarCounterControl.Increase);
        // Computed from the current camera, so the map must already be attached; this dereferences
        // googleMap.
        pixelsPerMeter = calculatePixelsPerMeter(lat, lng);
    }

    /**
     * This method calculates the pixels per meter at this point, normalized to zoom level 0
     */
    private double calculatePixelsPerMeter(double lat, double lng) {
        LatLng location = new LatLng(lat, lng);
        // One degree of latitude north gives a vertical screen distance without needing any
        // longitude correction.
        LatLng neighbor = new LatLng(lat + 1, lng);
        Point locationPoint = googleMap.getProjection().toScreenLocation(location);
        Point neighborPoint = googleMap.getProjection().toScreenLocation(neighbor);

        // Two locations to get the distance in meters
        Location locationLoc = new Location("CommuteLocation");
        Location neighborLoc = new Location(locationLoc);
        locationLoc.setLatitude(location.latitude);
        locationLoc.setLongitude(location.longitude);
        neighborLoc.setLatitude(neighbor.latitude);
        neighborLoc.setLongitude(neighbor.longitude);
        double meters = locationLoc.distanceTo(neighborLoc);
        double pixels = Math.abs(neighborPoint.y - locationPoint.y);
        // Example: 1 degree of latitude is about 111 km; at 200 px per degree and zoom 10 this
        // gives 200/111000/1024, about 1.8e-6.
        return (pixels / meters) / Math.pow(2, googleMap.getCameraPosition().zoom);
    }

    public void draw() {
        draw(this.maxCommuteTime);
    }

    /**
     * Takes a new snapshot of projection and zoom, then clears startedDrawing so the drawing
     * thread repaints with them. Before the surface exists this only stores the time.
     */
    public void draw(int commuteTime) {
        this.maxCommuteTime = commuteTime;

        if (commuteDrawingRunnable != null && googleMap != null) {
            commuteDrawingRunnable.projection = googleMap.getProjection();
            commuteDrawingRunnable.zoom = googleMap.getCameraPosition().zoom;
            // Set last, so the projection and zoom are already in place when the thread sees the
            // flag.
            commuteDrawingRunnable.startedDrawing = false;
        }
    }

    public void clear() {
        if (commuteDrawingRunnable != null) {
            commuteDrawingRunnable.clear = true;
        }
    }

    /**
     * Turn off the current commute if one is shown
     */
    public void turnOffCommute() {
        clear();
        showCommute = false;
    }

    @Override
    public void didReceiveResponse(Object json, Object request) {

        if (request == shedRequest) {
            commuteTuples = (Double[][]) json;
            // Null or a single tuple gives no area to fit, so the camera is only centered. Since
            // only turnOnCommute sets commuteLocation, a showCommute call without it would fail
            // here.
            if (commuteTuples == null || commuteTuples.length <= 1) {
                //we only have a point returned, so center the map on the commute location
                if (googleMap != null) {
                    float curZoom = googleMap.getCameraPosition().zoom;
                    float tilt = googleMap.getCameraPosition().tilt;
                    float bearing = googleMap.getCameraPosition().bearing;

                    CameraPosition cur = new CameraPosition(
                            new LatLng(commuteLocation.latitude, commuteLocation.longitude),
                            curZoom, tilt, bearing);

                    CameraUpdate cup1 = CameraUpdateFactory.newCameraPosition(cur);
                    googleMap.moveCamera(cup1);
                }

            } else {
                // Consumed once by the drawing thread after it has included at least one point.
                autoZoom = true;
            }
            //Draw the commute
            draw();
        }

        ((MainActivity) getContext()).setProgressBarCount(MainActivity.ProgressBarCounterControl.Decrease);
    }

    @Override
    public void didFailWithError(AsyncRequest.AsyncRequestError error, Object request) {
        ((MainActivity) getContext()).setProgressBarCount(MainActivity.ProgressBarCounterControl.Decrease);
    }


    // SurfaceTextureListener methods
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new thread starts on every surface creation; the old one stopped when its surface was
        // destroyed.
        commuteDrawingRunnable = new CommuteDrawingRunnable();
        //start the commute drawing thread, which draws in its own thread
        (new Thread(commuteDrawingRunnable)).start();

        // This is an edge case. Draw the commute once when the surface is available.
        if (showCommute) {
            draw();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Tell the thread to stop and set the commuteDrawing runnable to null
        commuteDrawingRunnable.commuteOn = false;
        commuteDrawingRunnable = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * This is a runnable class that does the drawing on this view's canvas
     */
    private class CommuteDrawingRunnable implements Runnable {
        private volatile double zoom;
        private volatile Projection projection;
        /**
         * These flags are written on the UI thread and read in the drawing loop, so they are
         * volatile.
         */
        private volatile boolean commuteOn = true;
        private volatile boolean startedDrawing = false;
        private volatile boolean clear;
        private double walkSpeed;
        private double maxDistance;

        private Handler mapZoomHandler = new Handler(Looper.getMainLooper());

        private double getMaxWalkDistanceForMode(String mode) {
            double maxDistance = walkWalkMaxDistance;

            // Any mode other than transit, drive or bike, including walk, uses the walking values;
            // a null mode throws.
            if (mode.equals("transit"))
                maxDistance = transitWalkMaxDistance;
            else if (mode.equals("drive"))
                maxDistance = driveWalkMaxDistance;
            else if (mode.equals("bike"))
                maxDistance = bikeWalkMaxDistance;

            return maxDistance;
        }

        private double getWalkSpeedForMode(String mode) {
            double speed = walkWalkSpeed;

            if (mode.equals("transit"))
                speed = transitWalkSpeed;
            else if (mode.equals("drive"))
                speed = driveWalkSpeed;
            else if (mode.equals("bike"))
                speed = bikeWalkSpeed;

            return speed;
        }

        /**
         * Draw the commute to this view's canvas
         */
        private void drawCommute() {
            // If you could not lock the canvas, return
            Canvas canvas = lockCanvas();
            if (canvas == null)
                return;

            // Set before the loop so that a draw() call arriving mid-loop clears it and restarts
            // the pass.
            startedDrawing = true;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            boolean pointsIncluded = false;

            // Re-checks commuteOn, projection and commuteTuples on every step, so a stop or a
            // missing snapshot ends the pass early.
            for (int i = 0; commuteOn && projection != null && commuteTuples != null && i < commuteTuples.length; ++i) {
                //fill the background
                if (i == 0) {
                    //Erase anything prev. drawn,
                    //and fill all but the new commute with translucent blackish gray
                    canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                    // Alpha 100 of 255 gives a dark veil; circles drawn afterwards with the CLEAR
                    // paint make it fully transparent.
                    canvas.drawARGB(100, 0, 0, 0);

                    walkSpeed = getWalkSpeedForMode(transitMode);
                    maxDistance = getMaxWalkDistanceForMode(transitMode);
                }
                //each tuple is lat, lng and the seconds needed to reach that point
                Double[] tuple = commuteTuples[i];
                Double lat = tuple[0];
                Double lng = tuple[1];
                Double secondsToPoint = tuple[2];
                // Time left after reaching the point; zero or negative means the point is out of
                // range and gets no circle.
                Double secondsLeftAtPoint = maxCommuteTime - secondsToPoint;
                if (secondsLeftAtPoint > 0) {
                    //Mapping the remaining seconds to miles, then to pixels
                    Double walkingDistance = secondsLeftAtPoint * (walkSpeed / 3600.0);

                    //Cap the walking distance to the max for this mode
                    walkingDistance = Math.min(maxDistance, walkingDistance);

                    // 1609.34 meters per mile; the value becomes pixels after the next two steps.
                    Double radius = 1609.34 * walkingDistance;
                    radius = radius * pixelsPerMeter;
                    //pixelsPerMeter is normalized to zoom level 0, so scale by 2^zoom
                    radius = radius * Math.pow(2, zoom);

                    LatLng mlCoord = new LatLng(lat, lng);

                    builder.include(mlCoord);
                    pointsIncluded = true;
                    Point sp = projection.toScreenLocation(mlCoord);
                    //Draw the circle for this tuple
                    canvas.drawCircle(sp.x, sp.y, radius.floatValue(), paint);
                }

                if (!startedDrawing) {
                    startedDrawing = true;
                    // -1 turns into 0 after ++i; the next pass repaints the background with the
                    // new projection.
                    i = -1; //a new draw was requested, restart from the first tuple
                }
            }

            //fit the camera to the drawn points once
            if (pointsIncluded && autoZoom) {
                final LatLngBounds bounds = builder.build();
                // Cleared before posting, so later redraws keep the user's camera.
                autoZoom = false;

                Runnable autozoomMap = new Runnable() {
                    @Override
                    public void run() {
                        // Camera moves must run on the main thread, so this is posted through the
                        // main-looper handler.
                        CameraUpdate cu2 = CameraUpdateFactory.newLatLngBounds(bounds, 0);
                        googleMap.moveCamera(cu2);
                    }
                };

                mapZoomHandler.post(autozoomMap);
            }

            unlockCanvasAndPost(canvas);
        }

        @Override
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Busy loop with no sleep; it spins until the surface is destroyed.
            while (commuteOn) {
                if (!startedDrawing) {
                    drawCommute();
                }

                // clear stays true until a canvas can be locked, so the wipe is retried.
                if (clear) {
                    Canvas canvas = lockCanvas();

                    if (canvas != null) {
                        canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
                        unlockCanvasAndPost(canvas);
                        clear = false;
                    }
                }
            }
        }
    }
}
