/*
 * Builds a jlibtorrent ip_filter from a text file off the main thread and hands it to a callback
 * on the main thread. load starts a thread that trims each line and skips blank and "#" lines. It
 * passes the rest to addLine, which tries the eMule form and then the PeerGuardian form, through
 * addRange and parse. The callback field is read only when the result is posted, so it can be set
 * after load starts.
 */
package com.galberia.torrentwiz.billing;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.frostwire.jlibtorrent.swig.address;
import com.frostwire.jlibtorrent.swig.error_code;
import com.frostwire.jlibtorrent.swig.ip_filter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads an IP-filter file into an ip_filter on a worker thread and reports on the main thread.
 * One range a line, as eMule ("1.2.3.0 - 1.2.3.255 , 000 , Name"; level below 128 blocks) or
 * PeerGuardian ("Name:1.2.3.0-1.2.3.255"; blocks) lists write them.
 */
public class IpFilterLoader {
    /**
     * The flag add_rule takes for a blocked range; 0 adds the range as allowed.
     */
    private static final long BLOCKED = 1;
    private final String path;
    private IpFilterCallback callback;

    public IpFilterLoader(String path) {
        this.path = path;
    }

    public void setCallback(IpFilterCallback callback) {
        this.callback = callback;
    }

    public void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ip_filter filter = new ip_filter();
                int rules = 0;
                try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        line = line.trim();
                        if (!line.isEmpty() && !line.startsWith("#") && addLine(filter, line))
                            rules++;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // A read error drops the count, so a partly read file reports failure even
                    // though the filter holds the ranges added so far.
                    rules = 0;
                }
                Log.i("IpFilterLoader", rules + " rules from " + path);
                // A file with no usable line also reports failure.
                final boolean success = rules > 0;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onFilterLoaded(filter, success);
                    }
                });
            }
        }).start();
    }

    private static boolean addLine(ip_filter filter, String line) {
        String[] fields = line.split(",");
        if (fields.length >= 2) {
            try {
                long flags = Integer.parseInt(fields[1].trim()) < 128 ? BLOCKED : 0;
                if (addRange(filter, fields[0], flags))
                    return true;
            } catch (NumberFormatException e) {
                // not an eMule line; try it as PeerGuardian
            }
        }
        return addRange(filter, line.substring(line.lastIndexOf(':') + 1), BLOCKED);
    }

    private static boolean addRange(ip_filter filter, String range, long flags) {
        // The first dash splits the range; parse trims the spaces around it.
        int dash = range.indexOf('-');
        if (dash < 0)
            return false;
        address first = parse(range.substring(0, dash));
        address last = parse(range.substring(dash + 1));
        if (first == null || last == null)
            return false;
        try {
            // A rule add_rule throws on only drops that line, not the rest of the file.
            filter.add_rule(first, last, flags);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Leading zeros are dropped first ("001.002.003.000" is read as 1.2.3.0).
     */
    private static address parse(String text) {
        String[] parts = text.trim().split("\\.");
        // Only text with exactly four dot-separated parts is rewritten; anything else reaches
        // from_string as it is.
        if (parts.length == 4) {
            try {
                // parseInt drops leading zeros and rejects non-digits, so from_string sees plain
                // decimal parts or the line is dropped.
                text = Integer.parseInt(parts[0]) + "." + Integer.parseInt(parts[1]) + "."
                        + Integer.parseInt(parts[2]) + "." + Integer.parseInt(parts[3]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        error_code ec = new error_code();
        address a = address.from_string(text.trim(), ec);
        // A nonzero error code means from_string refused the text, which makes addRange skip the
        // line.
        return ec.value() == 0 ? a : null;
    }

    public interface IpFilterCallback {
        void onFilterLoaded(ip_filter filter, boolean success);
    }
}
