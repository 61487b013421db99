/*
 * Edits the proxy type, address, port, login and password as a nested preference screen. Summaries
 * are filled once at creation and again for each changed key. While the screen is resumed, every
 * change also calls the host's applyProxySettings, so the session follows at once.
 */
package com.galberia.torrentwiz.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.torrentwiz.AppSettings;
import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.SettingsFragment;

/**
 * Proxy preferences, stored in the default SharedPreferences where the service's
 * applyProxySettings reads them. Each change is applied to the session through the root
 * SettingsFragment.
 */
public class ProxyPreferencesFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SettingsFragment host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.proxy_settings);
        // Opened by NetworkSettings into the root SettingsFragment's container.
        host = (SettingsFragment) getParentFragment();
        showSummary(getString(R.string.key_proxy_type));
        showSummary(getString(R.string.key_proxy_address));
        showSummary(getString(R.string.key_proxy_port));
        showSummary(getString(R.string.key_proxy_login));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // With theme 0 the list gets a white background; other themes keep the default.
        if (new AppSettings(getActivity()).getTheme() == 0)
            view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause means changes made while the screen is
        // hidden don't reach applyProxySettings.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key in the shared file can arrive here; showSummary ignores keys with no preference
        // on this screen.
        showSummary(key);
        host.applyProxySettings();
    }

    /**
     * The chosen type or the text entered; the password is never shown.
     */
    private void showSummary(String key) {
        Preference preference = findPreference(key);
        // A list shows its chosen entry's label, not the stored value.
        if (preference instanceof ListPreference)
            preference.setSummary(((ListPreference) preference).getEntry());
        else if (preference instanceof EditTextPreference && !key.equals(getString(R.string.key_proxy_password)))
            preference.setSummary(((EditTextPreference) preference).getText());
    }
}
