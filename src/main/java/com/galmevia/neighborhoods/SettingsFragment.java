/*
 * A preference screen for choosing which request domain the app uses. The known domains and the
 * selected domain are stored in shared preferences as Gson JSON. When more than one domain is
 * known, onCreate first builds a screen holding a list preference of their names, then adds the
 * resource's preferences to it. The change listener is active only between onResume and onPause.
 * Picking a name finds the matching domain, passes it to Constants.setDomain and shows its name as
 * the summary.
 */
package com.galmevia.neighborhoods;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.google.gson.Gson;
import com.galmevia.neighborhoods.network.request.Constants;
import com.galmevia.neighborhoods.network.request.RequestDomain;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Holds a JSON array of RequestDomain objects.
     */
    public static final String KEY_PREF_KNOWN_DOMAINS  = "pref_known_domains";
    /**
     * Holds one JSON RequestDomain, used here only for the list's initial summary.
     */
    public static final String KEY_PREF_SELECTED_DOMAIN = "pref_selected_domain";
    /**
     * Key of the list preference; its stored value is the chosen domain's name.
     */
    public static final String KEY_PREF_DOMAIN = "pref_domain";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadRequestDomains();
        // loadRequestDomains runs first so the resource's preferences are added into any screen it
        // has set.
        addPreferencesFromResource(R.layout.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so choices are applied only while the screen is
        // shown.
        getPreferenceScreen().getSharedPreferences().
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // Apply the newly selected domain
        if (key.equals(KEY_PREF_DOMAIN)) {
            String value = sharedPreferences.getString(KEY_PREF_DOMAIN, "");
            Gson gson = new Gson();
            String knownDomains = sharedPreferences.getString(KEY_PREF_KNOWN_DOMAINS, "");
            // Names are compared exactly, and every match calls setDomain, so with duplicate names
            // the last match takes effect.
            RequestDomain[] domains = gson.fromJson(knownDomains, RequestDomain[].class);
            for (RequestDomain domain: domains) {
                if (domain.name.equals(value)) {
                    Constants.setDomain(domain);
                    // This is the ListPreference built in loadRequestDomains under the same key.
                    Preference connectionPref = findPreference(key);
                    ((ListPreference) connectionPref).setSummary(domain.name);
                }
            }
        }
    }

    private void loadRequestDomains() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Gson gson = new Gson();
        String currDomainString = sharedPrefs.getString(KEY_PREF_SELECTED_DOMAIN, "");
        RequestDomain currDomain = gson.fromJson(currDomainString, RequestDomain.class);
        // When nothing is parsed from the stored value, the default production domain supplies the
        // summary.
        if (currDomain == null) {
            currDomain = RequestDomain.getDefaultProdDomain();
        }
        String knownDomainStrings = sharedPrefs.getString(KEY_PREF_KNOWN_DOMAINS, "");
        RequestDomain[] domains = gson.fromJson(knownDomainStrings, RequestDomain[].class);
        // The same fallback gives a one-entry array when no known domains are parsed.
        if (domains == null) {
            domains = new RequestDomain[]{ RequestDomain.getDefaultProdDomain() };
        }
        // With a single domain there is nothing to choose, so no list preference is built and the
        // screen comes only from the resource; with three domains, the list gets three names.
        if (domains.length > 1) {
            // To make multiple entries & values, we have to create Strings[]
            List<String> names = new ArrayList<>();
            for (RequestDomain domain: domains) {
                names.add(domain.name);
            }
            String[] namesStringArray = new String[names.size()];
            names.toArray(namesStringArray);
            // Set up the preference screen
            PreferenceScreen root = getPreferenceManager().createPreferenceScreen(getActivity());
            // Create a list preference for picking the domain
            ListPreference list = new ListPreference(getActivity());
            list.setKey(KEY_PREF_DOMAIN);
            list.setEntries(namesStringArray);
            // Entries and values are the same names, so the stored value can be matched against
            // domain.name when it changes.
            list.setEntryValues(namesStringArray);
            list.setDialogTitle(R.string.pref_domain_dialog_title);
            list.setTitle(R.string.pref_domain_title);
            list.setSummary(currDomain.name);
            // Add the list preference to the root screen
            root.addPreference(list);
            // Show the root screen in this fragment
            setPreferenceScreen(root);
        }
    }
}
