// Stand-in for jlibtorrent's swig settings_pack: the setting ids the app names, and the enum
// values it stores. Ids of each kind are offset like libtorrent's (string 0, int 0x4000, bool 0x8000).
package com.frostwire.jlibtorrent.swig;

public final class settings_pack {
    public enum string_types {
        proxy_hostname, proxy_username, proxy_password, listen_interfaces;

        public int swigValue() {
            return ordinal();
        }
    }

    /**
     * Each id is the base plus the ordinal in these short lists, so the ids differ from
     * libtorrent's, where other settings come first.
     */
    public enum int_types {
        proxy_type, proxy_port, in_enc_policy, out_enc_policy;

        public int swigValue() {
            return 0x4000 + ordinal();
        }
    }

    public enum bool_types {
        enable_incoming_utp, enable_upnp, enable_natpmp, proxy_peer_connections, force_proxy;

        public int swigValue() {
            return 0x8000 + ordinal();
        }
    }

    public enum proxy_type_t {
        none, socks4, socks5, socks5_pw, http, http_pw;

        public int swigValue() {
            return ordinal();
        }
    }

    public enum enc_policy {
        pe_forced, pe_enabled, pe_disabled;

        public int swigValue() {
            return ordinal();
        }
    }
}
