/*
 * Splits a slash-separated path into its parts and hands them, with a download flag, to a
 * TorrentHostListener.
 */
package com.galberia.torrentwiz.models;

import com.galberia.torrentwiz.FileSelectDialog;

public class PathSelector {
    public int position = 0;
    FileSelectDialog.TorrentHostListener listener;
    FileSelectDialog.TorrentHostListener pendingListener;

    public PathSelector(FileSelectDialog.TorrentHostListener listener) {
        this.listener = listener;
        this.pendingListener = null;
    }

    public void navigate(String path, boolean download) {
        // For example, "dir/sub/file.mkv" becomes ["dir", "sub", "file.mkv"]; a leading slash adds
        // an empty first part.
        String[] pathDirs = path.split("/");

        getListener().addPath(pathDirs, download);
    }

    public void close() {
        // Ends a run of navigate calls by having the listener register its nodes.
        getListener().registerNodes();
    }

    private FileSelectDialog.TorrentHostListener getListener() {
        return listener;
    }
}
