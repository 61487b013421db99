package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.PreferenceManager;

import com.frostwire.jlibtorrent.swig.address;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.ip_filter;
import com.galberia.torrentwiz.billing.IpFilterLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Job 10: an IP-filter file (eMule .dat or PeerGuardian .p2p lines) loaded into the session.
 */
@RunWith(RobolectricTestRunner.class)
public class IpFilterTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void filterFileSetOnSessionAtStart() throws Exception {
        File file = new File(host.app.getFilesDir(), "filter.dat");
        Torrents.write(file, "1.2.3.0 - 1.2.3.255 , 000 , Bad range\n".getBytes("UTF-8"));
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.key_ip_filter), true).apply();
        new AppSettings(host.app).setIpFilePath(file.getPath());
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.until(() -> activity.service != null && activity.service.session != null
                && access(activity.service.session.swig().get_ip_filter(), "1.2.3.4") != 0);
        ip_filter filter = activity.service.session.swig().get_ip_filter();
        assertEquals(1, access(filter, "1.2.3.4"));
        assertEquals(0, access(filter, "1.2.4.0"));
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
        ip_filter[] result = new ip_filter[2];
        IpFilterLoader loader = new IpFilterLoader(file.getPath());
        loader.setCallback((filter, success) -> result[success ? 0 : 1] = filter);
        loader.load();
        host.until(() -> result[0] != null || result[1] != null);
        assertEquals(1, (result[0] == null ? 0 : 1) + (result[1] == null ? 0 : 1));
        return result[0];
    }

    private static long access(ip_filter filter, String ip) {
        return filter.access(address.from_string(ip, new error_code()));
    }
}
