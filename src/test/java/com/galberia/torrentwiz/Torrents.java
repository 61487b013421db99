/*
 * make builds the info dictionary and hashes the concatenated contents piece by piece, then
 * bencodes the whole torrent with info as its last key. writeData lays the same contents out on
 * disk under the same names and in the same order, so a torrent made from them checks out against
 * the files it writes. content gives repeatable bytes of any size.
 */
package com.galberia.torrentwiz;

import com.dampcake.bencode.Bencode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes real .torrent files for tests: the info dictionary holds the SHA-1 of each 16 KiB piece of
 * the given contents. One content makes a single-file torrent named name; several make a folder
 * name holding file0, file1, ...
 */
public final class Torrents {
    public static final int PIECE = 16 * 1024;

    public static byte[] make(String name, String comment, byte[]... contents) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        Map<String, Object> info = new LinkedHashMap<>();
        if (contents.length == 1) {
            info.put("length", (long) contents[0].length);
        } else {
            List<Object> files = new ArrayList<>();
            for (int i = 0; i < contents.length; i++) {
                Map<String, Object> file = new LinkedHashMap<>();
                file.put("length", (long) contents[i].length);
                file.put("path", Arrays.asList("file" + i));
                files.add(file);
            }
            info.put("files", files);
        }
        for (byte[] content : contents)
            all.write(content);
        byte[] data = all.toByteArray();
        ByteArrayOutputStream pieces = new ByteArrayOutputStream();
        // Pieces run across file boundaries, and the last one may be short: 40000 + 9000 = 49000
        // bytes make pieces of 16384, 16384 and 16232 bytes.
        for (int at = 0; at < data.length; at += PIECE) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, at, Math.min(PIECE, data.length - at));
            pieces.write(sha1.digest());
        }
        info.put("name", name);
        info.put("piece length", (long) PIECE);
        // Wrapping the digests in a ByteBuffer makes the encoder write them as a raw byte string.
        info.put("pieces", ByteBuffer.wrap(pieces.toByteArray()));
        Map<String, Object> torrent = new LinkedHashMap<>();
        // The fixed fields give the same output bytes for the same inputs.
        torrent.put("announce", "udp://tracker.example.org:80/announce");
        torrent.put("comment", comment);
        torrent.put("created by", "tests");
        torrent.put("creation date", 1700000000L);
        torrent.put("info", info);
        return new Bencode(true).encode(torrent);
    }

    /** Writes the contents where the torrent made by make(name, ...) expects them under dir. */
    public static void writeData(File dir, String name, byte[]... contents) throws IOException {
        if (contents.length == 1) {
            write(new File(dir, name), contents[0]);
        } else {
            for (int i = 0; i < contents.length; i++)
                write(new File(new File(dir, name), "file" + i), contents[i]);
        }
    }

    public static void write(File file, byte[] bytes) throws IOException {
        // Creates any missing parent folders; getParentFile is null for a bare file name, so such
        // a file would throw here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    public static byte[] content(int size, int seed) {
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++)
            bytes[i] = (byte) (i * 31 + seed);
        return bytes;
    }
}
