package com.galberia.torrentwiz.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galberia.torrentwiz.AppSettings;
import com.galberia.torrentwiz.HomeActivity;
import com.galberia.torrentwiz.R;

/**
 * The main preference screen inside the root SettingsFragment: the session limits, the app theme
 * and the entries that open the network and storage screens. The limits live in AppSettings, so
 * these preferences are not persisted themselves; the root's setters save and apply them.
 */
public class SettingsFragment extends PreferenceFragment {
    /**
     * Matched to LIMIT_DEFAULTS by index and to the cases in limitListener by string.
     */
    private static final String[] LIMIT_KEYS = {"key_no_conn", "key_down_max_speed", "key_up_max_speed",
            "key_act_downo", "key_act_upo", "key_max_act_torrents"};
    // The values the service uses while nothing is stored.
    private static final int[] LIMIT_DEFAULTS = {500, 0, 0, 5, 5, 10};

    private com.galberia.torrentwiz.SettingsFragment host;
    private AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_main);
        settings = new AppSettings(getActivity());
        // Set as a child of the root SettingsFragment, whose setters apply the limits.
        host = (com.galberia.torrentwiz.SettingsFragment) getParentFragment();
        for (int i = 0; i < LIMIT_KEYS.length; i++) {
            // The cast fails if settings_main lacks the key or holds a different preference type
            // for it.
            EditTextPreference limit = (EditTextPreference) findPreference(LIMIT_KEYS[i]);
            String value = "" + settings.getIntOrDefault(LIMIT_KEYS[i], LIMIT_DEFAULTS[i]);
            limit.setText(value);
            limit.setSummary(value);
            limit.setOnPreferenceChangeListener(limitListener);
        }
        findPreference("open_network").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFragment(new NetworkSettings());
                return true;
            }
        });
        findPreference("open_storage").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                showFragment(new SettingsFragment2());
                return true;
            }
        });
        final ListPreference theme = (ListPreference) findPreference("app_theme");
        // Every theme other than 0 selects the list's second entry.
        theme.setValueIndex(settings.getTheme() == 0 ? 0 : 1);
        theme.setSummary(theme.getEntry());
        theme.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The stored value is the entry's index as text, so mode also indexes getEntries.
                // For example, "1" saves theme 1 and shows the second entry's label.
                int mode = Integer.parseInt((String) newValue);
                settings.setTheme(mode);
                theme.setSummary(theme.getEntries()[mode]);
                // Each screen applies the theme when it starts.
                Toast.makeText(getActivity(), getString(R.string.pref_theme_next_start), Toast.LENGTH_LONG).show();
                return true;
            }
        });
        // Back leaves a sub-screen opened from here before it leaves the settings.
        ((HomeActivity) getActivity()).setDismissHandler(new HomeActivity.Dismissable() {
            @Override
            public boolean tryDismiss() {
                FragmentManager manager = getFragmentManager();
                // Returns false when nothing is stacked, which leaves Back to the activity.
                if (manager == null || manager.getBackStackEntryCount() == 0)
                    return false;
                manager.popBackStack();
                return true;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (settings.getTheme() == 0)
            view.setBackgroundColor(getResources().getColor(android.R.color.white));
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((HomeActivity) getActivity()).clearDismissHandler();
    }

    private final Preference.OnPreferenceChangeListener limitListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            int value;
            try {
                value = Integer.parseInt((String) newValue);
            } catch (NumberFormatException e) {
                // Returning false rejects the edit, e.g. for "" or "12a": the text and summary
                // keep the old value and no setter runs.
                return false;
            }
            switch (preference.getKey()) {
                case "key_no_conn":
                    host.setMaxConnections(value);
                    break;
                case "key_down_max_speed":
                    host.setDownloadLimit(value);
                    break;
                case "key_up_max_speed":
                    host.setUploadLimit(value);
                    break;
                case "key_act_downo":
                    host.setMaxActiveDownloads(value);
                    break;
                case "key_act_upo":
                    host.setMaxActiveSeeds(value);
                    break;
                case "key_max_act_torrents":
                    host.setMaxActiveTorrents(value);
                    break;
            }
            // The summary shows the parsed number, so an entry of "007" reads "7".
            preference.setSummary("" + value);
            return true;
        }
    };

    /**
     * Each opened screen goes on the back stack that the dismiss handler pops when Back is
     * pressed.
     */
    private void showFragment(Fragment fragment) {
        // Into the root's container, on its back stack, so the sub-screen is also a child of the
        // root SettingsFragment.
        getFragmentManager().beginTransaction()
                .addToBackStack("")
                .replace(R.id.setting_parent, fragment)
                .commit();
    }
}
