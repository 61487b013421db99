/*
 * Walks HomeActivity's settings screens as a user would. Each preference is reached through the
 * fragment in R.id.setting_parent, and its change or click listener is called directly; the
 * running session's SettingsPack or AppSettings is then read to see where the value landed. The
 * second test skips the screens: it writes SharedPreferences, starts the service, and calls
 * applyEncryptionSettings and applyProxySettings itself to cover every mapping case. After each
 * click, host.run(200) lets fragment transactions settle before screen() looks up the new
 * fragment.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.provider.DocumentsContract;
import android.support.v7.widget.Toolbar;

import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.swig.settings_pack;
import com.galberia.torrentwiz.fragments.NetworkSettings;
import com.galberia.torrentwiz.fragments.ProxyPreferencesFragment;
import com.galberia.torrentwiz.fragments.SettingsFragment2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Collections;

/**
 * The settings screens, each change applied to the running session or stored where the
 * service reads it; and the encryption and proxy mappings the service applies.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Integer keys for SettingsPack.getInteger, taken from the swig enums so that the test reads
     * the same settings the service writes.
     */
    private static final int IN_ENC = settings_pack.int_types.in_enc_policy.swigValue();
    private static final int OUT_ENC = settings_pack.int_types.out_enc_policy.swigValue();
    private static final int PROXY = settings_pack.int_types.proxy_type.swigValue();

    @Test
    public void settingsScreensApplyToTheSession() throws Exception {
        AndroidHost host = new AndroidHost();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TorrentDownloadService service = host.service();
        // Waits until the service has a session, because the listeners below write into it.
        host.until(() -> service.session != null);
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        host.run(200);
        Fragment root = activity.getFragmentManager().findFragmentById(R.id.framelayout);
        // root is the container fragment in R.id.framelayout, and each settings screen is its
        // child in setting_parent, so screen(root) gives whichever screen is currently shown.
        PreferenceFragment main = screen(root);

        change(main.findPreference("key_down_max_speed"), "100");
        change(main.findPreference("app_theme"), "1");
        // The speed preference is in KiB/s: the value 100 becomes a session limit of 100 * 1024 =
        // 102400 bytes per second, while the stored preference keeps 100.
        assertEquals(100 * 1024, service.session.settings().downloadRateLimit());
        assertEquals(100, new AppSettings(activity).getIntOrDefault("key_down_max_speed", 0));
        assertEquals(1, new AppSettings(activity).getTheme());

        click(main.findPreference("open_network"), host);
        NetworkSettings net = (NetworkSettings) screen(root);
        for (String key : new String[]{"key_enable_dht", "key_enable_lsd", "key_enable_utp", "key_npnp", "key_is_ran_port"})
            ((SwitchPreference) net.findPreference(key)).setChecked(false);
        ((ListPreference) net.findPreference("key_enc_mood")).setValue("1");
        ((EditTextPreference) net.findPreference("key_port_no")).setText("7001");
        SettingsPack sp = service.session.settings();
        assertFalse(sp.enableDht());
        assertFalse(sp.broadcastLSD());
        assertFalse(sp.getBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue()));
        assertFalse(sp.getBoolean(settings_pack.bool_types.enable_upnp.swigValue()));
        assertEquals(settings_pack.enc_policy.pe_forced.swigValue(), sp.getInteger(IN_ENC));
        assertEquals(settings_pack.enc_policy.pe_forced.swigValue(), sp.getInteger(OUT_ENC));
        assertEquals("0.0.0.0:7001", sp.getString(settings_pack.string_types.listen_interfaces.swigValue()));

        // Network mode: Wi-Fi only pauses on the default mobile network, any network resumes.
        assertTrue(service.session.isPaused());
        change(net.findPreference("key_wifi_only"), "2");
        assertFalse(service.session.isPaused());
        assertEquals(2, new AppSettings(activity).getNetworkMode());
        // The SSID set is stored exactly as given, quotes included.
        change(net.findPreference("key_select_wifi_ssid"), Collections.singleton("\"home\""));
        assertEquals(Collections.singleton("\"home\""), new AppSettings(activity).getSsids());

        click(net.findPreference("key_proxy"), host);
        ProxyPreferencesFragment proxy = (ProxyPreferencesFragment) screen(root);
        ((EditTextPreference) proxy.findPreference("key_proxy_address")).setText("10.0.0.1");
        ((EditTextPreference) proxy.findPreference("key_proxy_port")).setText("1080");
        ((ListPreference) proxy.findPreference("key_proxy_type")).setValue("1");
        sp = service.session.settings();
        // Proxy type 1 maps to SOCKS4, as in the mapping table of the second test, and the port
        // text 1080 is stored in the session as an integer.
        assertEquals(settings_pack.proxy_type_t.socks4.swigValue(), sp.getInteger(PROXY));
        assertEquals("10.0.0.1", sp.getString(settings_pack.string_types.proxy_hostname.swigValue()));
        assertEquals(1080, sp.getInteger(settings_pack.int_types.proxy_port.swigValue()));

        // Back twice returns to the main screen, which opens the storage screen.
        activity.onBackPressed();
        activity.onBackPressed();
        host.run(200);
        click(screen(root).findPreference("open_storage"), host);
        SettingsFragment2 storage = (SettingsFragment2) screen(root);
        click(storage.findPreference("storage_path"), host);
        // The result is passed straight to the fragment. The tree document id primary:Movies/t
        // resolves to Movies/t under Environment.getExternalStorageDirectory(), as the assertions
        // below show.
        storage.onActivityResult(1267123, Activity.RESULT_OK, tree("primary:Movies/t"));
        ((SwitchPreference) storage.findPreference("key_move_after")).setChecked(true);
        // Turning key_move_after on enables the move-after path preference.
        assertTrue(storage.findPreference("storage_move_after").isEnabled());
        click(storage.findPreference("storage_move_after"), host);
        storage.onActivityResult(1267123, Activity.RESULT_OK, tree("primary:Done"));
        File sd = Environment.getExternalStorageDirectory();
        assertEquals(new File(sd, "Movies/t").getPath(), new AppSettings(activity).getDownloadPath());
        assertEquals(new File(sd, "Done").getPath(), new AppSettings(activity).getAfterPath());
        // Choosing a folder goes through the system's document tree picker.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(activity).getNextStartedActivity().getAction());

        // The screen is recreated from its saved state while the move-after picker is open.
        click(storage.findPreference("storage_move_after"), host);
        SettingsFragment2 recreated = new SettingsFragment2();
        recreated.setInitialSavedState(root.getChildFragmentManager().saveFragmentInstanceState(storage));
        root.getChildFragmentManager().beginTransaction().replace(R.id.setting_parent, recreated).commitNow();
        recreated.onActivityResult(1267123, Activity.RESULT_OK, tree("primary:Later"));
        // The download path is unchanged, which shows the result was not applied to storage_path.
        assertEquals(new File(sd, "Movies/t").getPath(), new AppSettings(activity).getDownloadPath());
        assertEquals(new File(sd, "Later").getPath(), new AppSettings(activity).getAfterPath());
    }

    @Test
    public void encryptionAndProxyMappings() {
        AndroidHost host = new AndroidHost();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // Indexed by the key_enc_mood value: 0 is enabled, 1 is forced and 2 is disabled.
        int[] policies = {settings_pack.enc_policy.pe_enabled.swigValue(), settings_pack.enc_policy.pe_forced.swigValue(),
                settings_pack.enc_policy.pe_disabled.swigValue()};
        // Encryption off for incoming connections only, at the start and when changed later.
        // A custom listen port is kept at the start.
        prefs.edit().putString("key_enc_mood", "1").putBoolean("in_enc", false)
                .putBoolean("key_is_ran_port", false).putString("key_port_no", "7002").commit();
        host.app.startService(new Intent(host.app, TorrentDownloadService.class));
        TorrentDownloadService service = host.service();
        // Waits for the incoming policy to reach disabled, not just for the session to exist, so
        // the assertions below cannot run before the start has applied it.
        host.until(() -> service.session != null && service.session.settings().getInteger(IN_ENC) == policies[2]);
        assertEquals("0.0.0.0:7002", service.session.settings().getString(settings_pack.string_types.listen_interfaces.swigValue()));
        assertEquals(policies[2], service.session.settings().getInteger(IN_ENC));
        // With in_enc false, only incoming encryption is turned off; outgoing keeps mode 1, which
        // is forced.
        assertEquals(policies[1], service.session.settings().getInteger(OUT_ENC));
        prefs.edit().putBoolean("in_enc", true).commit();
        // Counting down through 2, 1 and 0 makes each step change the mode from the one before.
        for (int mode = 2; mode >= 0; mode--) {
            prefs.edit().putString("key_enc_mood", "" + mode).commit();
            service.applyEncryptionSettings();
            assertEquals(policies[mode], service.session.settings().getInteger(IN_ENC));
            assertEquals(policies[mode], service.session.settings().getInteger(OUT_ENC));
        }
        prefs.edit().putString("key_enc_mood", "1").putBoolean("in_enc", false).commit();
        service.applyEncryptionSettings();
        assertEquals(policies[2], service.session.settings().getInteger(IN_ENC));
        assertEquals(policies[1], service.session.settings().getInteger(OUT_ENC));

        // Proxy type by the stored type and whether a login is given; forced only with a proxy.
        assertEquals(0, service.session.settings().getInteger(PROXY));
        prefs.edit().putString("key_proxy_address", "h").commit();
        // Each case is {key_proxy_type, key_proxy_login}. Type 3 gives HTTP and type 2 gives
        // SOCKS5, each switching to its _pw variant when a login is set; type 1 gives SOCKS4 even
        // with a login, and type 0 gives none.
        String[][] cases = {{"3", ""}, {"3", "u"}, {"2", ""}, {"2", "u"}, {"1", "u"}, {"0", "u"}};
        settings_pack.proxy_type_t[] expected = {settings_pack.proxy_type_t.http, settings_pack.proxy_type_t.http_pw,
                settings_pack.proxy_type_t.socks5, settings_pack.proxy_type_t.socks5_pw, settings_pack.proxy_type_t.socks4,
                settings_pack.proxy_type_t.none};
        for (int i = 0; i < cases.length; i++) {
            prefs.edit().putString("key_proxy_type", cases[i][0]).putString("key_proxy_login", cases[i][1]).commit();
            service.applyProxySettings();
            assertEquals(cases[i][0] + cases[i][1], expected[i].swigValue(), service.session.settings().getInteger(PROXY));
            // force_proxy is expected on for the first five cases and off only for type 0.
            assertEquals(cases[i][0], i < 5, service.session.settings().getBoolean(settings_pack.bool_types.force_proxy.swigValue()));
        }
    }

    private static PreferenceFragment screen(Fragment root) {
        // The cast fails if the fragment currently in setting_parent is not a PreferenceFragment.
        return (PreferenceFragment) root.getChildFragmentManager().findFragmentById(R.id.setting_parent);
    }

    /** What the preference does with a value the user picked or typed. */
    private static void change(Preference preference, Object value) {
        // Calling the listener directly skips Preference's own persisting, so any stored value
        // checked later must have been written by the listener's code; a preference without a
        // listener would throw here.
        preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    private static void click(Preference preference, AndroidHost host) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        host.run(200);
    }

    private static Intent tree(String documentId) {
        // Builds a tree URI for the external storage documents provider from the given document
        // id.
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", documentId));
    }
}
