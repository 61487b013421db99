/*
 * Tests TorrentListFragment's private filterTorrents and sortTorrents by reflection on a bare
 * fragment that is never attached, so only the list rules run. t() builds a TorrentBase from a
 * name, status text and paused flag, and names() flattens a list to space-separated names for
 * comparison.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;

import com.galberia.torrentwiz.models.TorrentBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The list's rules in TorrentListFragment: the drawer filter codes and the six sort comparators. */
@RunWith(RobolectricTestRunner.class)
public class ListRulesTest {
    private final TorrentListFragment fragment = new TorrentListFragment();

    /**
     * The paused flag is kept apart from the status text: hiddenSeed has status SEEDING but is
     * paused.
     */
    private static TorrentBase t(String name, String state, boolean hidden) {
        TorrentBase t = new TorrentBase();
        t.setName(name);
        t.setStatus(state);
        t.setPaused(hidden);
        return t;
    }

    private static String names(List<TorrentBase> list) {
        StringBuilder sb = new StringBuilder();
        for (TorrentBase t : list)
            sb.append(t.getName()).append(' ');
        return sb.toString().trim();
    }

    @Test
    public void filterCodesPickTheirStates() throws Exception {
        ArrayList<TorrentBase> all = new ArrayList<>(Arrays.asList(
                t("down", "DOWNLOADING", false), t("meta", "DOWNLOADING METADATA", false),
                t("done", "FINISHED", false), t("check", "CHECKING FILES", false),
                t("resume", "CHECKING RESUME DATA", false), t("paused", "PAUSED", true),
                t("hiddenSeed", "SEEDING", true), t("seed", "SEEDING", false)));
        Method filter = TorrentListFragment.class.getDeclaredMethod("filterTorrents", ArrayList.class, int.class);
        filter.setAccessible(true);
        // Code 0 keeps all; 1 only DOWNLOADING, not DOWNLOADING METADATA; 2 FINISHED; 3 both
        // checking states; 4 every paused torrent whatever its status; 5 seeding and not paused; 6
        // nothing.
        String[] want = {names(all), "down", "done", "check resume", "paused hiddenSeed", "seed", ""};
        for (int code = 0; code < want.length; code++)
            assertEquals("code " + code, want[code], names((List<TorrentBase>) filter.invoke(fragment, all, code)));
    }

    @Test
    public void eachSortOrdersByItsFieldAndFlipsWithDirection() throws Exception {
        TorrentBase a = t("a", "", false), b = t("b", "", false), c = t("c", "", false);
        // Each field gives a different order with sortDescending true: size 3, 2, 1 is a c b;
        // progress 30, 20, 10 is b a c; ratio 1.5, 0.5, "n/a" is b c a, so "n/a" ranks below any
        // number; upload 3, 2, 1 is c a b; download 3, 2, 1 is c b a.
        a.setTotalSize(3); b.setTotalSize(1); c.setTotalSize(2);
        a.setProgress(20); b.setProgress(30); c.setProgress(10);
        a.setShareRatio("n/a"); b.setShareRatio("1.5000"); c.setShareRatio("0.5000");
        a.uploadRate = 2; b.uploadRate = 1; c.uploadRate = 3;
        a.downloadRate = 1; b.downloadRate = 2; c.downloadRate = 3;
        Field type = TorrentListFragment.class.getDeclaredField("sortType");
        type.setAccessible(true);
        Method sort = TorrentListFragment.class.getDeclaredMethod("sortTorrents");
        sort.setAccessible(true);
        // name, size, progress, ratio, upload speed, download speed with the default direction
        String[] want = {"a b c", "a c b", "b a c", "b c a", "c a b", "c b a"};
        for (int sortType = 1; sortType <= 6; sortType++) {
            for (boolean direction : new boolean[]{true, false}) {
                // Every run starts from c, a, b, so a sort that changed nothing would fail.
                fragment.torrents = new ArrayList<>(Arrays.asList(c, a, b));
                fragment.sortDescending = direction;
                type.setInt(fragment, sortType);
                sort.invoke(fragment);
                // Names are single letters, so reversing the string gives the exact reversed order
                // the false direction must produce.
                String expected = direction ? want[sortType - 1] : new StringBuilder(want[sortType - 1]).reverse().toString();
                assertEquals("sort " + sortType + " " + direction, expected, names(fragment.torrents));
            }
        }
        // a magnet still without a name sorts before named ones
        assertEquals(-1, Integer.signum(new TorrentBase().compareByName(a)));
    }
}
