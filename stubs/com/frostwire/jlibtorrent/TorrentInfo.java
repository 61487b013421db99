// Stand-in for jlibtorrent's TorrentInfo (no native engine runs here): parses .torrent bytes with
// com.dampcake:bencode; the info hash is the SHA-1 of the info dictionary's bytes as in the file.
package com.frostwire.jlibtorrent;

import com.dampcake.bencode.Bencode;
import com.dampcake.bencode.Type;
import com.frostwire.jlibtorrent.swig.entry;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class TorrentInfo {
    static final Bencode B = new Bencode(true);
    private final byte[] data;
    private final Map<String, Object> dict;
    final Sha1Hash hash;
    final String name, creator, comment;
    final int pieceLength;
    final byte[] pieces;
    final FileStorage files = new FileStorage();
    final List<String> trackers = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private TorrentInfo(byte[] data) throws Exception {
        this.data = data;
        dict = B.decode(data, Type.DICTIONARY);
        Map<String, Object> info = (Map<String, Object>) dict.get("info");
        // Only the plain "name" key is read here, while libtorrent prefers "name.utf-8" when a
        // torrent carries it; file paths below likewise ignore "path.utf-8".
        name = str(info.get("name"));
        pieceLength = (int) num(info.get("piece length"));
        pieces = bytes(info.get("pieces"));
        if (info.get("files") != null) {
            for (Object o : (List<?>) info.get("files")) {
                StringBuilder path = new StringBuilder(name);
                for (Object part : (List<?>) ((Map<?, ?>) o).get("path")) {
                    String p = str(part);
                    if (!p.isEmpty() && !p.equals(".") && !p.equals(".."))
                        path.append('/').append(p);
                }
                files.add(path.toString(), num(((Map<?, ?>) o).get("length")));
            }
        } else {
            files.add(name, num(info.get("length")));
        }
        if (name.isEmpty() || pieceLength <= 0 || pieces.length != 20 * numPieces())
            throw new IllegalArgumentException("bad info dictionary");
        creator = str(dict.get("created by"));
        comment = str(dict.get("comment"));
        if (dict.get("announce-list") != null) {
            for (Object tier : (List<?>) dict.get("announce-list"))
                for (Object url : (List<?>) tier)
                    if (!trackers.contains(str(url)))
                        trackers.add(str(url));
        } else if (dict.get("announce") != null) {
            trackers.add(str(dict.get("announce")));
        }
        hash = hashInfo(data);
    }

    /**
     * SHA-1 of the top-level "info" value, taken from the bytes exactly as they stand.
     */
    private static Sha1Hash hashInfo(byte[] data) throws Exception {
        for (int p = 1, k, v; data[p] != 'e'; p = v) {
            k = skip(data, p);
            v = skip(data, k);
            if (new String(data, p, k - p, StandardCharsets.ISO_8859_1).equals("4:info")) {
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(data, k, v - k);
                return new Sha1Hash(md.digest());
            }
        }
        throw new IllegalArgumentException("no info dictionary");
    }

    /**
     * Offset just past the bencoded value that starts at p.
     */
    private static int skip(byte[] b, int p) {
        if (b[p] == 'i') {
            while (b[p] != 'e')
                p++;
            return p + 1;
        }
        if (b[p] == 'l' || b[p] == 'd') {
            for (p++; b[p] != 'e'; )
                p = skip(b, p);
            return p + 1;
        }
        int colon = p;
        while (b[colon] != ':')
            colon++;
        return colon + 1 + Integer.parseInt(new String(b, p, colon - p, StandardCharsets.ISO_8859_1));
    }

    static String str(Object o) {
        return o == null ? "" : new entry(o).string();
    }

    static long num(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    private static byte[] bytes(Object o) {
        ByteBuffer b = ((ByteBuffer) o).duplicate();
        byte[] a = new byte[b.remaining()];
        b.get(a);
        return a;
    }

    public static TorrentInfo bdecode(byte[] data) {
        try {
            return new TorrentInfo(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("not a torrent: " + e, e);
        }
    }

    public String name() {
        return name;
    }

    public Sha1Hash infoHash() {
        return hash;
    }

    public FileStorage files() {
        return files;
    }

    public int numFiles() {
        return files.numFiles();
    }

    public long totalSize() {
        return files.totalSize;
    }

    int numPieces() {
        return (int) ((files.totalSize + pieceLength - 1) / pieceLength);
    }

    public int pieceSize(int index) {
        return (int) Math.min(pieceLength, files.totalSize - (long) index * pieceLength);
    }

    public String creator() {
        return creator;
    }

    public String comment() {
        return comment;
    }

    public Entry toEntry() {
        return new Entry(new entry(dict), data);
    }
}
