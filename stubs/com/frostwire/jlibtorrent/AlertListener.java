// Stand-in for jlibtorrent's AlertListener (no native engine runs here). types() names the
// AlertType.swig() values wanted; null means all.
package com.frostwire.jlibtorrent;

import com.frostwire.jlibtorrent.alerts.Alert;

public interface AlertListener {
    int[] types();

    void alert(Alert<?> alert);
}
