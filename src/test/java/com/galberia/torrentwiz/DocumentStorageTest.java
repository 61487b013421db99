/*
 * Checks that the torrent engine's file calls reach a granted document tree through the documents
 * provider when the plain path can't be reached. grantTree() registers Provider under the external
 * storage documents authority, grants "primary:Card", and resolves it to a file-system path that
 * doesn't exist. The engine test moves a torrent's data from one folder of that path to another
 * and reads the results straight from the provider's store. The wrapper test calls the engine's
 * POSIX wrapper directly on stat, rename, remove and mkdir. Provider maps each "primary:" document
 * id to a file under store and serves only query, call and openFile.
 */
package com.galberia.torrentwiz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.frostwire.jlibtorrent.MoveFlags;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.swig.libtorrent;
import com.frostwire.jlibtorrent.swig.posix_stat_t;
import com.frostwire.jlibtorrent.swig.posix_wrapper;
import com.galberia.torrentwiz.billing.SafPathResolver;
import com.galberia.torrentwiz.models.TorrentData;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The engine's file calls fall back to document storage. The folder "Card" is granted as
 * a document tree ("primary:Card") whose documents only a provider reaches (plain calls on its
 * path fail), as on an SD card.
 */
@RunWith(RobolectricTestRunner.class)
public class DocumentStorageTest {
    /**
     * Android's external storage documents authority, the one SafPathResolver and the engine turn
     * into paths.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    /** Where the provider keeps the documents of "primary:". */
    private static File store;
    /** The granted tree's file-system path, which plain calls can't reach. */
    private File root;

