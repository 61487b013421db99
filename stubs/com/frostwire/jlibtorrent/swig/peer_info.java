// Stand-in for jlibtorrent's swig peer_info. With no network there are no peers, so none is ever
// made; the getters answer for an idle peer.
package com.frostwire.jlibtorrent.swig;

public final class peer_info {
    public static final peer_flags_t utp_socket = new peer_flags_t(1L << 17);

    public enum connection_type_t {
        standard_bittorrent;

        public int swigValue() {
            return ordinal();
        }
    }

    public peer_flags_t getFlags() {
        return new peer_flags_t(0);
    }

    public int getConnection_type() {
        return connection_type_t.standard_bittorrent.swigValue();
    }

    public tcp_endpoint getIp() {
        return new tcp_endpoint(address.from_string("0.0.0.0", new error_code()), 0);
    }

    public float getProgress() {
        return 0;
    }

    public int getUp_speed() {
        return 0;
    }

    public int getDown_speed() {
        return 0;
    }

    public int getPayload_up_speed() {
        return 0;
    }

    public int getPayload_down_speed() {
        return 0;
    }
}
