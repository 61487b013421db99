// Stand-in for jlibtorrent's swig save_resume_data_alert: carries the saved add_torrent_params.
package com.frostwire.jlibtorrent.swig;

public final class save_resume_data_alert {
    private final add_torrent_params params;

    public save_resume_data_alert(add_torrent_params params) {
        this.params = params;
    }

    public add_torrent_params getParams() {
        return params;
    }
}