    @Before
    public void grantTree() {
        // Static so the static Provider can reach it; reset per test to the app's files folder.
        store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "store");
        Robolectric.buildContentProvider(Provider.class).create(AUTHORITY);
        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Card");
        // Turns the tree URI into the file-system path the engine receives as its save path.
        root = new File(SafPathResolver.resolvePath(RuntimeEnvironment.getApplication(), new Intent().setData(tree)));
        assertTrue(new File(store, "Card").mkdirs());
        // The store holds Card's data, but the resolved path doesn't exist, so only provider calls
        // can reach it.
        assertFalse(root.exists());
    }

    @Test
    public void engineMovesTorrentInsideDocumentTree() throws Exception {
        AndroidHost host = new AndroidHost();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        host.until(() -> activity.service != null && activity.service.session != null);
        // a fills exactly one piece and b one piece plus 5 bytes, so the second file ends
        // mid-piece.
        byte[] a = Torrents.content(Torrents.PIECE, 1), b = Torrents.content(Torrents.PIECE + 5, 2);
        // Written into the store, the only place the data really is.
        Torrents.writeData(new File(store, "Card/old"), "t", a, b);
        TorrentData data = new TorrentData();
        data.setInfo(TorrentInfo.bdecode(Torrents.make("t", "c", a, b)));
        // The save path given to the engine is under the unreachable root, so every file call must
        // fall back.
        data.setSavePath(new File(root, "old").getPath());
        activity.service.addTorrentData(data, true);
        TorrentHandle handle = activity.service.findHandle(data.getInfo().infoHash().toHex());
        String to = new File(root, "new").getPath();
        handle.moveStorage(to, MoveFlags.ALWAYS_REPLACE_FILES);
        // moveStorage completes on the engine's thread, so the test waits for the handle to report
        // the new path.
        host.until(() -> to.equals(handle.savePath()));
        assertEquals(to, handle.savePath());
        assertArrayEquals(a, FileUtils.readFileToByteArray(new File(store, "Card/new/t/file0")));
        assertArrayEquals(b, FileUtils.readFileToByteArray(new File(store, "Card/new/t/file1")));
        // The move removes the old copy instead of leaving it behind.
        assertFalse(new File(store, "Card/old/t").exists());
        // Nothing was created at the plain path; all work went through the provider.
        assertFalse(root.exists());
    }

    @Test
    public void wrapperFallbackDecisions() throws Exception {
        Torrents.write(new File(store, "Card/d/f"), new byte[3]);
        // The wrapper through which the engine's file calls run, and where the fallback to
        // documents happens.
        posix_wrapper px = libtorrent.get_posix_wrapper();
        posix_stat_t st = new posix_stat_t();
        assertEquals(0, px.stat(root + "/d", st));
        // Masking the mode with the POSIX file-type bits: a folder reads as a directory and the
        // file as a regular file.
        assertEquals(0040000, st.getMode() & 0170000);
        assertEquals(0, px.stat(root + "/d/f", st));
        assertEquals(0100000, st.getMode() & 0170000);
        // The size comes from the provider's size column: the 3 bytes written.
        assertEquals(3, st.getSize());
        // a rename within a folder renames the document
        assertEquals(0, px.rename(root + "/d/f", root + "/d/g"));
        assertTrue(new File(store, "Card/d/g").isFile());
        assertFalse(new File(store, "Card/d/f").exists());
        // POSIX keeps a folder that still holds a file
        assertEquals(-1, px.remove(root + "/d"));
        assertEquals(0, px.remove(root + "/d/g"));
        assertEquals(0, px.remove(root + "/d"));
        assertFalse(new File(store, "Card/d").exists());
        // outside every granted tree the failure stands
        assertEquals(-1, px.mkdir(new File(root.getParentFile(), "Other/x").getPath(), 0755));
    }

    /**
     * A documents provider for "primary:" ids over the folder store, answering the calls
     * DocumentFile and DocumentsContract make (a plain ContentProvider: Robolectric hands queries
     * to the pre-O form DocumentsProvider refuses).
     */
    public static class Provider extends ContentProvider {
        /**
         * Drops everything up to the colon: "primary:Card/d" maps to store/Card/d.
         */
        private static File file(String id) {
            return new File(store, id.substring(id.indexOf(':') + 1));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Columns are filled in the order the caller asked for; any column not named below
            // stays null.
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            File[] children = file(id).listFiles();
            // A query on the document itself yields one row for it, or none when its file is
            // missing.
            if (!uri.getPath().endsWith("/children"))
                children = file(id).exists() ? new File[]{file(id)} : new File[0];
            for (File f : children) {
                // The document keeps its own id; a child's id is the parent's id, a slash and its
                // name.
                String childId = f.equals(file(id)) ? id : id + "/" + f.getName();
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    switch (projection[i]) {
                        case Document.COLUMN_DOCUMENT_ID: row[i] = childId; break;
                        case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                        case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream"; break;
                        case Document.COLUMN_SIZE: row[i] = f.length(); break;
                        case Document.COLUMN_LAST_MODIFIED: row[i] = f.lastModified(); break;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // DocumentsContract sends the target document's URI in the extras; for create it is
            // the parent.
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
            String id = DocumentsContract.getDocumentId(uri);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            Bundle out = new Bundle();
            try {
                if (method.equals("android:createDocument")) {
                    File f = new File(file(id), name);
                    // The MIME type picks folder or file; false from either, e.g. for a name
                    // already taken, fails the call.
                    if (!(Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? f.mkdir() : f.createNewFile()))
                        throw new IOException("exists: " + f);
                    // The new child's id is the parent's id plus "/" plus the name, under the same
                    // tree.
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, id + "/" + name));
                } else if (method.equals("android:renameDocument")) {
                    // Replaces the last segment of the id: "primary:Card/d/f" renamed to "g"
                    // becomes "primary:Card/d/g".
                    String newId = id.substring(0, id.lastIndexOf('/') + 1) + name;
                    if (!file(id).renameTo(file(newId)))
                        throw new IOException("rename " + id);
                    out.putParcelable(DocumentsContract.EXTRA_URI, DocumentsContract.buildDocumentUriUsingTree(uri, newId));
                } else if (method.equals("android:deleteDocument")) {
                    FileUtils.forceDelete(file(id)); // with its contents, as Android's storage provider does
                }
            } catch (IOException e) {
                // call() can't throw checked exceptions, so an IO failure surfaces as
                // IllegalStateException to the caller.
                throw new IllegalStateException(e);
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the mapped file with the caller's mode string, e.g. "r" or "rw", parsed into
            // descriptor flags.
            return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining overrides answer with null or 0; these tests reach documents only through
         * query, call and openFile.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
