/*
 * Drives the app's detail screen end to end under Robolectric, with AndroidHost standing in for
 * the system service manager. open() starts HomeActivity on Wi-Fi, adds a two-file torrent whose
 * first file is already on disk and long-presses its list row, leaving the detail fragment, the
 * torrent handle and the data folder in fields. tab() switches the pager and returns that page's
 * fragment; each check then acts through the UI and compares against the engine's handle. The
 * private until() fails the test when a condition is still false after AndroidHost's 20 s wait,
 * and two tests check pure helpers with no screen.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.frostwire.jlibtorrent.AnnounceEntry;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.torrentwiz.fragments.TrackersFragment2;
import com.galberia.torrentwiz.models.TorrentData;
import com.galberia.torrentwiz.views.PiecesView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The detail screen (TorrentHost) opened by a long press on a list row, its tabs and menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class DetailScreenTest {
    /**
     * The piece size the test torrents are built with; file0 spans 2 pieces and file1 one, 3 in
     * all.
     */
    private static final int PIECE = Torrents.PIECE;
    /**
     * host through file are set by open(), so every screen test calls it first.
     */
    private AndroidHost host;
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    private TorrentHost detail;
    private TorrentHandle handle;
    private File dir;

    @Test
    public void detailScreenTabsAndMenu() throws Exception {
        open();
        View root = detail.getView();
        assertEquals("t", ((TextView) root.findViewById(R.id.tv_torrent_name)).getText().toString());

        // info: sequential, and a new folder picked with the file picker moves the data
        View info = tab(0).getView();
        info.findViewById(R.id.is_seq).performClick();
        assertTrue(detail.getTorrentInfo().isSequential());
        File moved = new File(host.app.getFilesDir(), "moved");
        assertTrue(moved.mkdirs());
        // Hands the info tab a picker result carrying a content URI for the new folder, built with
        // the app's own provider authority (package name plus ".provider").
        tab(0).onActivityResult(222, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(host.app, host.app.getPackageName() + ".provider", moved)));
        // The move runs on the engine's threads, so the test waits until the file sits under the
        // new folder and the handle reports that path.
        until(() -> new File(moved, "t/file0").isFile() && moved.getPath().equals(handle.savePath()));
        assertFalse(new File(dir, "t/file0").exists());
        assertEquals(moved.getPath(), ((TextView) info.findViewById(R.id.tv_save_path)).getText().toString());

        // stats: the speed limits dialog sets the torrent's limits in KiB/s
        tab(1).getView().findViewById(R.id.speed_lims).performClick();
        Dialog limits = ShadowDialog.getLatestDialog();
        ((EditText) limits.findViewById(R.id.et_down)).setText("100");
        ((EditText) limits.findViewById(R.id.et_up)).setText("50");
        limits.findViewById(R.id.b_ok).performClick();
        // Entered values are KiB/s and the handle holds bytes/s: 100 becomes 102400.
        assertEquals(100 * 1024, handle.getDownloadLimit());
        assertEquals(50 * 1024, handle.getUploadLimit());

        // files: folder t with file0 (all there) and file1 (nothing yet); priorities
        RecyclerView files = (RecyclerView) tab(2).getView().findViewById(R.id.container);
        // Three rows: the folder t, then file0 and file1 beneath it.
        until(() -> files.getChildCount() == 3);
        assertEquals(100, ((ProgressBar) files.getChildAt(1).findViewById(R.id.progress)).getProgress());
        assertEquals(0, ((ProgressBar) files.getChildAt(2).findViewById(R.id.progress)).getProgress());
        files.getChildAt(2).findViewById(R.id.is_download).performClick();
        // Row 2 is file1, file index 1, so unchecking it ignores that file in the engine.
        assertEquals(Priority.IGNORE, handle.getFilePriority(1));
        ((Spinner) files.getChildAt(1).findViewById(R.id.spinner_priosrity)).setSelection(2);
        // Lets the spinner's selection listener run before the handle is read.
        host.run(300);
        // Spinner position 2 maps to a preset value, compared with the priority's raw swig value.
        assertEquals(TorrentUtils.getPresetValue(2), handle.getFilePriority(0).swig());

        // trackers: add one through the FAB's dialog, then select the torrent's own and delete it
        Fragment trackers = tab(3);
        root.findViewById(R.id.fab).performClick();
        AlertDialog add = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.btn_storage)).setText("udp://tracker.test:6969/announce");
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RecyclerView trackerRows = (RecyclerView) trackers.getView().findViewById(R.id.recyclerview);
        // Waits for the added tracker to show, making five rows; row 3 is then the torrent's own
        // tracker.
        until(() -> trackerRows.getChildCount() == 5);
        trackerRows.getChildAt(3).findViewById(R.id.bg).performLongClick();
        ((TrackersFragment2) trackers).confirmDeleteSelected();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(300);
        // Only the tracker added above is left.
        assertEquals(1, handle.trackers().size());
        assertEquals("udp://tracker.test:6969/announce", handle.trackers().get(0).url());

        // peers: the engine stand-in has none
        assertEquals(0, ((RecyclerView) tab(4).getView().findViewById(R.id.recyclerview)).getAdapter().getItemCount());

        // pieces: 2 of the 3 pieces are there
        assertEquals(detail.getString(R.string.pieces_summary, 2, 3, TorrentUtils.formatSize(activity, PIECE)),
                ((TextView) tab(5).getView().findViewById(R.id.tv_pieces)).getText().toString());

        // menu
        shadowOf(activity).clickMenuItem(R.id.action_togg_pause_play);
        // The same menu item flips between pause and resume.
        assertTrue(TorrentDownloadService.isPaused(handle.status()));
        shadowOf(activity).clickMenuItem(R.id.action_togg_pause_play);
        assertFalse(TorrentDownloadService.isPaused(handle.status()));
        shadowOf(activity).clickMenuItem(R.id.action_reann);
        // Without file0 both of its pieces are gone and file1 never existed, so the recheck finds
        // 0 pieces.
        new File(moved, "t/file0").delete();
        shadowOf(activity).clickMenuItem(R.id.action_rechk);
        until(() -> handle.status().numPieces() == 0);
        shadowOf(activity).clickMenuItem(R.id.action_share_magn);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(handle.makeMagnetUri(), share.getStringExtra(Intent.EXTRA_TEXT));
        // Taken before deletion, since the handle can't be asked afterwards.
        String hash = handle.infoHash().toHex();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        AlertDialog delete = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) delete.findViewById(R.id.checkbox)).setChecked(true);
        delete.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal is asynchronous: the handle must vanish from the service and the data from disk.
        until(() -> activity.service.findHandle(hash) == null && !new File(moved, "t").exists());
    }

    /**
     * The service's refresh each second reaches the visible tab: changes made behind the screen's
     * back show up on the files, pieces, stats and trackers tabs.
     */
    @Test
    public void refreshReachesVisibleTab() throws Exception {
        open();
        // the screen's view made anew, as when it comes back from the back stack, has its tabs
        activity.getFragmentManager().beginTransaction().detach(detail).commit();
        host.run(100);
        activity.getFragmentManager().beginTransaction().attach(detail).commit();
        host.run(300);
        RecyclerView files = (RecyclerView) tab(2).getView().findViewById(R.id.container);
        until(() -> files.getChildCount() == 3);
        new File(dir, "t/file0").delete();
        // The recheck runs without the UI; only the service's periodic refresh can move the
        // progress bar to 0.
        handle.forceRecheck();
        until(() -> ((ProgressBar) files.getChildAt(1).findViewById(R.id.progress)).getProgress() == 0);

        TextView pieces = (TextView) tab(5).getView().findViewById(R.id.tv_pieces);
        // The same bytes as open() writes, so the two pieces of file0 check good again: 2 of 3.
        Torrents.write(new File(dir, "t/file0"), Torrents.content(2 * PIECE, 1));
        handle.forceRecheck();
        until(() -> pieces.getText().toString().startsWith("2 / 3"));

        TextView stats = (TextView) tab(1).getView().findViewById(R.id.tv_pieces);
        // file1 completes the third piece; the stats tab shows it in its own "(present/total)"
        // form.
        Torrents.write(new File(dir, "t/file1"), Torrents.content(PIECE, 2));
        handle.forceRecheck();
        until(() -> stats.getText().toString().startsWith("(3/3)"));

        RecyclerView trackers = (RecyclerView) tab(3).getView().findViewById(R.id.recyclerview);
        // Added straight on the handle, so only a refresh can grow the list to five.
        handle.addTracker(new AnnounceEntry("udp://tracker.test:6969/announce"));
        until(() -> trackers.getAdapter().getItemCount() == 5);
    }

    /** Turning the device on the detail screen brings the list back, with nothing left to pop. */
    @Test
    public void recreatedActivityShowsTheList() throws Exception {
        open();
        // Rebuilds the activity as a configuration change does, with its saved state.
        controller.recreate();
        HomeActivity recreated = controller.get();
        until(() -> recreated.findViewById(R.id.recyclerview) != null
                && ((RecyclerView) recreated.findViewById(R.id.recyclerview)).getChildCount() == 1);
        // The fragment under the detail tag is the list again, not the detail screen.
        assertTrue(recreated.getFragmentManager().findFragmentByTag("detailFragment") instanceof TorrentListFragment);
        assertEquals(0, recreated.getFragmentManager().getBackStackEntryCount());
    }

    /** A pieces grid measured narrower than one cell still has one column, one row per piece. */
    @Test
    public void piecesGridNarrowerThanACell() {
        PiecesView view = new PiecesView(RuntimeEnvironment.getApplication(), null);
        view.setPieces(new boolean[10]);
        // Exactly 0 px wide with unbounded height, so the width fits no cell at all.
        view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // One row's height: 20 dp plus 1 dp, each converted to pixels separately, as the view is
        // expected to step its rows.
        int stride = TorrentUtils.dpToPx(view.getContext(), 20) + TorrentUtils.dpToPx(view.getContext(), 1);
        // Ten pieces in one column give ten rows: 10 × stride.
        assertEquals(10 * stride, view.getMeasuredHeight());
    }

    @Test
    public void trackerUrlRule() {
        // Accepted: http, udp and https with host, optional port, path and query; surrounding
        // spaces are tolerated.
        for (String ok : new String[]{"http://t.org/announce", " udp://t.org:80 ", "https://t.org:443/a?k=1&p=2"})
            assertTrue(ok, TorrentUtils.isValidTrackerUrl(ok));
        // Rejected: null, empty, no scheme, an ftp scheme, no host, and a colon with no port.
        for (String bad : new String[]{null, "", "t.org:80", "ftp://t.org/a", "http://", "udp://t.org:"})
            assertFalse(bad, TorrentUtils.isValidTrackerUrl(bad));
    }

    /**
     * Starts the app on Wi-Fi with a two-file torrent whose first file (2 pieces) is on disk, and
     * opens its detail screen by a long press on its row, as the list does.
     */
    private void open() throws Exception {
        host = new AndroidHost();
        // A connected Wi-Fi network, reported before the activity starts and binds the service.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the activity through create, start and resume.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
        // Binding and session start happen on the looper and the service's threads, so the test
        // waits for both.
        until(() -> activity.service != null && activity.service.session != null);
        // First file: 2 pieces of content, written to disk before the torrent is added so the
        // check finds it.
        byte[] first = Torrents.content(2 * PIECE, 1);
        dir = new File(host.app.getFilesDir(), "dl");
        Torrents.write(new File(dir, "t/file0"), first);
        TorrentData data = new TorrentData();
        // Second file: one piece, kept in memory only, so the torrent starts 2 of 3 complete.
        data.setInfo(TorrentInfo.bdecode(Torrents.make("t", "c", first, Torrents.content(PIECE, 2))));
        data.setSavePath(dir.getPath());
        activity.service.addTorrentData(data, true);
        handle = activity.service.findHandle(data.getInfo().infoHash().toHex());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Both the row and the initial check must be done before the long press, or the detail
        // screen opens on a partial state.
        until(() -> list.getChildCount() == 1 && handle.status().numPieces() == 2);
        list.getChildAt(0).findViewById(R.id.line_parent).performLongClick();
        host.run(300);
        // The detail screen is looked up by the tag the list's long press uses.
        detail = (TorrentHost) activity.getFragmentManager().findFragmentByTag("detailFragment");
    }

    private Fragment tab(int index) {
        ((ViewPager) detail.getView().findViewById(R.id.viewpager)).setCurrentItem(index, false);
        host.run(300);
        // Pages are found by tags built from the pager's id and the index, e.g. index 2 gives
        // "tab:" + pager id + ":2".
        return detail.getChildFragmentManager().findFragmentByTag("tab:" + R.id.viewpager + ":" + index);
    }

    private void until(BooleanSupplier condition) {
        host.until(condition);
        // Tests again after the wait so a timeout fails here instead of at a later, less clear
        // step.
        assertTrue(condition.getAsBoolean());
    }
}
