package com.galmevia.neighborhoods;

import android.preference.PreferenceManager;

import com.facebook.Session;
import com.galmevia.neighborhoods.model.AppModel;

import localserver.LocalServer;

/**
 * The app as Android starts it, after the selected-domain setting has been pointed at the local
 * server (unless a domain was chosen already) and the statics a previous test left behind are
 * dropped: the shared model, the image requests' locks and the broadcast manager that earlier
 * tests' activities still hear.
 */
public class TestGalmeViaApplication extends GalmeViaApplication {
    @Override
    public void onCreate() {
        try {
            java.lang.reflect.Field shared = AppModel.class.getDeclaredField("sharedModel");
            shared.setAccessible(true);
            shared.set(null, null);
            // Receivers of the activities earlier tests left running must not hear this app's broadcasts.
            java.lang.reflect.Field broadcasts = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
            for (String name : new String[]{"requestLocks", "requestCounts"}) {
                java.lang.reflect.Field locks = com.galmevia.neighborhoods.network.request.AsyncImageRequest.class.getDeclaredField(name);
                locks.setAccessible(true);
                locks.set(null, new java.util.HashMap<Object, Object>());
            }
            NeighborhoodActivity.clearStateCityHood();
            Session.setActiveSession(null);
            if (!PreferenceManager.getDefaultSharedPreferences(this).contains(SettingsFragment.KEY_PREF_SELECTED_DOMAIN)) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putString(SettingsFragment.KEY_PREF_SELECTED_DOMAIN, LocalServer.localDomainJson()).commit();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
