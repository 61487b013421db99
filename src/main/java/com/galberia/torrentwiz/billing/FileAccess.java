/*
 * Reaches files through the Storage Access Framework by mapping a plain path onto the document
 * trees whose permissions the app persisted. findDocument does the mapping, and every other method
 * uses it to look up the file, its parent or both. They then create, rename, copy or delete
 * through DocumentFile and the content resolver. Each lookup walks the tree name by name, one
 * findFile per path segment.
 */
package com.galberia.torrentwiz.billing;

import android.content.Context;
import android.content.UriPermission;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File access through document storage, for paths under the folders the user granted with the
 * folder picker (see SafPathResolver). Used when a plain file call is refused, e.g. on an SD card.
 */
public class FileAccess {
    private final Context context;

    public FileAccess(Context context) {
        this.context = context;
    }

    /**
     * The document for the file, or, when no granted folder holds it, a plain file document: its
     * delete() also removes a folder's contents, which File.delete() does not.
     */
    public static DocumentFile forFile(Context context, File file) {
        DocumentFile document = new FileAccess(context).findDocument(file);
        return document != null ? document : DocumentFile.fromFile(file);
    }

    /**
     * Returns null when no granted folder holds the file or the file does not exist.
     */
    public DocumentFile findDocument(File file) {
        if (file == null)
            return null;
        String path = file.getAbsolutePath();
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            String root = SafPathResolver.treeToPath(permission.getUri());
            // A grant applies only when the path is its root or lies below it. The added "/" stops
            // /storage/X/Down from matching /storage/X/Download.
            if (root == null || !(path.equals(root) || path.startsWith(root + "/")))
                continue;
            DocumentFile document = DocumentFile.fromTreeUri(context, permission.getUri());
            // The rest of the path starts with "/" or is empty, so its first piece is empty and
            // skipped. For example, root /storage/emulated/0 and path
            // /storage/emulated/0/Download/a.txt give "", "Download", "a.txt".
            for (String name : path.substring(root.length()).split("/")) {
                if (document == null)
                    break;
                if (!name.isEmpty())
                    document = document.findFile(name);
            }
            // A grant that covers the path but lacks the file lets the loop go on to the next
            // grant.
            if (document != null && document.exists())
                return document;
        }
        return null;
    }

    /**
     * Opens the file, creating it when the mode writes. Returns a file descriptor the caller owns,
     * or -1.
     */
    public int openFile(File file, String mode) {
        DocumentFile document = findDocument(file);
        // Only a mode containing "w" creates a missing file, in its parent's granted folder; "r"
        // on a missing file gives -1.
        if (document == null && mode.contains("w"))
            document = createFile(file);
        if (document == null)
            return -1;
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(document.getUri(), mode);
            // detachFd hands over the raw descriptor, so closing it becomes the caller's job
            // rather than the ParcelFileDescriptor's.
            return pfd == null ? -1 : pfd.detachFd();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public boolean createDirectory(File dir) {
        DocumentFile document = findDocument(dir);
        // An existing entry counts as success only if it is a folder; a file of the same name
        // gives false.
        if (document != null)
            return document.isDirectory();
        DocumentFile parent = findDocument(dir.getParentFile());
        return parent != null && parent.createDirectory(dir.getName()) != null;
    }

    /**
     * Renames within a folder; otherwise copies the contents over the target and leaves deleting
     * the source to the caller.
     */
    public boolean moveFile(File from, File to) {
        DocumentFile source = findDocument(from);
        if (source == null || source.isDirectory())
            return false;
        DocumentFile target = findDocument(to);
        // Same parent and no existing target: a rename does the move, and the source name no
        // longer exists afterwards.
        if (target == null && from.getParentFile().equals(to.getParentFile()))
            return source.renameTo(to.getName());
        if (target == null)
            target = createFile(to);
        if (target == null)
            return false;
        // Mode "w" writes over an existing target's content; try-with-resources closes both
        // streams on success and on failure.
        try (InputStream in = context.getContentResolver().openInputStream(source.getUri());
             OutputStream out = context.getContentResolver().openOutputStream(target.getUri(), "w")) {
            IOUtils.copy(in, out);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like POSIX remove: a folder goes only when empty (a document delete takes its contents too).
     */
    public boolean deleteFile(File file) {
        DocumentFile document = findDocument(file);
        // A non-empty folder is refused before delete() runs, since a document delete would remove
        // everything under it.
        return document != null && (!document.isDirectory() || document.listFiles().length == 0) && document.delete();
    }

    private DocumentFile createFile(File file) {
        DocumentFile parent = findDocument(file.getParentFile());
        // Null when the parent lies outside every grant; every file is created with the generic
        // binary type.
        return parent == null ? null : parent.createFile("application/octet-stream", file.getName());
    }
}
