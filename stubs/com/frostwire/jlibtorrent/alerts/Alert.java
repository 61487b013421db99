// Stand-in for jlibtorrent's Alert (no native engine runs here): what SessionManager delivers.
package com.frostwire.jlibtorrent.alerts;

public interface Alert<T> {
    AlertType type();
}
