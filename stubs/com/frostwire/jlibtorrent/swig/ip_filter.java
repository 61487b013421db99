// Stand-in for jlibtorrent's swig ip_filter: keeps its address-range rules; a later rule wins
// where ranges overlap. No peers connect here, so nothing is filtered.
package com.frostwire.jlibtorrent.swig;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public final class ip_filter {
    private final List<address[]> ranges = new ArrayList<>();
    private final List<Long> flags = new ArrayList<>();

    public void add_rule(address first, address last, long flag) {
        ranges.add(new address[]{first, last});
        flags.add(flag);
    }

    public long access(address a) {
        long result = 0;
        BigInteger x = new BigInteger(1, a.bytes);
        for (int i = 0; i < ranges.size(); i++) {
            address[] r = ranges.get(i);
            if (r[0].bytes.length == a.bytes.length && x.compareTo(new BigInteger(1, r[0].bytes)) >= 0
                    && x.compareTo(new BigInteger(1, r[1].bytes)) <= 0)
                result = flags.get(i);
        }
        return result;
    }
}
