// Stand-in for jlibtorrent's swig status_flags_t. The stand-in's status always carries everything.
package com.frostwire.jlibtorrent.swig;

public final class status_flags_t {
}
