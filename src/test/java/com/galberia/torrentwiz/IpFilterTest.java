/*
 * Checks IP-filter loading at two levels: one test picks a filter file through HomeActivity's
 * network settings and reads the session's jlibtorrent ip_filter, and the other feeds text
 * straight to IpFilterLoader. load() writes the text to a temp file, runs the loader and waits for
 * its callback, returning the filter only on success. access() asks a filter for an address's
 * flags, which these tests read as 1 for blocked and 0 for allowed. The shared AndroidHost is
 * built with the test instance, before any activity, and paces every wait.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;

import com.frostwire.jlibtorrent.swig.address;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.ip_filter;
import com.galberia.torrentwiz.billing.IpFilterLoader;
import com.galberia.torrentwiz.fragments.NetworkSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * An IP-filter file (eMule .dat or PeerGuardian .p2p lines) picked in the network settings
 * and loaded into the session, then again at the next start.
 */
@RunWith(RobolectricTestRunner.class)
public class IpFilterTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void filterFilePickedInSettingsAndLoadedAtStart() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "Download/guarding.dat");
        Torrents.write(file, "1.2.3.0 - 1.2.3.255 , 000 , Bad range\n".getBytes("UTF-8"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.until(() -> activity.service != null && activity.service.session != null);
        // Settings -> Network -> filter on -> "IP filter file"; the picker answers with its provider's URI
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.settings, 0);
        host.run(200);
        // Settings screens live in the child FragmentManager of the fragment in framelayout;
        // setting_parent holds whichever screen is current, so it is read again once the network
        // screen is open.
        FragmentManager screens = activity.getFragmentManager().findFragmentById(R.id.framelayout).getChildFragmentManager();
        click(((PreferenceFragment) screens.findFragmentById(R.id.setting_parent)).findPreference("open_network"));
        NetworkSettings net = (NetworkSettings) screens.findFragmentById(R.id.setting_parent);
        ((SwitchPreference) net.findPreference("key_enable_ip_filtering")).setChecked(true);
        // This click starts the picker activity, which the next line answers with a content URI
        // from the app's FileProvider.
        click(net.findPreference(host.app.getString(R.string.key_file_val)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".provider", file)));
        host.until(() -> access(activity.service.session.swig().get_ip_filter(), "1.2.3.4") != 0);
        assertEquals(1, access(activity.service.session.swig().get_ip_filter(), "1.2.3.4"));
        assertEquals(0, access(activity.service.session.swig().get_ip_filter(), "1.2.4.0"));
        // The stored path is the canonical file path, not the content URI; the next start reads
        // this path.
        assertEquals(file.getCanonicalPath(), new AppSettings(host.app).getIpFilePath());

        // the next start of the service loads the stored file
        shadowOf(host.app).clearStartedServices();
        AndroidHost restarted = new AndroidHost();
        restarted.app.startService(new Intent(restarted.app, TorrentDownloadService.class));
        restarted.until(() -> restarted.service().session != null
                && access(restarted.service().session.swig().get_ip_filter(), "1.2.3.4") != 0);
        assertEquals(1, access(restarted.service().session.swig().get_ip_filter(), "1.2.3.4"));

        // filtering switched off lets the range through again
        ((SwitchPreference) net.findPreference("key_enable_ip_filtering")).setChecked(false);
        assertEquals(0, access(activity.service.session.swig().get_ip_filter(), "1.2.3.4"));
    }

    @Test
    public void parserFormatsLevelsAndBadLines() throws Exception {
        ip_filter filter = load("# comment\n"
                + "001.002.003.000 - 001.002.003.255 , 000 , eMule, leading zeros\n"
                + "5.6.7.0 - 5.6.7.255 , 127 , eMule level 127 blocks\n"
                + "5.6.7.128 - 5.6.7.130 , 128 , eMule level 128 allows\n"
                + "Some Corp, Inc: Net:9.9.9.0-9.9.9.9\r\n"
                + "10.0.0.1 - 10.0.0.300 , 000 , bad address\n"
                + "Name:11.0.0.1\n"
                + "garbage\n");
        assertEquals(1, access(filter, "1.2.3.77"));
        assertEquals(1, access(filter, "5.6.7.1"));
        assertEquals(0, access(filter, "5.6.7.129"));
        assertEquals(1, access(filter, "9.9.9.9"));
        assertEquals(0, access(filter, "9.9.9.10"));
        // A range with octet 300 is dropped whole, and so is a line giving one address with no
        // range.
        assertEquals(0, access(filter, "10.0.0.1"));
        assertEquals(0, access(filter, "11.0.0.1"));
        // a file with no usable line is a failed load
        assertNull(load("garbage\n1.2.3.4 , 000 , no range\n"));
    }

    /**
     * Loads the text as a filter file; null when the loader reports failure.
     */
    private ip_filter load(String text) throws Exception {
        File file = File.createTempFile("filter", ".p2p", host.app.getFilesDir());
        Torrents.write(file, text.getBytes("UTF-8"));
        // The callback fills slot 0 on success and slot 1 on failure; the wait ends when either
        // holds a filter, and exactly one must.
        ip_filter[] result = new ip_filter[2];
        IpFilterLoader loader = new IpFilterLoader(file.getPath());
        loader.setCallback((filter, success) -> result[success ? 0 : 1] = filter);
        loader.load();
        host.until(() -> result[0] != null || result[1] != null);
        assertEquals(1, (result[0] == null ? 0 : 1) + (result[1] == null ? 0 : 1));
        return result[0];
    }

    /**
     * Calls the preference's click listener directly, then lets 200 ms pass for the screen change
     * it starts.
     */
    private void click(Preference preference) {
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        host.run(200);
    }

    private static long access(ip_filter filter, String ip) {
        return filter.access(address.from_string(ip, new error_code()));
    }
}
