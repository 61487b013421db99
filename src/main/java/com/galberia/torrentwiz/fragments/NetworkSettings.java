/*
 * Builds the network preference screen from R.xml.network_settings and keeps its widgets and a
 * SettingsFragment host in step with the stored choices. onCreate reads shared preferences and
 * AppSettings to set enabled states, summaries and titles, and attaches the click and change
 * listeners. Later edits reach the host two ways: per-preference change listeners for the network
 * mode and Wi-Fi list, and onSharedPreferenceChanged for the remaining keys. That
 * shared-preference listener is registered in onResume and removed in onPause, so it only fires
 * while the screen is resumed. The host comes from getParentFragment, so this screen has to be a
 * child fragment of a SettingsFragment.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galberia.torrentwiz.AppSettings;
import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.SettingsFragment;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

import java.util.Set;

/**
 * Network preference screen. Each change is forwarded to the parent SettingsFragment through calls
 * such as setDhtEnabled, applyEncryptionSettings or resumeOrPauseSession.
 */
public class NetworkSettings extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Created in onCreate and read by setupWifiSsids and onActivityResult; several other methods
     * build their own AppSettings instead of using this one.
     */
    AppSettings settings;
    private static final String TAG = NetworkSettings.class.getSimpleName();
    /**
     * Receives every change this screen forwards.
     */
    private SettingsFragment host;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.network_settings);
        settings = new AppSettings(getActivity());
        // Runs before the setup calls and listeners below, so that host is already set when any of
        // them can fire.
        setHost(getParentFragment());
        // setupWifiSsids sets the SSID list's enabled state from the stored mode; the listener in
        // setupWifiOptions only changes it later, on a mode change.
        setupWifiSsids();
        setupWifiOptions();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The file entry follows the filtering switch, which counts as off when nothing is stored;
        // onSharedPreferenceChanged keeps the two in step afterwards.
        if (sp.getBoolean("key_enable_ip_filtering", false)) {
            findPreference(getString(R.string.key_file_val)).setEnabled(true);
        } else {
            findPreference(getString(R.string.key_file_val)).setEnabled(false);
        }
        setupEncryptionMode();

        // A random port makes the manual port field read-only; the key_is_ran_port case below
        // applies the same rule on change.
        if (sp.getBoolean(getResources().getString(R.string.key_is_ran_port), false)) {
            findPreference(getString(R.string.key_port_no)).setEnabled(false);
        } else {
            findPreference(getString(R.string.key_port_no)).setEnabled(true);
        }
        findPreference(getString(R.string.key_file_val)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openFilePicker();
                // Returning false reports the click as not consumed.
                return false;
            }
        });
        findPreference(getString(R.string.key_proxy)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFragment(new ProxyPreferencesFragment());
                return false;
            }
        });
        // The port number is shown as the title, with 6883 when nothing is stored; for example, a
        // stored "51413" gives the title 51413.
        String val = sp.getString(getResources().getString(R.string.key_port_no), "6883");
        EditTextPreference portPreference = (EditTextPreference) findPreference(getString(R.string.key_port_no));
        portPreference.setTitle("" + val);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    private void openFilePicker() {
        Intent i = new Intent(getActivity(), FilePickerActivity.class);
        // Asks the picker for one file only; the chosen file comes back through onActivityResult.
        i.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
        startActivityForResult(i, 345);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        AppSettings st = new AppSettings(getActivity());
        // Theme 0 gets an explicit white background behind the preference list; other themes keep
        // the default.
        if (st.getTheme() == 0) {
            view.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        return view;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.i("android_d", "andr");
        // The stored encryption value must parse as an int, because it is used directly as an
        // index into enc_mood_values; for example, "2" picks the third label.
        if (key.equals(getString(R.string.key_enc_mood))) {
            ListPreference lp = (ListPreference) findPreference(key);
            int value = Integer.parseInt(lp.getValue());
            lp.setSummary(getResources().getStringArray(R.array.enc_mood_values)[value]);
            host.applyEncryptionSettings();
        }
        Log.i("change_key", "" + key);
        // Only switches go through the switch below, so the mode list and the port field skip it.
        // Its keys are matched as literal strings, not through resource lookups.
        Preference p = findPreference(key);
        if (p instanceof SwitchPreference) {
            SwitchPreference sp = (SwitchPreference) p;
            switch (key) {
                case "key_enable_utp":
                    host.setUtpEnabled(sp.isChecked());
                    break;
                case "key_enable_lsd":
                    host.setLsdEnabled(sp.isChecked());
                    break;
                case "key_enable_dht":
                    host.setDhtEnabled(sp.isChecked());
                    break;
                case "key_npnp":
                    host.setUpnpEnabled(sp.isChecked());
                    break;
                // The encryption switches only need the encryption settings applied again.
                case "out_enc":
                    host.applyEncryptionSettings();
                    break;
                case "in_enc":
                    host.applyEncryptionSettings();
                    break;

                // Turning on a random port applies it to the session and disables the port field.
                // Turning it off only re-enables the port field.
                case "key_is_ran_port": {
                    if (sp.isChecked()) {
                        host.useRandomPort();
                        findPreference(getResources().getString(R.string.key_port_no)).setEnabled(false);
                    } else {
                        findPreference(getResources().getString(R.string.key_port_no)).setEnabled(true);
                    }
                    break;
                }
                // Turning filtering on enables the file entry. Turning it off clears the loaded
                // filter.
                case "key_enable_ip_filtering": {
                    if (sp.isChecked()) {
                        findPreference(getString(R.string.key_file_val)).setEnabled(true);
                    } else {
                        findPreference(getString(R.string.key_file_val)).setEnabled(false);
                        host.clearIpFilter();
                    }
                    break;
                }
            }
        }
        // Port text that does not parse, such as "" or "abc", leaves val at -1. That value is
        // still shown as the title and passed to host.setListenPort.
        if (key.equals(getString(R.string.key_port_no))) {
            EditTextPreference portPreference = (EditTextPreference) p;
            int val = -1;
            try {
                val = Integer.parseInt(portPreference.getText());
            } catch (Exception e) {
                e.printStackTrace();
            }
            portPreference.setTitle("" + val);
            host.setListenPort(val);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.i("paused", "paused");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is read only on RESULT_OK. The picked file's path is shown, loaded into host and
        // saved in settings.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String path = Utils.getFileForUri(data.getData()).getPath();
            findPreference(getString(R.string.key_file_val)).setSummary(path);
            host.loadIpFilter(path);
            settings.setIpFilePath(path);
        }
    }

    private void showFragment(Fragment proxyPreferencesFragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Adding to the back stack means Back pops the proxy screen and restores this one in
        // R.id.setting_parent.
        fragmentTransaction.addToBackStack("");
        fragmentTransaction.replace(R.id.setting_parent, proxyPreferencesFragment).commit();
    }

    private void setupEncryptionMode() {
        ListPreference lp = (ListPreference) findPreference(getString(R.string.key_enc_mood));
        // Falls back to index 0 when the stored value is missing or not a number; for example, a
        // null value throws in parseInt and the first entry is selected.
        int value = 0;
        try {
            value = Integer.parseInt(lp.getValue());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Writing the index back stores the fallback value. The shared-preference listener is not
        // registered yet during onCreate, so this write does not reach host.
        lp.setValueIndex(value);
        lp.setSummary(getResources().getStringArray(R.array.enc_mood_values)[value]);
    }

    private void setupWifiOptions() {
        final ListPreference lp = (ListPreference) findPreference(getString(R.string.key_wifi_only));
        // The mode index comes from AppSettings, not from the list's own stored value. It picks
        // both the selected entry and the network_options summary.
        int index = new AppSettings(getActivity()).getNetworkMode();


        Log.i("theme_val", "" + index);

        lp.setValueIndex(index);

        String[] resources = getResources().getStringArray(R.array.network_options);
        lp.setSummary(resources[index]);
        lp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // The new value must be a numeric string; it indexes network_options and is saved
                // to AppSettings before host.resumeOrPauseSession is called.
                int index = Integer.parseInt((String) object);
                Log.i("wwwfw", "" + index);

                AppSettings appSettings = new AppSettings(getActivity());
                appSettings.setNetworkMode(index);
                String[] array = getResources().getStringArray(R.array.network_options);

                lp.setSummary(array[index]);
                lp.setValueIndex(index);
                // Any mode change pauses or resumes the session by the new mode.
                host.resumeOrPauseSession();

                // Mode 3 restricts downloads to the selected Wi-Fi networks
                MultiSelectListPreference mp = (MultiSelectListPreference) findPreference(getString(R.string.key_select_wifi_ssid));
                if (index == 3) {
                    mp.setEnabled(true);
                } else {
                    mp.setEnabled(false);
                }
                // Returning false stops the framework's own write; setValueIndex above has already
                // stored the value.
                return false;
            }
        });

    }

    private void setupWifiSsids() {
        final MultiSelectListPreference mp = (MultiSelectListPreference) findPreference(getString(R.string.key_select_wifi_ssid));
        mp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object object) {
                // The framework passes the new selection as a Set<String> of entry values, which
                // here are the SSIDs.
                Set<String> values = (Set<String>) object;
                mp.setValues(values);
                settings.setSsids(values);
                host.resumeOrPauseSession();
                // As with the mode list, returning false keeps the framework from saving;
                // setValues above stores the selection instead.
                return false;
            }
        });

        // Only mode 3 lets the user pick networks; the mode listener in setupWifiOptions applies
        // the same rule on change.
        if (settings.getNetworkMode() == 3) {
            mp.setEnabled(true);
        } else {
            mp.setEnabled(false);
        }
        try {
            WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Entries and entry values are both the SSID strings, so a saved set is matched by
            // SSID text. getConfiguredNetworks is called once for the size and again for the loop.
            String[] s = new String[wm.getConfiguredNetworks().size()];
            int i = 0;
            for (WifiConfiguration wc : wm.getConfiguredNetworks()) {
                s[i++] = wc.SSID;
            }
            mp.setEntries(s);
            mp.setEntryValues(s);
            if (settings.getSsids() != null) {
                mp.setValues(settings.getSsids());
            }
        } catch (Exception e) {
            String[] s = new String[0];
            mp.setEntryValues(s);
            mp.setEntries(s);
            e.printStackTrace();
        }
    }


    /**
     * Called from onCreate with the parent fragment. A parent of the wrong type is rethrown with a
     * message naming it, while a null parent casts without error and leaves host null.
     */
    public void setHost(Fragment fragment) {
        try {
            host = (SettingsFragment) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must be a SettingsFragment");
        }
    }
}
