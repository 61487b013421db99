/*
 * Drives HomeActivity's torrent list end to end under Robolectric. Each test opens the activity
 * with open() or openOnAnyNetwork(), which wait until the service has a session. Torrents are then
 * added straight to the service with add(). rows() flattens the laid-out rows to "name status;"
 * text, so assertRows() can wait for the service's status broadcasts to rebuild the list before
 * comparing. The fields host, controller, activity and dir are set by start() and open() and read
 * by every helper, so open() must run before add(), list() or deleteSelected(). Menus, the sort
 * popup, the drawer and dialogs are all worked through their views, found by id, type or visible
 * text.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.torrentwiz.models.TorrentData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The list screen in HomeActivity with its service, driven through its views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class HomeListTest {
    /**
     * Created in start(); service() gives the running download service and app is the application
     * context that files and AppSettings are read through.
     */
    private AndroidHost host;
    /**
     * Kept so a test can drive later lifecycle steps (pause, stop, restart) on the same activity
     * instance.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity activity;
    /**
     * Save folder for added torrents, set by open(), so it is null until open() has run.
     */
    private File dir;

    /** Starts the activity unless the test has, and waits for the service's session. */
    private void open() {
        // A test that called start() earlier keeps that activity rather than building a second
        // one.
        if (activity == null)
            start();
        // Everything after this uses host.service().session, so nothing proceeds until it is
        // non-null.
        host.until(() -> host.service().session != null);
        dir = new File(host.app.getFilesDir(), "dl");
    }

    /** Starts the activity; the service gets its start command, and so sends status, only once the host runs. */
    private void start() {
        host = new AndroidHost();
        // setup() takes the activity through create, start and resume, so it is on screen and has
        // asked for its service before the test goes on.
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        activity = controller.get();
    }

    /** Opens the app and answers the first-launch question with "Any network" (Robolectric's network is mobile). */
    private void openOnAnyNetwork() {
        // The first open shows the network question as the latest dialog; the negative button is
        // the "Any network" answer, which lets the session run on the mobile network, while the
        // first test's positive answer stores mode 0 instead.
        open();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    /** Adds a torrent as AddTorrentDialogActivity does; with its data it seeds, without it downloads. */
    private void add(String name, int size, boolean withData) throws Exception {
        // The same payload bytes go into the torrent built from them and, when withData, into the
        // file on disk, so the seeding case rests on the file matching the torrent's hashes.
        byte[] data = Torrents.content(size, size);
        TorrentData td = new TorrentData();
        td.setInfo(TorrentInfo.bdecode(Torrents.make(name, "", data)));
        td.setPriorities(new int[]{4});
        // Same folder writeData fills, so the service finds the existing file under the save path.
        td.setSavePath(dir.getPath());
        if (withData)
            Torrents.writeData(dir, name, data);
        host.service().addTorrentData(td, true);
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recyclerview);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Waits for these rows, then asserts them. */
    private void assertRows(String expected) {
        // Waits first, because rows only change once a status broadcast rebuilds the list; the
        // assertEquals then reports any mismatch in the usual form if the wait ended without a
        // match.
        host.until(() -> rows().equals(expected));
        assertEquals(expected, rows());
    }

    /** The shown rows as "name status" in order. */
    private String rows() {
        // Only children the RecyclerView has laid out are read, so off-screen rows would be
        // missed; the tall-screen qualifier keeps every row in these tests on screen. Each row
        // ends with ';', so an empty list gives "" and two rows give e.g. "wanted DOWNLOADING
        // 0%;seeded SEEDING;".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++)
            sb.append(text(list().getChildAt(i), R.id.tv_torrent_name)).append(' ')
                    .append(text(list().getChildAt(i), R.id.tv_torr_status)).append(';');
        return sb.toString();
    }

    /**
     * Runs the toolbar item's action as a tap would, with no flags.
     */
    private void menu(int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /** Picks the popup_menu entry at index from the sort icon's popup. */
    private void sort(int index) {
        // The sort icon opens a popup that becomes the latest PopupWindow; its ListView is found
        // inside, and performItemClick with position and id both set to index picks that entry.
        menu(R.id.sort);
        ListView popup = find(shadowOf(host.app).getLatestPopupWindow().getContentView(), ListView.class);
        popup.performItemClick(popup.getChildAt(index), index, index);
    }

    /**
     * Depth-first search: the view itself if it matches, else the first match among its
     * descendants in child order, else null.
     */
    private static <T> T find(View v, Class<T> cls) {
        if (cls.isInstance(v))
            return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    public void opensWithServiceDrawerTotalsAndFirstLaunchQuestion() {
        open();
        // The activity holds the very service instance the host reports, so it has bound before
        // the session is checked.
        assertSame(host.service(), activity.service);
        assertNotNull(host.service().session);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(question.isShowing());
        // The positive answer stores network mode 0; 100 ms lets the dialog close before the
        // setting is read back.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(question.isShowing());
        assertEquals(0, new AppSettings(host.app).getNetworkMode());
        // The first status broadcast fills the totals; with no torrents both rates read 0 B/s.
        host.until(() -> ((TextView) activity.findViewById(R.id.tv_total_speed)).length() > 0);
        assertTrue(((TextView) activity.findViewById(R.id.tv_remaining_space)).getText().toString().startsWith("Free space: "));
        assertEquals("Down:  0 B/s | Up:  0 B/s", ((TextView) activity.findViewById(R.id.tv_total_speed)).getText().toString());
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, then 200 ms for layout, before checking the remove-ads item is
        // shown while nothing is bought.
        drawer.openDrawer(Gravity.START, false);
        host.run(200);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertTrue(nav.isShown() && nav.getMenu().findItem(R.id.nav_remove_ads).isVisible());

        // A second HomeActivity on the same app asks nothing: the latest dialog is still the first
        // question, so the answer was remembered.
        Robolectric.buildActivity(HomeActivity.class).setup();
        host.run(1000);
        assertSame(question, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rowsRefreshAndTheirTogglePausesAndResumes() throws Exception {
        openOnAnyNetwork();
        // The later add shows on top: "wanted", with no data, downloads at 0%, while "seeded",
        // whose file is already there, seeds.
        add("seeded", 20000, true);
        add("wanted", 30000, false);
        assertRows("wanted DOWNLOADING 0%;seeded SEEDING;");
        // Row 1 is "seeded"; its toggle pauses it and unchecks, and a second click returns it to
        // seeding.
        ToggleButton toggle = (ToggleButton) list().getChildAt(1).findViewById(R.id.toggle_btn);
        toggle.performClick();
        assertRows("wanted DOWNLOADING 0%;seeded PAUSED;");
        assertFalse(toggle.isChecked());
        toggle.performClick();
        assertRows("wanted DOWNLOADING 0%;seeded SEEDING;");
    }

    @Test
    public void drawerFiltersAndSortsWithTheirDirection() throws Exception {
        openOnAnyNetwork();
        // Sizes 20000, 50000 and 30000 give size order b-small, a-mid, c-big; the opening list is
        // the reverse of add order.
        add("b-small", 20000, true);
        add("c-big", 50000, false);
        add("a-mid", 30000, true);
        String all = "a-mid SEEDING;c-big DOWNLOADING 0%;b-small SEEDING;";
        host.until(() -> rows().equals(all));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Each drawer filter rebuilds the list: downloading leaves c-big, seeding the two added
        // with data, paused none since nothing is paused, and all brings back the opening order.
        nav.getMenu().performIdentifierAction(R.id.nav_downloading, 0);
        assertRows("c-big DOWNLOADING 0%;");
        nav.getMenu().performIdentifierAction(R.id.nav_seeding, 0);
        assertRows("a-mid SEEDING;b-small SEEDING;");
        nav.getMenu().performIdentifierAction(R.id.nav_paused, 0);
        assertRows("");
        nav.getMenu().performIdentifierAction(R.id.nav_all, 0);
        assertRows(all);
        // Popup entry 1 orders by name: a, b, c first, and picking the same entry again flips to
        // c, b, a, after which the stored isDescending reads false.
        sort(1);
        assertRows("a-mid SEEDING;b-small SEEDING;c-big DOWNLOADING 0%;");
        sort(1);
        assertRows("c-big DOWNLOADING 0%;b-small SEEDING;a-mid SEEDING;");
        assertFalse(new AppSettings(host.app).isDescending());
        // Entry 2 orders by size, here 20000, 30000, 50000: b-small, a-mid, c-big.
        sort(2);
        assertRows("b-small SEEDING;a-mid SEEDING;c-big DOWNLOADING 0%;");
        // Entry 3 only pins c-big, the one still at 0%, first; the order of the two seeding rows
        // is left open.
        sort(3);
        host.until(() -> rows().startsWith("c-big DOWNLOADING 0%;"));
        assertTrue(rows().startsWith("c-big DOWNLOADING 0%;"));
        // Entry 0 stores sort type 0 and shows add order b-small, c-big, a-mid, the reverse of the
        // opening list.
        sort(0);
        assertRows("b-small SEEDING;c-big DOWNLOADING 0%;a-mid SEEDING;");
        assertEquals(0, new AppSettings(host.app).getSortType());
    }

    /**
     * A pause without a stop (the permission prompt) leaves one receiver; a stop tells the service
     * the screen is gone, so it stops its status broadcasts until the screen starts again.
     */
    @Test
    public void pauseKeepsOneReceiverAndStopTellsTheService() {
        openOnAnyNetwork();
        // Counts broadcasts carrying "probe"; after pause and resume exactly one receiver must be
        // registered, since none would give 0 and a duplicate 2.
        int[] probes = {0};
        activity.addListener((status, added) -> probes[0] += "probe".equals(status) ? 1 : 0);
        controller.pause().resume();
        // Uses the status action and the ke_sp_str extra the activity's receiver reads;
        // sendBroadcastSync delivers before returning, so the count is checked at once.
        Intent status = new Intent("com.example.devuser.torrentdownloadsample").putExtra("ke_sp_str", "probe");
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(status);
        assertEquals(1, probes[0]);

        // as on Android, unbinding calls no onServiceDisconnected
        shadowOf(host.app).setUnbindServiceCallsOnServiceDisconnected(false);
        int[] sent = {0};
        // Counts every status broadcast on the app's LocalBroadcastManager, apart from the
        // activity's own receiver.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent[0]++;
            }
        }, new IntentFilter("com.example.devuser.torrentdownloadsample"));
        // After stop, 100 ms lets any broadcast already under way land; the count is then reset
        // and 2.5 s must pass with none sent.
        controller.pause().stop();
        host.run(100);
        sent[0] = 0;
        host.run(2500);
        assertEquals(0, sent[0]);
        assertFalse(activity.serviceBound);
        // Restarting binds again, and broadcasts come back once the screen is shown.
        controller.restart().resume();
        host.until(() -> sent[0] > 0);
        assertTrue(activity.serviceBound);
    }

    @Test
    public void searchNarrowsByNameAndBackRestores() throws Exception {
        // start() without open(): the session and the first status broadcast may not exist yet.
        start();
        // a search before the first status broadcast, so before the list's first rebuild: the
        // list still shows what comes after it
        menu(R.id.action_search);
        ((EditText) find(activity.findViewById(R.id.search_view), EditText.class)).setText("iso");
        // Back closes that early search; the full list asserted later shows it left no filter
        // behind.
        activity.onBackPressed();
        openOnAnyNetwork();
        add("Ubuntu iso", 20000, true);
        add("debian iso", 20000, false);
        // a magnet link without a display name, added as AddTorrentDialogActivity adds it
        String link = "magnet:?xt=urn:btih:0123456789abcdef0123456789abcdef01234567";
        TorrentData magnet = new TorrentData();
        // The link carries no display name, so the row's name is empty, which is the leading space
        // in all.
        magnet.setName(TorrentUtils.getDisplayName(link));
        magnet.setMagnet(link);
        magnet.setSavePath(dir.getPath());
        host.service().addTorrentData(magnet, false);
        String all = " DOWNLOADING_METADATA;debian iso DOWNLOADING 0%;Ubuntu iso SEEDING;";
        host.until(() -> rows().equals(all));
        // Matching ignores case: "UBU" keeps only the one row whose name holds those letters in
        // another case.
        menu(R.id.action_search);
        ((EditText) find(activity.findViewById(R.id.search_view), EditText.class)).setText("UBU");
        assertRows("Ubuntu iso SEEDING;");
        // Closing the search brings every row back.
        activity.onBackPressed();
        assertRows(all);
    }

    @Test
    public void clickSelectsAndDeleteRemovesWithOrWithoutData() throws Exception {
        openOnAnyNetwork();
        add("keep", 20000, true);
        add("gone", 20000, true);
        host.until(() -> rows().equals("gone SEEDING;keep SEEDING;"));
        // and the next status broadcast: the one telling of the adds rebuilds the list, ending a selection
        TextView speed = (TextView) activity.findViewById(R.id.tv_total_speed);
        // Clearing the text and waiting for it to refill proves a later status broadcast has come,
        // so no rebuild ends the selection made next.
        speed.setText("");
        host.until(() -> speed.length() > 0);
        // Row 0 is "gone" and row 1 "keep"; the two taps select both and the counter reads 2/2,
        // then a second long click on row 1 drops it, leaving only "gone" at 1/2.
        list().getChildAt(0).performClick();
        list().getChildAt(1).performLongClick();
        host.run(200);
        assertNotNull(findText(activity.getWindow().getDecorView(), "2/2"));
        list().getChildAt(1).performLongClick();
        host.run(200);
        assertNotNull(findText(activity.getWindow().getDecorView(), "1/2"));
        deleteSelected(true, "keep SEEDING;");
        assertFalse(new File(dir, "gone").exists());
        // The remaining row, "keep", is selected and deleted without its data, so its row goes but
        // its file stays on disk.
        list().getChildAt(0).performClick();
        host.run(200);
        deleteSelected(false, "");
        assertTrue(new File(dir, "keep").exists());
    }

    /**
     * Finds the Delete action by its text, sets the dialog's checkbox to choose whether files go
     * too, confirms, and waits for the rows left.
     */
    private void deleteSelected(boolean withData, String rowsLeft) {
        TextView delete = findText(activity.getWindow().getDecorView(), "Delete");
        delete.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.checkbox)).setChecked(withData);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertRows(rowsLeft);
    }

    /**
     * Same depth-first walk as find(), matching a TextView whose text equals the string exactly.
     */
    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
            return (TextView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = findText(((ViewGroup) v).getChildAt(i), text);
            if (t != null)
                return t;
        }
        return null;
    }
}
