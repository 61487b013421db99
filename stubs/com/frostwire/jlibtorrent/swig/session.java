// Stand-in for jlibtorrent's swig session: keeps the IP filter it is given.
package com.frostwire.jlibtorrent.swig;

public final class session {
    private ip_filter filter = new ip_filter();

    public void set_ip_filter(ip_filter filter) {
        this.filter = filter;
    }

    public ip_filter get_ip_filter() {
        return filter;
    }
}
