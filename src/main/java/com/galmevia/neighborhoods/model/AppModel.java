/*
 * Holds app-wide state in one lazily created instance. Creating it with an Application starts
 * three JSON requests: domains, place categories and partner info. Their replies arrive in
 * didReceiveResponse, which tells them apart by comparing the request object by identity against
 * the current request fields. The instance also carries the image cache, user model, location
 * manager, current places, rentals, score location and photo upload, plus lookup maps from
 * map-marker ids and item ids to places and listings. The Application is held only weakly, and the
 * static getApplication and getContext depend on createSharedModel having run first.
 */
package com.galmevia.neighborhoods.model;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.facebook.AppEventsLogger;
import com.facebook.Settings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galmevia.neighborhoods.ImageCache;
import com.galmevia.neighborhoods.LocationManager;
import com.galmevia.neighborhoods.Notifications;
import com.galmevia.neighborhoods.network.request.AsyncPhotoUpload;
import com.galmevia.neighborhoods.network.request.AsyncRequest;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.JsonRequest;
import com.galmevia.neighborhoods.network.request.JsonRequestListener;
import com.galmevia.neighborhoods.network.request.Listing;
import com.galmevia.neighborhoods.network.request.PartnerInfo;
import com.galmevia.neighborhoods.network.request.Place;
import com.galmevia.neighborhoods.network.request.Places;
import com.galmevia.neighborhoods.network.request.Rentals;
import com.galmevia.neighborhoods.network.request.RequestDomain;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class AppModel implements JsonRequestListener {
    /**
     * Partner id to partner name, built when the partner-info reply arrives; it is null until
     * then, so callers of getRentalPartners must handle null.
     */
    private static Map<String, String> rentalPartners;

    public Map<String, String> getRentalPartners() {
        return rentalPartners;
    }


    /**
     * Stays null until createSharedModel runs; there is no other way to build an instance because
     * the constructor is private.
     */
    private static AppModel sharedModel = null;
    private static WeakReference<Application> weakApplication = null;
    private ImageCache imageCache;

    private JsonRequest<RequestDomain[]> domainsRequest;
    private RequestDomain[] domains;
    private JsonRequest<com.galmevia.neighborhoods.network.request.PlaceCategories> categoriesRequest;
    private JsonRequest<Object> partnerInfoRequest;

    private PlaceCategories placeCategories;

    private static final Object objLock = new Object();

    /**
     * Neither locks nor creates, so it returns null if called before createSharedModel.
     */
    public static AppModel getSharedModel()
    {
        return sharedModel;
    }

    public static AppModel createSharedModel(Application application)
    {
        // The lock makes concurrent first calls build a single instance; later calls ignore their
        // argument and return the existing one.
        synchronized (objLock) {
            if (sharedModel == null) {
                sharedModel = new AppModel(application);
            }
            return sharedModel;
        }
    }

    private AppModel(Application application)
    {
        // Must come first, because getContext, used further down in this constructor, reads
        // weakApplication.
        weakApplication = new WeakReference<Application>(application);
        imageCache = new ImageCache(application);
        this.userModel = new UserModel();
        this.locationManager = new LocationManager(application);
        // Each request method stores its JsonRequest in a field before starting it, so the field
        // is already set when the reply is matched by identity.
        this.getDomains();
        this.getCategories();
        // The reply is typed as plain Object here and reshaped into partner names in
        // didReceiveResponse.
        this.partnerInfoRequest = new JsonRequest<Object>(this, Constants.getPartnerInfoUrl(), Object.class);
        this.partnerInfoRequest.startRequest();


        markerToPlace = new HashMap<String, Place>();
        markerToListing = new HashMap<String, Listing>();
        placeIdMap = new HashMap<String, Place>();
        listingIdMap = new HashMap<String, Listing>();
        // Checked once and cached; deviceHasCamera only returns this value.
        hasCamera = checkCameraHardware(application);


        {
            // Sets the reported app version to "Android " plus versionName, so versionName "2.1"
            // gives "Android 2.1". If the package lookup fails, only the version is skipped and
            // the logger is still created.
            PackageInfo pInfo = null;
            try {
                pInfo = this.getContext().getPackageManager().getPackageInfo(this.getContext().getPackageName(), 0);
                Settings.setAppVersion("Android" + " " + pInfo.versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            facebookEventLogger = AppEventsLogger.newLogger(this.getContext());
        }
    }


    private AppEventsLogger facebookEventLogger;
    public AppEventsLogger getFacebookEventLogger() {
        return this.facebookEventLogger;
    }


    /** Check if this device has a camera */
    private boolean hasCamera;
    public boolean deviceHasCamera() {
        return this.hasCamera;
    }
    public static boolean checkCameraHardware(Context context) {
        // Relies only on the package manager's feature flag for the camera.
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
            // this device has a camera
            return true;
        } else {
            // no camera on this device
            return false;
        }
    }

    public static Application getApplication()
    {
        // Throws NullPointerException before createSharedModel, since weakApplication is still
        // null, and returns null once the Application has been collected.
        return weakApplication.get();
    }

    public static Context getContext()
    {
        // Throws NullPointerException in both cases where getApplication would fail or return
        // null.
        return weakApplication.get().getApplicationContext();
    }


    /*
     * Image Cache
     */
    public ImageCache getImageCache()
    {
        return this.imageCache;
    }




    /*
     * Domains & Categories
     */
    public void getDomains() {
        String url = Constants.makeGetDomainsUrl();
        // Replacing the field means only the latest request's reply is matched; a reply from an
        // earlier call falls through every branch and is dropped.
        this.domainsRequest = new JsonRequest<RequestDomain[]>(this, url, RequestDomain[].class);
        this.domainsRequest.startRequest();
    }

    public void getCategories() {
        String url = Constants.makeGetPlaceCategoriesUrl();
        // Like getDomains, this replaces the field, so only the newest categories request is
        // recognised.
        this.categoriesRequest = new JsonRequest<com.galmevia.neighborhoods.network.request.PlaceCategories>(this, url,
                com.galmevia.neighborhoods.network.request.PlaceCategories.class);
        this.categoriesRequest.startRequest();
    }

    public PlaceCategories getPlaceCategories()
    {
        // Null until the categories reply has been received and converted.
        return this.placeCategories;
    }



    private Places places;
    public void setPlaces(Places places)
    {
        this.places = places;
    }
    public final Places getPlaces()
    {
        return this.places;
    }




    private Rentals rentals;
    public void setRentals(Rentals rentals)
    {
        this.rentals = rentals;
    }
    public final Rentals getRentals() {
        return this.rentals;
    }



    // The LatLng score calculations are to be done for
    private LatLng scoreLatLng;
    public void setScoreLatLng(LatLng scoreLatLng)
    {
        this.scoreLatLng = scoreLatLng;
    }
    public final LatLng getScoreLatLng()
    {
        return this.scoreLatLng;
    }


    private UserModel userModel;
    public final UserModel getUserModel()
    {
        return this.userModel;
    }


    private LocationManager locationManager;
    public final LocationManager getLocationManager()
    {
        return this.locationManager;
    }


    private AsyncPhotoUpload photoUploadRequest;
    public AsyncPhotoUpload getPhotoUploadRequest()
    {
        return this.photoUploadRequest;
    }
    public void setPhotoUploadRequest(AsyncPhotoUpload request)
    {
        this.photoUploadRequest = request;
    }



    /**
     * Marker maps are keyed by Marker.getId() strings rather than Marker objects; the id maps are
     * keyed by item id strings.
     */
    private HashMap<String, Place> markerToPlace;
    private HashMap<String, Listing> markerToListing;
    private HashMap<String, Place> placeIdMap;
    private HashMap<String, Listing> listingIdMap;

    public void setMarkerToPlace(Marker marker, Place place)
    {
        if (this.markerToPlace != null) {
            // The marker must be non-null, since getId() is called on it.
            this.markerToPlace.put(marker.getId(), place);
        }
    }

    public void removeMarkerToPlace(Marker marker)
    {
        if (this.markerToPlace != null) {
            this.markerToPlace.remove(marker.getId());
        }
    }

    public void addPlaceIdMapping(String placeId, Place place)
    {
        this.placeIdMap.put(placeId, place);
    }

    public void clearPlaceIdMap()
    {
        this.placeIdMap.clear();
    }

    public void removePlaceIdMapping(String placeId)
    {
        this.placeIdMap.remove(placeId);
    }

    public Place getPlaceFromMarkerId(String markerId)
    {
        AppModel sharedModel = AppModel.getSharedModel();
        // Reads through the shared instance, and returns null for a marker id that was never added
        // or was removed.
        return sharedModel.markerToPlace.get(markerId);
    }

    public void setMarkerToListing(Marker marker, Listing listing)
    {
        // Silently ignores the pair when either side is null.
        if (listing != null && marker != null) {
            this.markerToListing.put(marker.getId(), listing);
        }
    }

    public void removeMarkerToListing(Marker marker)
    {
        if (this.markerToListing != null) {
            this.markerToListing.remove(marker.getId());
        }
    }

    public void addListingIdMapping(String placeId, Listing listing)
    {
        this.listingIdMap.put(placeId, listing);
    }

    public void clearListingIdMap()
    {
        this.listingIdMap.clear();
    }

    public void removeListingIdMapping(String placeId)
    {
        this.listingIdMap.remove(placeId);
    }

    public Listing getListingFromMarkerId(String markerId)
    {
        AppModel sharedModel = AppModel.getSharedModel();
        return sharedModel.markerToListing.get(markerId);
    }

    public Listing getListingById(String listingId)
    {
        return listingIdMap.get(listingId);
    }
    public Place getPlaceById(int placeId)
    {
        // Place ids are stored as strings, so the int is converted: 42 finds only an entry added
        // as addPlaceIdMapping("42", ...).
        return placeIdMap.get(Integer.toString(placeId));
    }



    /*
     * Implement JsonRequestListener
     */
    @Override public void didReceiveResponse(Object obj, Object requestObject)
    {
        // Each branch nulls its request field after handling it, so a second reply from the same
        // request no longer matches anything.
        if (requestObject == categoriesRequest) {
            this.placeCategories = new PlaceCategories((com.galmevia.neighborhoods.network.request.PlaceCategories)obj);
            this.categoriesRequest = null;
        } else if (requestObject == domainsRequest) {
            this.domains = (RequestDomain[])obj;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppModel.getApplication());
            // The domains are saved as JSON under "pref_known_domains" with commit(), which writes
            // synchronously. The notification is sent only after the field is stored and saved.
            prefs.edit().putString("pref_known_domains", (new Gson()).toJson(domains)).commit();
            this.domainsRequest = null;
            Notifications.send("got_request_domains");
        } else if (requestObject == partnerInfoRequest) {
            // The untyped reply is serialized back to JSON and parsed again as Map<String,
            // PartnerInfo> to get typed values. Only each name is kept, so {"7": {"name": "A"}}
            // yields rentalPartners {"7": "A"}.
            String partnersString = (new Gson()).toJson(obj);
            Type type = new TypeToken<Map<String, PartnerInfo>>() {
            }.getType();

            Map<String, PartnerInfo> myMap = (new Gson()).fromJson(partnersString, type);
            this.rentalPartners = new HashMap<String, String>();
            for (String id : myMap.keySet()) {
                this.rentalPartners.put(id, myMap.get(id).name);
            }
            this.partnerInfoRequest = null;
        }
    }

    /**
     * On failure the request field stays set and the matching data stays null; nothing here
     * retries.
     */
    @Override public void didFailWithError(AsyncRequest.AsyncRequestError error, Object requestObject)
    {
        // Errors are ignored.
    }
}
