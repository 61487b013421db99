// Stand-in for jlibtorrent's swig address: an IPv4 or IPv6 address parsed from its literal form
// (never a DNS lookup).
package com.frostwire.jlibtorrent.swig;

import java.net.InetAddress;

public final class address {
    final byte[] bytes;

    private address(byte[] bytes) {
        this.bytes = bytes;
    }

    public static address from_string(String s, error_code ec) {
        try {
            // Here an IPv4-mapped IPv6 literal becomes four IPv4 bytes, as Java converts it, while
            // libtorrent keeps it IPv6.
            if (s.indexOf(':') >= 0)
                return new address(InetAddress.getByName(s).getAddress());
            String[] parts = s.split("\\.", -1);
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++) {
                int n = Integer.parseInt(parts[i]);
                if (n < 0 || n > 255 || parts.length != 4)
                    throw new NumberFormatException(s);
                b[i] = (byte) n;
            }
            return new address(b);
        } catch (Exception e) {
            ec.value = 22; // EINVAL
            return new address(new byte[4]);
        }
    }

    public String to_string(error_code ec) {
        try {
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (Exception e) {
            ec.value = 22;
            return "";
        }
    }
}
