/*
 * Lets the user pick the download folder and the move-after folder from a preference screen built
 * from storage_settings. Clicking either preference sets pickingStoragePath and opens a folder
 * picker. onActivityResult then writes the chosen path to AppSettings and to that preference's
 * summary. The move-after preference starts enabled only if the boolean under key_is_move_after is
 * true, and the change listener toggles it later; that listener is registered in onResume and
 * removed in onPause. The flag is kept in the saved state, so a result that arrives after the
 * activity is recreated still goes to the preference that was clicked.
 */
package com.galberia.torrentwiz.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.galberia.torrentwiz.AppSettings;
import com.galberia.torrentwiz.R;
import com.galberia.torrentwiz.billing.SafPathResolver;
import com.nononsenseapps.filepicker.FilePickerActivity;
import com.nononsenseapps.filepicker.Utils;

public class SettingsFragment2 extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    private AppSettings appPrefs;
    private static final String TAG = SettingsFragment2.class.getSimpleName();
    /**
     * Tells onActivityResult which preference the next picked folder belongs to; each click
     * handler sets it before launching the picker, and it is kept in the saved state.
     */
    private boolean pickingStoragePath = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores which preference the pending pick belongs to, with true as the default. Without
        // this, a result arriving after recreation would always be saved as the download path.
        if (savedInstanceState != null)
            pickingStoragePath = savedInstanceState.getBoolean("picking_storage_path", true);
        appPrefs = new AppSettings(getActivity());
        addPreferencesFromResource(R.xml.storage_settings);
        // Each path preference's summary shows the path currently stored in AppSettings.
        findPreference("storage_path").setSummary(new AppSettings(getActivity()).getDownloadPath());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        findPreference("storage_move_after").setSummary(new AppSettings(getActivity()).getAfterPath());
        // A missing key reads as false, so on a fresh install the move-after folder cannot be
        // chosen until the switch is turned on.
        if (sharedPreferences.getBoolean(getString(R.string.key_is_move_after),
                false))
            findPreference("storage_move_after").setEnabled(true);
        else
            findPreference("storage_move_after").setEnabled(false);
        findPreference("storage_path").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pickingStoragePath = true;
                launchPicker();
                // Returning false leaves the click unhandled, so the preference's own default
                // click handling still runs after the picker is launched.
                return false;
            }
        });
        findPreference("storage_move_after").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                pickingStoragePath = false;
                launchPicker();
                return false;
            }
        });
    }

    private void launchPicker() {
        // Lollipop and later use the system folder-tree picker (request 1267123), and older
        // versions, or a device without it, use the bundled file picker (request 222).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                // These extras ask the system picker for local storage only and for the advanced
                // view, which lists device storage roots.
                intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
                intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
                startActivityForResult(intent, 1267123);
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(getActivity(), FilePickerActivity.class);
        // The bundled picker is limited to directories and lets the user create a new folder.
        intent.putExtra("nononsense.intent.ALLOW_CREATE_DIR", true);
        intent.putExtra("nononsense.intent.MODE", FilePickerActivity.MODE_DIR);
        startActivityForResult(intent, 222);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Listening only between onResume and onPause keeps preference changes from reaching the
        // fragment while it is not in the foreground.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Theme 0 gets an explicit white background; any other theme keeps the default background.
        if (new AppSettings(getActivity()).getTheme() == 0)
            v.setBackgroundColor(getResources().getColor(android.R.color.white));
        return v;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference preference = findPreference(key);

        switch (key) {
            case "key_move_after":
                // The cast relies on the preference with this key being a SwitchPreference on this
                // screen. Other keys fall through the switch and are ignored.
                SwitchPreference switchPreference = (SwitchPreference) preference;
                if (switchPreference.isChecked())
                    findPreference("storage_move_after").setEnabled(true);
                else
                    findPreference("storage_move_after").setEnabled(false);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("picking_storage_path", pickingStoragePath);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private void saveStoragePath(String path) {
        // Updates the visible summary and then stores the path through AppSettings;
        // saveMoveAfterPath does the same for the move-after path.
        findPreference("storage_path").setSummary(path);
        appPrefs.setDownloadPath(path);
    }

    private void saveMoveAfterPath(String path) {
        findPreference("storage_move_after").setSummary(path);
        appPrefs.setAfterPath(path);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled pick or any other result code leaves both paths unchanged.
        if (resultCode == Activity.RESULT_OK) {
            // The bundled picker's URI is read back to its file; a tree-picker result is
            // replaced by the resolved path, and a null result shows an error and saves nothing.
            String res = requestCode == 222 ? Utils.getFileForUri(intent.getData()).getPath() : intent.getData().getPath();

            if (requestCode == 1267123)
                res = SafPathResolver.resolvePath(getActivity(), intent);
            if (res == null)
                Toast.makeText(getActivity(), getString(R.string.error_save_at_location), Toast.LENGTH_LONG)
                        .show();
            else {
                // The flag set by the last clicked preference decides which path receives the
                // result.
                if (pickingStoragePath) {
                    findPreference("storage_path").setSummary(res);
                    saveStoragePath(res);
                } else {
                    findPreference("storage_move_after").setSummary(res);
                    saveMoveAfterPath(res);
                }
            }
        }
    }
}
