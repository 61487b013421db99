// Stand-in for jlibtorrent's SaveResumeDataAlert (alert type SAVE_RESUME_DATA).
package com.frostwire.jlibtorrent.alerts;

import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.swig.save_resume_data_alert;

public final class SaveResumeDataAlert extends TorrentAlert<save_resume_data_alert> {
    public SaveResumeDataAlert(TorrentHandle handle, save_resume_data_alert swig) {
        super(AlertType.SAVE_RESUME_DATA, handle, swig);
    }
}
