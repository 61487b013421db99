// Stand-in for jlibtorrent's swig add_torrent_params: the resume data a torrent handle saved.
package com.frostwire.jlibtorrent.swig;

import java.util.LinkedHashMap;
import java.util.Map;

public final class add_torrent_params {
    private final Map<String, Object> resume;

    public add_torrent_params(Map<String, Object> resume) {
        this.resume = resume;
    }

    public static entry write_resume_data(add_torrent_params params) {
        return new entry(new LinkedHashMap<>(params.resume));
    }
}
