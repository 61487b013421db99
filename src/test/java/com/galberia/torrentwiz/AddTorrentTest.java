/*
 * Robolectric tests of adding torrents. They drive HomeActivity, AddTorrentDialogActivity,
 * MagnetInputDialog and FileSelectDialog through their views, and answer started pickers with
 * canned results. The outcome is checked in the download service's handles and in TorrentDbHelper
 * records. The AndroidHost field supplies the app and the service, and its run and until calls let
 * queued work proceed, until a condition holds in the case of until. Torrents builds torrent
 * bytes, and the helpers at the end open a dialog and read rows and texts.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.torrentwiz.models.Account;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** Adding a torrent from a file, a magnet link or a VIEW intent, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AddTorrentTest {
    private final AndroidHost host = new AndroidHost();

    @Test
    public void addFromTorrentFile() throws Exception {
        AppSettings settings = new AppSettings(host.app);
        settings.setNetworkMode(2);
        // A folder that doesn't exist, so the dialog finds no room and keeps Download off.
        settings.setDownloadPath("/no/such/folder");
        // Files of 20000, 5000 and 3000 bytes, 28000 in all as the size line below checks.
        byte[] bytes = Torrents.make("album", "three files", Torrents.content(20000, 1),
                Torrents.content(5000, 2), Torrents.content(3000, 3));
        File file = new File(Environment.getExternalStorageDirectory(), "Download/album.torrent");
        Torrents.write(file, bytes);
        // the list's "Add torrent file" button; the picker answers with its provider's URI for the file
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.add_frm_file).performClick();
        // The first started activity is the file picker. Its result is the FileProvider URI for
        // the file, and HomeActivity then starts the add dialog with the intent read next.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".provider", file)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        AddTorrentDialogActivity a = open(intent);
        assertEquals("album", text(a, R.id.textView3));
        assertEquals("three files", text(a, R.id.textView7));
        assertEquals("3 of 3", text(a, R.id.textView11));
        assertEquals(TorrentUtils.formatSize(a, 28000L), text(a, R.id.textView5));
        // no room in a missing folder: Download stays off until a folder with room is picked
        assertFalse(a.findViewById(R.id.btn_down_torz).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.txt_not_en_space).getVisibility());
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        a.findViewById(R.id.button3).performClick();
        // The folder picker answers with the tree URI for "primary:Movies", which SafPathResolver
        // maps to the Movies folder under external storage.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies")));
        assertEquals(folder.getPath(), text(a, R.id.textView9));
        assertTrue(a.findViewById(R.id.btn_down_torz).isEnabled());

        // files: skip file1, file2 at high priority
        a.findViewById(R.id.button4).performClick();
        FileSelectDialog dialog = (FileSelectDialog) ShadowDialog.getLatestDialog();
        host.run(200);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.listView);
        // Row 0 is the torrent's folder and rows 1 to 3 are its files. Unchecking row 2 drops the
        // 5000-byte file, leaving 23000 of 28000 bytes.
        row(list, 2).findViewById(R.id.is_download).performClick();
        host.run(200);
        ((Spinner) row(list, 3).findViewById(R.id.spinner_priosrity)).setSelection(2);
        host.run(200);
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("2 of 3", text(a, R.id.textView11));
        assertEquals(TorrentUtils.formatSize(a, 23000L), text(a, R.id.textView5));

        ((CheckBox) a.findViewById(R.id.checkBox)).setChecked(true);
        a.findViewById(R.id.btn_down_torz).performClick();
        assertTrue(a.isFinishing());
        // The hex info hash is the key for both the service's handle and the database record.
        String hash = TorrentInfo.bdecode(bytes).infoHash().toHex();
        TorrentHandle handle = host.service().findHandle(hash);
        // the added alert sets the flag, then saves the record
        host.until(() -> TorrentDbHelper.getInstance(host.app).findBySha(hash) != null);
        // file0 keeps the default LOW, file1 is IGNORE, and file2 is TOP_PRIORITY from spinner
        // position 2.
        assertArrayEquals(new Priority[]{Priority.LOW, Priority.IGNORE, Priority.TOP_PRIORITY}, handle.filePriorities());
        // The sequential flag follows the checkbox ticked before Download.
        assertTrue(handle.status().flags().and_(TorrentFlags.SEQUENTIAL_DOWNLOAD).nonZero());
        assertEquals(folder.getPath(), handle.savePath());
        assertEquals(folder.getPath(), TorrentDbHelper.getInstance(host.app).findBySha(hash).getSavePath());

        // the next dialog starts in the folder picked here
        AddTorrentDialogActivity again = open(intent);
        assertEquals(folder.getPath(), text(again, R.id.textView9));
        // The same torrent again: the service already holds it, so a message dialog shows the
        // duplicate text and the activity stays open.
        again.findViewById(R.id.btn_down_torz).performClick();
        assertEquals(a.getString(R.string.duplicate_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertFalse(again.isFinishing());
    }

    @Test
    public void addMagnetLink() throws Exception {
        new AppSettings(host.app).setNetworkMode(2);
        // The hash is uppercase here; the service and the database use it in lowercase, as hash
        // below shows.
        String magnet = "magnet:?xt=urn:btih:0123456789ABCDEF0123456789ABCDEF01234567&dn=Big+Show&tr=udp%3A%2F%2Ft.example%3A80";
        ClipboardManager clipboard = (ClipboardManager) host.app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", magnet));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.run(500);
        home.findViewById(R.id.add_frm_url).performClick();
        MagnetInputDialog input = (MagnetInputDialog) ShadowDialog.getLatestDialog();
        // The input dialog starts out filled from the clipboard.
        assertEquals(magnet, input.linkInput.getText().toString());
        input.linkInput.setText("http://example.org/x");
        input.okButton.performClick();
        // A non-magnet link is refused with a toast, and the dialog stays open.
        assertEquals("Please enter valid URL", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isShowing());
        // Paste puts the clipboard's magnet back into the input.
        input.pasteButton.performClick();
        input.okButton.performClick();
        assertFalse(input.isShowing());

        Intent add = shadowOf(home).getNextStartedActivity();
        ActivityController<AddTorrentDialogActivity> first = Robolectric.buildActivity(AddTorrentDialogActivity.class, add).setup();
        AddTorrentDialogActivity a = first.get();
        host.until(() -> a.metaLoaded);
        // The name comes from the link's dn field, with "+" read as a space, while loading_meta
        // stays visible.
        assertEquals("Big Show", text(a, R.id.textView3));
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_meta).getVisibility());
        // Download is accepted before any metadata arrives, and the record keeps the magnet and
        // the display name.
        a.findViewById(R.id.btn_down_torz).performClick();
        assertTrue(a.isFinishing());
        // Destroying the dialog leaves the torrent active in the service.
        first.pause().stop().destroy();
        String hash = "0123456789abcdef0123456789abcdef01234567";
        assertTrue(host.service().isActiveTorrent(hash));
        Account record = TorrentDbHelper.getInstance(host.app).findBySha(hash);
        assertEquals(magnet, record.getMagnet());
        assertEquals("Big Show", record.getName());

        // Shutdown while the dialog's metadata fetch runs; it ends (10 s DHT wait) with the record kept
        Field f = TorrentDownloadService.class.getDeclaredField("fetchThread");
        f.setAccessible(true);
        // The private fetch thread is read by reflection so the test can wait for it to end.
        Thread fetch = (Thread) f.get(host.service());
        host.app.startService(new Intent(host.app, TorrentDownloadService.class).setAction("shut_down"));
        host.run(500);
        host.controller.destroy();
        host.until(() -> !fetch.isAlive());
        // Clears the record of started services so the second host starts its own service.
        shadowOf(host.app).clearStartedServices();
        AndroidHost restarted = new AndroidHost();
        restarted.app.startService(new Intent(restarted.app, TorrentDownloadService.class));
        // The record kept in the database brings the magnet back after the restart.
        restarted.until(() -> restarted.service().isActiveTorrent(hash));
        assertTrue(restarted.service().isActiveTorrent(hash));

        // Adding it again is refused; that dialog waits for the metadata
        AddTorrentDialogActivity again = Robolectric.buildActivity(AddTorrentDialogActivity.class, add).setup().get();
        // Waits until the dialog is bound, so Download is checked against the restarted service.
        restarted.until(() -> again.serviceBound);
        again.findViewById(R.id.btn_down_torz).performClick();
        assertEquals(a.getString(R.string.duplicate_msg),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No peers: the restored fetch returns nothing and the magnet is dropped; the open dialog goes back to loading
        int toasts = ShadowToast.shownToastCount();
        restarted.until(() -> again.findViewById(R.id.loading_content).getVisibility() == View.VISIBLE);
        assertFalse(restarted.service().isActiveTorrent(hash));
        assertNull(TorrentDbHelper.getInstance(host.app).findBySha(hash));
        // Exactly one toast, the failed-fetch text, follows the dropped magnet.
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(host.app.getString(R.string.failed_fetching_meta), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        assertEquals(View.VISIBLE, again.findViewById(R.id.loading_content).getVisibility());
    }

    @Test
    public void openFromOutside() throws Exception {
        final byte[] bytes = Torrents.make("clip", "from outside", Torrents.content(40000, 7));
        // Port 0 lets the system pick a free port, which is read back for the URLs below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/clip.torrent");
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            if (found)
                exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String http = "http://127.0.0.1:" + server.getAddress().getPort();
        Uri content = Uri.parse("content://downloads/clip.torrent");
        // The content URI is answered by Robolectric's shadow resolver with the same bytes.
        shadowOf(host.app.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(bytes));
        File file = new File(host.app.getFilesDir(), "clip.torrent");
        Torrents.write(file, bytes);
        try {
            // The same torrent as an http, a content and a file URI; each must reach the dialog
            // and show the name "clip".
            for (Uri uri : new Uri[]{Uri.parse(http + "/clip.torrent"), content, Uri.fromFile(file)}) {
                AddTorrentDialogActivity a = open(new Intent(Intent.ACTION_VIEW, uri, host.app, AddTorrentDialogActivity.class));
                assertEquals(uri.toString(), "clip", text(a, R.id.textView3));
            }
            AddTorrentDialogActivity missing = open(new Intent(Intent.ACTION_VIEW, Uri.parse(http + "/gone.torrent"),
                    host.app, AddTorrentDialogActivity.class));
            // A 404 closes the dialog with the read-failure toast.
            assertTrue(missing.isFinishing());
            assertEquals(host.app.getString(R.string.failed_reading_file), ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void magnetParsing() {
        String m = "magnet:?xt=urn:btih:ABCDEF0123456789ABCDEF0123456789ABCDEF01&dn=My%20Film+2020%26Co&tr=udp%3A%2F%2Ft%3A80";
        // The btih hash comes back in lowercase.
        assertEquals("abcdef0123456789abcdef0123456789abcdef01", TorrentUtils.getInfoHash(m));
        // dn is URL-decoded: %20 and + become spaces and %26 becomes &.
        assertEquals("My Film 2020&Co", TorrentUtils.getDisplayName(m));
        // a hybrid v1/v2 link keeps the v1 (btih) hash
        assertEquals("abcdef0123456789abcdef0123456789abcdef01", TorrentUtils.getInfoHash(
                "magnet:?xt=urn:btih:abcdef0123456789abcdef0123456789abcdef01&xt=urn:btmh:1220aabb"));
        // A link without dn has no display name.
        assertNull(TorrentUtils.getDisplayName("magnet:?xt=urn:btih:abc"));
        // Only a btih field counts as an info hash, and an empty query gives null too.
        assertNull(TorrentUtils.getInfoHash("magnet:?xt=urn:sha1:abc&dn=x"));
        assertNull(TorrentUtils.getInfoHash("magnet:"));
    }

    /**
     * The tall screen lays out all seven rows, so each one has a view holder for row() to read.
     */
    @Test
    @Config(qualifiers = "h2000dp")
    public void fileTreeOfSelectionDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<ExtendedTorrentConfig> files = new ArrayList<>();
        // Under top: x and y in a, z in b, and w directly. y starts at priority 7, which shows as
        // position 2, and the others at 0, which shows unchecked.
        String[] paths = {"top/a/x", "top/a/y", "top/b/z", "top/w"};
        int[] modes = {0, 7, 0, 0};
        for (int i = 0; i < paths.length; i++) {
            ExtendedTorrentConfig f = new ExtendedTorrentConfig();
            f.setPath(paths[i]);
            f.setName(paths[i].substring(paths[i].lastIndexOf('/') + 1));
            f.setPriority(modes[i]);
            files.add(f);
        }
        FileSelectDialog dialog = new FileSelectDialog(activity, files, R.style.ThemeOverlay_AppCompat_Light);
        dialog.show();
        host.run(200);
        RecyclerView list = (RecyclerView) dialog.findViewById(R.id.listView);
        // rows in tree order: depth, name, checked (+/-) and, for files, the priority position
        assertRows(list, "1top+ 2a+ 3x-0 3y+2 2b- 3z-0 2w-0");
        // unchecking y leaves nothing selected under a and top
        row(list, 3).findViewById(R.id.is_download).performClick();
        host.run(200);
        assertRows(list, "1top- 2a- 3x-0 3y-0 2b- 3z-0 2w-0");
        // a folder selects (priority 1) or skips all below it
        row(list, 0).findViewById(R.id.is_download).performClick();
        host.run(200);
        // Checking top sets every file to priority 1, which shows as spinner position 0.
        assertRows(list, "1top+ 2a+ 3x+0 3y+0 2b+ 3z+0 2w+0");
        row(list, 1).findViewById(R.id.is_download).performClick();
        host.run(200);
        // Unchecking a skips x and y but leaves b, z and w selected.
        assertRows(list, "1top+ 2a- 3x-0 3y-0 2b+ 3z+0 2w+0");
        // a priority applies to selected files only
        ((Spinner) row(list, 6).findViewById(R.id.spinner_priosrity)).setSelection(1);
        ((Spinner) row(list, 2).findViewById(R.id.spinner_priosrity)).setSelection(2);
        host.run(200);
        // w in row 6 is selected, so position 1 gives priority 4; x in row 2 is skipped, so it
        // stays at 0.
        assertEquals(4, files.get(3).getPriority());
        assertEquals(0, files.get(0).getPriority());
    }

    private void assertRows(RecyclerView list, String expected) {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            Spinner spinner = (Spinner) row.findViewById(R.id.spinner_priosrity);
            CheckBox box = (CheckBox) row.findViewById(R.id.is_download);
            // The depth comes from the checkbox's left margin in steps of 35, so a margin of 0
            // gives 1 and 70 gives 3.
            rows.append(i > 0 ? " " : "").append(1 + ((LinearLayout.LayoutParams) box.getLayoutParams()).leftMargin / 35)
                    .append(text(row, R.id.tv_file_name))
                    .append(box.isChecked() ? "+" : "-")
                    .append(spinner.getVisibility() == View.VISIBLE ? String.valueOf(spinner.getSelectedItemPosition()) : "");
        }
        assertEquals(expected, rows.toString());
    }

    private AddTorrentDialogActivity open(Intent intent) {
        AddTorrentDialogActivity a = Robolectric.buildActivity(AddTorrentDialogActivity.class, intent).setup().get();
        // Returns once the dialog shows its content or finishes, as it does after a failed read.
        host.until(() -> a.isFinishing() || a.findViewById(R.id.dialog_content).getVisibility() == View.VISIBLE);
        return a;
    }

    private static View row(RecyclerView list, int position) {
        // Works only for rows that are laid out; the tall screen in the tree test ensures that.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
