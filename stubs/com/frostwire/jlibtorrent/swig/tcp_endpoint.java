// Stand-in for jlibtorrent's swig tcp_endpoint: an address and a port.
package com.frostwire.jlibtorrent.swig;

public final class tcp_endpoint {
    private final address address;
    private final int port;

    tcp_endpoint(address address, int port) {
        this.address = address;
        this.port = port;
    }

    public address address() {
        return address;
    }

    public int port() {
        return port;
    }
}
