// Stand-in for jlibtorrent's TcpEndpoint, named by SessionManager.download's peer list (always null
// from the app; there are no peers here).
package com.frostwire.jlibtorrent;

/**
 * No address or port, unlike jlibtorrent's.
 */
public final class TcpEndpoint {
}
