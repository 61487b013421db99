/*
 * Drives one TorrentDownloadService through a torrent's whole life. HomeActivity is built, a
 * torrent made by Torrents is added with its data already on disk, and the test waits until the
 * torrent seeds, its data has moved to the after-download folder and its resume data names that
 * folder. It then sends the notification's Shutdown action, starts a second service over the same
 * files and database, and removes the torrent together with its data. Every wait goes through
 * until, which polls AndroidHost and then asserts the condition once more, so a timeout fails on
 * the condition itself.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.TorrentStatus;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.galberia.torrentwiz.models.TorrentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The service's notification, completion, move after download, graceful shutdown and
 * restore, and a made .torrent read by the app and seeded from its data.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Test
    public void torrentSeedsMovesAfterDownloadIsSavedOnShutdownAndRestored() throws Exception {
        AndroidHost host = new AndroidHost();
        Context app = host.app;
        // Network mode 2 lets the session run on any network; SettingsTest shows the session
        // unpausing under that mode.
        new AppSettings(app).setNetworkMode(2);
        File dl = new File(app.getFilesDir(), "dl"), done = new File(app.getFilesDir(), "done");
        done.mkdirs();
        // The move flag and the target folder are both stored before HomeActivity is built below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_move_after", true).commit();
        new AppSettings(app).setAfterPath(done.getPath());
        Robolectric.buildActivity(HomeActivity.class).setup();
        TorrentDownloadService service = host.service();
        until(host, () -> shadowOf(service).getLastForegroundNotification() != null);

        // The foreground notification shows the speeds and carries the Shutdown action.
        Notification fg = shadowOf(service).getLastForegroundNotification();
        String title = shadowOf(fg).getContentTitle().toString();
        // The title must start with the download label and contain "/s | " followed by the upload
        // label, which puts the download speed first and the upload speed second.
        assertTrue(title, title.startsWith(app.getString(R.string.txt_down)) && title.contains("/s | " + app.getString(R.string.txt_up)));
        Notification.Action shutdown = fg.actions[0];
        assertEquals(app.getString(R.string.txt_shutdown), shutdown.title);
        assertEquals("shut_down", shadowOf(shutdown.actionIntent).getSavedIntent().getAction());

        // A made .torrent: its info hash and file list as the app reads them.
        byte[][] contents = {Torrents.content(40000, 1), Torrents.content(9000, 2)};
        byte[] bytes = Torrents.make("pack", "c", contents);
        TorrentInfo ti = TorrentInfo.bdecode(bytes);
        // Adding 6 skips the key "4:info", so info points at the start of the bencoded info
        // dictionary. info is the last key of the outer dictionary, so only that dictionary's
        // closing 'e' follows it, and that is why the range ends at length - 1.
        int info = indexOf(bytes, "4:info".getBytes()) + 6;
        // The info hash is the SHA-1 of those raw info bytes, so this checks that TorrentInfo
        // hashes exactly the bytes Torrents wrote.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(bytes, info, bytes.length - 1));
        String hash = ti.infoHash().toHex();
        assertEquals(hex(sha), hash);
        ArrayList<ExtendedTorrentConfig> files = TorrentUtils.buildFileList(app, ti);
        assertEquals(2, files.size());
        // In a multi-file torrent each path begins with the torrent name.
        assertEquals("pack/file0", files.get(0).getPath());
        assertEquals(9000, files.get(1).getSize());

        // Added with its data in the save path, as AddTorrentDialogActivity adds it: it seeds,
        // the finished alert posts the completion notification and moves the data.
        Torrents.writeData(dl, "pack", contents);
        TorrentData td = new TorrentData();
        td.setInfo(ti);
        td.setSavePath(dl.getPath());
        service.addTorrentData(td, true);
        // Seeding, moved, and the resume data saved after the move.
        until(host, () -> service.findHandle(hash).status().state() == TorrentStatus.State.SEEDING
                && new String(Files.readAllBytes(service.resumeFile(hash).toPath())).contains(done.getPath()));
        assertEquals(1, completed(app).size());
        Notification completed = completed(app).get(0);
        assertEquals("pack", shadowOf(completed).getContentText());
        Intent open = shadowOf(completed.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(new File(done, "pack/file1").exists());
        assertFalse(new File(dl, "pack/file1").exists());
        assertEquals(done.getPath(), TorrentDbHelper.getInstance(app).findBySha(hash).getSavePath());

        // Shutdown from the notification: resume data saved, then the service stops itself.
        service.resumeFile(hash).delete();
        shutdown.actionIntent.send();
        until(host, () -> shadowOf(service).isStoppedBySelf());
        assertTrue(service.resumeFile(hash).exists());
        // The record's state changes to 2 on shutdown; RulesTest shows that a new record holds 3.
        assertEquals(2, TorrentDbHelper.getInstance(app).findBySha(hash).getState());

        // The next service instance restores the torrent from its record and files.
        shadowOf(host.app).clearStartedServices();
        AndroidHost next = new AndroidHost();
        app.startService(new Intent(app, TorrentDownloadService.class));
        until(next, () -> next.service().findHandle(hash).status().state() == TorrentStatus.State.SEEDING);
        assertTrue(next.service().isActiveTorrent(hash));
        assertEquals(done.getPath(), next.service().findHandle(hash).savePath());
        // After 300 ms more there is still only one completion notice, so the restored torrent,
        // which was already finished, posts none.
        next.run(300);
        assertEquals(1, completed(app).size());

        // Removed with its data: the data, the record and the .torrent and .resume files go, so
        // it is not restored again.
        next.service().removeTorrent(hash, true);
        // The record is polled for instead of read once, so the removal may finish after
        // removeTorrent returns.
        until(next, () -> TorrentDbHelper.getInstance(app).findBySha(hash) == null);
        assertFalse(new File(done, "pack").exists());
        assertFalse(next.service().torrentFile(hash).exists());
        assertFalse(next.service().resumeFile(hash).exists());
    }

    private static List<Notification> completed(Context app) {
        List<Notification> found = new ArrayList<>();
        // Notifications are matched on their title only, so every notification titled
        // torr_down_completed_text counts, whatever torrent it is for.
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (app.getString(R.string.torr_down_completed_text).equals(shadowOf(n).getContentTitle()))
                found.add(n);
        return found;
    }

    /** Waits until the condition holds (throwing counts as not yet), then asserts it. */
    private static void until(AndroidHost host, Callable<Boolean> condition) throws Exception {
        host.until(() -> {
            try {
                return condition.call();
            } catch (Exception e) {
                return false;
            }
        });
        // This last call runs outside the catch, so if the wait ended without success, the real
        // exception or false surfaces here.
        assertTrue(condition.call());
    }

    private static int indexOf(byte[] in, byte[] what) {
        // Returns the first match. Arrays.copyOfRange pads with zeros past the end and throws once
        // i passes in.length, so the pattern must occur in the array.
        for (int i = 0; ; i++)
            if (Arrays.equals(Arrays.copyOfRange(in, i, i + what.length), what))
                return i;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // %02x on a negative byte still gives two digits, because Formatter uses the byte's 8
        // bits; for example (byte) 0xab prints as ab.
        for (byte x : b)
            s.append(String.format("%02x", x));
        return s.toString();
    }
}
