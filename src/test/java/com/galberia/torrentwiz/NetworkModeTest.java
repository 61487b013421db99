/*
 * Checks how the network mode and the active connection decide whether the session runs. One test
 * drives the live service through connectivity broadcasts, and the other calls
 * TorrentUtils.getAutoStartAction directly over a matrix of modes, connection types and SSIDs.
 * network() swaps the active NetworkInfo in Robolectric's ConnectivityManager shadow, which both
 * paths read. Modes are stored with AppSettings on the shared application, so each setNetworkMode
 * call changes what the next lookup sees.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;

/**
 * The session pauses or resumes by the network mode when the connectivity changes.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkModeTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void connectivityChangePausesAndResumesTheSession() throws Exception {
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Mode 0 (Wi-Fi only) on the default mobile network: paused from the start.
        assertPaused(true);

        network(ConnectivityManager.TYPE_WIFI);
        // The broadcast has no extras, so the service reads the new active network itself.
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertPaused(false);

        network(ConnectivityManager.TYPE_MOBILE);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertPaused(true);
    }

    /** Waits until the session is paused or running as given, then asserts it. */
    private void assertPaused(boolean paused) {
        // The session comes up after the service starts, so the wait covers both its creation and
        // the pause state.
        host.until(() -> host.service().session != null && host.service().session.isPaused() == paused);
        assertEquals(paused, host.service().session.isPaused());
    }

    @Test
    public void autoStartActionFollowsTheNetworkMode() {
        Context app = RuntimeEnvironment.getApplication();
        AppSettings settings = new AppSettings(app);
        String resume = "action_resume_session", pause = "action_pause_session";
        // The current Wi-Fi reports this SSID, which mode 3 checks against its stored list.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        // On Wi-Fi, modes 0 and 2 resume and 1 and 3 pause; mode 3 still pauses with a list
        // lacking the current SSID and resumes once the list holds it exactly as getSSID() gives
        // it.
        network(ConnectivityManager.TYPE_WIFI);
        settings.setNetworkMode(0);
        assertEquals(resume, TorrentUtils.getAutoStartAction(app));
        settings.setNetworkMode(1);
        assertEquals(pause, TorrentUtils.getAutoStartAction(app));
        settings.setNetworkMode(2);
        assertEquals(resume, TorrentUtils.getAutoStartAction(app));
        settings.setNetworkMode(3);
        assertEquals(pause, TorrentUtils.getAutoStartAction(app));
        settings.setSsids(Collections.singleton("\"other\""));
        assertEquals(pause, TorrentUtils.getAutoStartAction(app));
        settings.setSsids(Collections.singleton(wifi.getSSID()));
        assertEquals(resume, TorrentUtils.getAutoStartAction(app));

        // On mobile, mode 3 with a matching SSID pauses, mode 0 pauses and mode 1 resumes.
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(pause, TorrentUtils.getAutoStartAction(app));
        settings.setNetworkMode(0);
        assertEquals(pause, TorrentUtils.getAutoStartAction(app));
        settings.setNetworkMode(1);
        assertEquals(resume, TorrentUtils.getAutoStartAction(app));

        // Ethernet under mode 0, and no active network under mode 2, both give null, meaning no
        // action rather than a pause.
        network(ConnectivityManager.TYPE_ETHERNET);
        settings.setNetworkMode(0);
        assertNull(TorrentUtils.getAutoStartAction(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        settings.setNetworkMode(2);
        assertNull(TorrentUtils.getAutoStartAction(app));
    }

    private static void network(int type) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
