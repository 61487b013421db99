// Stand-in for jlibtorrent's Sha1Hash: 20 bytes, shown as lower-case hex.
package com.frostwire.jlibtorrent;

import java.util.Arrays;

public final class Sha1Hash {
    final byte[] bytes;

    Sha1Hash(byte[] bytes) {
        this.bytes = bytes;
    }

    public Sha1Hash(String hex) {
        if (hex.length() != 40)
            throw new IllegalArgumentException("not a SHA-1 hex string: " + hex);
        bytes = new byte[20];
        for (int i = 0; i < 20; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0)
                throw new IllegalArgumentException("not a SHA-1 hex string: " + hex);
            bytes[i] = (byte) (hi << 4 | lo);
        }
    }

    public String toHex() {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes)
            s.append(Character.forDigit(b >> 4 & 15, 16)).append(Character.forDigit(b & 15, 16));
        return s.toString();
    }

    @Override
    public String toString() {
        return toHex();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Sha1Hash && Arrays.equals(bytes, ((Sha1Hash) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
