/*
 * Splits a slash-separated path into its parts and hands them, with a download flag, to a
 * FileNode.
 */
package com.galberia.torrentwiz.models;

import com.galberia.torrentwiz.fragments.FileSelectFragment.FileNode;

public class PathNavigator {
    public int position = 0;
    FileNode listener;
    FileNode pendingListener;

    public PathNavigator(FileNode listener) {
        this.listener = listener;
        this.pendingListener = null;
    }

    public void navigate(String path, boolean download) {
        // String.split drops trailing empty parts but keeps a leading one: "/a/b/" gives ["", "a",
        // "b"].
        String[] pathDirs = path.split("/");

        getListener().addPath(pathDirs, download);
    }

    public void close() {
        // Tells the FileNode to register all the paths it was given.
        getListener().registerAll();
    }

    private FileNode getListener() {
        return listener;
    }
}
