/*
 * Checks TorrentUtils's ETA, duration, size and date text, that a cloned TorrentSummary is
 * independent of its source, and that TorrentDbHelper opens an older database and then saves,
 * updates, finds and deletes Account records. The database test writes the old file first and then
 * resets the helper's static instance by reflection, so getInstance opens that file instead of
 * returning a helper cached by an earlier test in the same JVM. Because that singleton can still
 * hold other tests' records, counts are taken for one hash at a time.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.galberia.torrentwiz.models.Account;
import com.galberia.torrentwiz.models.TorrentBase;
import com.galberia.torrentwiz.models.TorrentSummary;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;

/**
 * The ETA, size and duration formats, and the database records the service keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void etaSizeAndDurationFormats() {
        Context app = RuntimeEnvironment.getApplication();
        // Zero and negative seconds both render as the locale's infinity symbol, so the expected
        // text is read from DecimalFormatSymbols instead of being hard-coded.
        String infinity = DecimalFormatSymbols.getInstance().getInfinity();
        assertEquals(infinity, TorrentUtils.formatEta(0));
        assertEquals(infinity, TorrentUtils.formatEta(-1));
        assertEquals("59 Sec", TorrentUtils.formatEta(59));
        assertEquals("2 Min, 5 Sec", TorrentUtils.formatEta(125));
        assertEquals("1 Hours", TorrentUtils.formatEta(3600));
        // 90061 seconds is 86400 + 3600 + 60 + 1, which is one day, one hour, one minute and one
        // second; the expected long form leaves out the leftover second.
        assertEquals("1 Days, 1 Hours, 1 Min", TorrentUtils.formatEta(90061));
        assertEquals(infinity, TorrentUtils.formatEtaShort(-1));
        assertEquals("2m 5s ", TorrentUtils.formatEtaShort(125));
        // 3725 seconds is 1 h 2 min 5 s; the short form drops the seconds once hours appear.
        assertEquals("1h 2m ", TorrentUtils.formatEtaShort(3725));
        assertEquals("1d  1h 1m ", TorrentUtils.formatEtaShort(90061));
        assertEquals("5 seconds", TorrentUtils.formatDuration(5));
        // Here 3600 seconds shows a zero seconds part but no minutes part.
        assertEquals("1 hours, 0 seconds", TorrentUtils.formatDuration(3600));
        assertEquals("1 hours, 2 mins, 5 seconds", TorrentUtils.formatDuration(3725));
        assertEquals("0 B", TorrentUtils.formatSize(app, 0));
        // Sizes use decimal units: 1500 bytes is 1.5 kB and 2,500,000,000 bytes is 2.5 GB.
        assertEquals("1.5 kB", TorrentUtils.formatSize(app, 1500));
        assertEquals("2.5 GB", TorrentUtils.formatSize(app, 2500000000L));
        Calendar afternoon = Calendar.getInstance();
        afternoon.set(2024, Calendar.MARCH, 5, 15, 30, 0);
        String date = TorrentUtils.formatDate(afternoon.getTimeInMillis());
        // Only the 24-hour time with a space on each side is asserted, so the rest of the date
        // layout is left unchecked.
        assertTrue(date, date.contains(" 15:30:00 "));
    }

    @Test
    public void summaryCopiesByClone() throws Exception {
        TorrentSummary summary = new TorrentSummary();
        summary.setName("name");
        // The clone must be a separate object, so renaming it leaves the original's name
        // unchanged.
        TorrentBase copy = (TorrentBase) summary.clone();
        copy.setName("other");
        assertEquals("name", summary.getName());
        assertEquals("other", copy.getName());
    }

    @Test
    public void databaseRecordsSaveUpdateFindAndDelete() throws Exception {
        // A database of an older schema version, with one record: the update opens it and keeps
        // the record.
        Context app = RuntimeEnvironment.getApplication();
        // The name productDatabase must match the file the helper opens, or the lookup at the end
        // of this block finds nothing.
        SQLiteDatabase old = app.openOrCreateDatabase("productDatabase", 0, null);
        old.execSQL("CREATE TABLE torr_record (id INTEGER PRIMARY KEY, sha TEXT, mag_link TEXT, sav_path TEXT,"
                + " prio_string TEXT, base_folder TEXT, is_paused INTEGER)");
        old.execSQL("INSERT INTO torr_record (sha, sav_path) VALUES ('dd00000000000000000000000000000000000004', '/data/o')");
        old.setVersion(2);
        old.close();
        // Clears the singleton so that getInstance builds a new helper over the file written
        // above.
        Field instance = TorrentDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        TorrentDbHelper db = TorrentDbHelper.getInstance(app);
        assertEquals("/data/o", db.findBySha("dd00000000000000000000000000000000000004").getSavePath());

        // Each hash is 40 hex characters, the length of a SHA-1 in hex.
        String a = "aa00000000000000000000000000000000000001", b = "bb00000000000000000000000000000000000002";
        Account record = new Account(a, "/data/x");
        record.setName("name");
        db.saveRecord(record);
        Account found = db.findBySha(a);
        assertEquals("/data/x", found.getSavePath());
        assertEquals("name", found.getName());
        // This record was never given a state or a magnet, so 3 and null are the values a saved
        // record gets by default.
        assertEquals(3, found.getState());
        assertNull(found.getMagnet());

        found.setSavePath("/data/y");
        found.setFilePriorities("44");
        found.setState(1);
        // Saving a hash that is already stored replaces that record, so count(db, a) stays 1.
        db.saveRecord(found);
        Account magnet = new Account(b, "/data/m");
        magnet.setMagnet("magnet:?xt=urn:btih:" + b);
        db.saveRecord(magnet);
        assertEquals(1, count(db, a));
        found = db.findBySha(a);
        assertEquals("/data/y", found.getSavePath());
        assertEquals("44", found.getFilePriorities());
        assertEquals(1, found.getState());
        assertEquals("magnet:?xt=urn:btih:" + b, db.findBySha(b).getMagnet());

        db.deleteRecord(a);
        // Deleting a hash that was never saved must not throw or remove other records.
        db.deleteRecord("cc00000000000000000000000000000000000003");
        assertNull(db.findBySha(a));
        assertEquals(0, count(db, a));
        assertEquals(1, count(db, b));
    }

    /** Records of other tests may share the database singleton, so only this sha is counted. */
    private static int count(TorrentDbHelper db, String sha) {
        // A linear scan of getAllRecords; because sha.equals is called on the argument, a null sha
        // would throw.
        int n = 0;
        for (Account r : db.getAllRecords())
            if (sha.equals(r.getHash()))
                n++;
        return n;
    }
}
