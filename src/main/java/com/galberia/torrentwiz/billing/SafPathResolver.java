/*
 * Maps a document-tree URI from the folder picker onto a path under /storage, and keeps the grant.
 * FileAccess.findDocument later runs treeToPath over each persisted grant to find the tree holding
 * a given file. Only trees of the external storage provider can be mapped.
 */
package com.galberia.torrentwiz.billing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

/**
 * Turns a folder picked with ACTION_OPEN_DOCUMENT_TREE into a file-system path.
 */
public class SafPathResolver {

    /**
     * Also keeps read/write access to the picked tree, so FileAccess can reach it later. Returns
     * null when the result is not a tree of the external storage provider.
     */
    public static String resolvePath(Context context, Intent intent) {
        Uri tree = intent == null ? null : intent.getData();
        if (tree == null)
            return null;
        String path = treeToPath(tree);
        // Permission is kept only for trees that map to a path. A refused take is logged, and the
        // path is still returned.
        if (path != null) {
            try {
                context.getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * The tree's document id is "volume:relative/path": "primary:Download/x" becomes
     * /storage/emulated/0/Download/x, "1A2B-3C4D:x" becomes /storage/1A2B-3C4D/x.
     */
    static String treeToPath(Uri tree) {
        if (!"com.android.externalstorage.documents".equals(tree.getAuthority()))
            return null;
        String id;
        try {
            id = DocumentsContract.getTreeDocumentId(tree);
        } catch (IllegalArgumentException e) {
            // A URI that is not a tree URI gives null rather than an exception.
            return null;
        }
        int colon = id.indexOf(':');
        if (colon < 0)
            return null;
        String volume = id.substring(0, colon);
        String relative = id.substring(colon + 1);
        // The volume name is compared without case, so "PRIMARY:x" also maps under primary
        // storage.
        File base = "primary".equalsIgnoreCase(volume) ? Environment.getExternalStorageDirectory() : new File("/storage", volume);
        // A volume root such as "primary:" gives the base path itself, with no trailing slash.
        return relative.isEmpty() ? base.getPath() : new File(base, relative).getPath();
    }
}
