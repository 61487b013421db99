/*
 * Sets up crash reporting and, on Android 5.0 and later, installs a posix_wrapper for libtorrent's
 * native file calls. Each overridden call first tries the native operation. Only when that returns
 * a negative value does it retry through FileAccess on document-based storage, mapping success to
 * 0 and failure to -1. The wrapper is installed in Application.onCreate, which runs before the
 * app's activities and services are created.
 */
package com.galberia.torrentwiz;

import android.app.Application;
import android.os.Build;
import android.support.v4.provider.DocumentFile;

import com.crashlytics.android.Crashlytics;
import com.frostwire.jlibtorrent.swig.libtorrent;
import com.frostwire.jlibtorrent.swig.posix_stat_t;
import com.frostwire.jlibtorrent.swig.posix_wrapper;

import com.galberia.torrentwiz.billing.FileAccess;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class TorrentApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            FileAccess fs = new FileAccess(this);
            DocumentPosixWrapper wrapper = new DocumentPosixWrapper(fs);
            // hand ownership of the native wrapper over to libtorrent
            wrapper.swigReleaseOwnership();
            libtorrent.set_posix_wrapper(wrapper);
        }
    }

    private static final class DocumentPosixWrapper extends posix_wrapper {
        private final FileAccess storageHelper;

        DocumentPosixWrapper(FileAccess storageHelper) {
            this.storageHelper = storageHelper;
        }

        @Override
        public int open(String path, int flags, int mode) {
            int fd = super.open(path, flags, mode);
            return fd >= 0 ? fd : storageHelper.openFile(new File(path), "rw");
        }

        @Override
        public int stat(String path, posix_stat_t buf) {
            // result stays 0 when the document fallback fills buf, which is the POSIX success
            // value for stat.
            int result = 0;
            int stat = super.stat(path, buf);
            if (stat >= 0) {
                result = stat;
            } else {
                DocumentFile documentFile = storageHelper.findDocument(new File(path));
                if (documentFile == null) {
                    // stat a path that does not exist so the call reports failure
                    result = super.stat("/data/data/com.frostwire.android/noexists.txt", buf);
                } else {
                    // DocumentFile is limited. no access or setting permisions
                    int S_IFDIR = 0040000; // directory
                    int S_IFREG = 0100000; // regular
                    int fmode = documentFile.isDirectory() ? S_IFDIR : S_IFREG;
                    buf.setMode(fmode);
                    buf.setSize(documentFile.length());
                    // Milliseconds become whole seconds truncated to int, so 5999 ms gives 5;
                    // access, modify and change times all get this one value.
                    int lastModified = (int) (documentFile.lastModified() / 1000);
                    buf.setAtime(lastModified);
                    buf.setMtime(lastModified);
                    buf.setCtime(lastModified);
                }
            }
            return result;
        }

        @Override
        public int mkdir(String path, int mode) {
            int result = super.mkdir(path, mode);
            if (result < 0) {
                // The document fallback turns true into 0 and false into -1, matching the native
                // return convention.
                result = storageHelper.createDirectory(new File(path)) ? 0 : -1;
            }
            return result;
        }

        @Override
        public int rename(String oldPath, String newPath) {
            int result = super.rename(oldPath, newPath);
            if (result < 0) {
                File oldFile = new File(oldPath);
                File newFile = new File(newPath);
                // The fallback rename is a move followed by deleting the old file. The delete's
                // result is ignored, and 0 is returned once the move succeeds.
                if (storageHelper.moveFile(oldFile, newFile)) {
                    storageHelper.deleteFile(oldFile);
                    result = 0;
                } else {
                    result = -1;
                }
            }
            return result;
        }

        @Override
        public int remove(String path) {
            int result = super.remove(path);
            if (result < 0) {
                // As in mkdir, the document delete's boolean is turned into 0 or -1.
                result = storageHelper.deleteFile(new File(path)) ? 0 : -1;
            }
            return result;
        }
    }


}
