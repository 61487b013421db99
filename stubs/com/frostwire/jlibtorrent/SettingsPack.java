// Stand-in for jlibtorrent's SettingsPack: keeps the values set (by swig setting id or by the named
// setters) so they read back; with no network none of them changes anything else.
package com.frostwire.jlibtorrent;

import java.util.HashMap;
import java.util.Map;

public final class SettingsPack {
    final Map<Object, Object> values = new HashMap<>();

    private SettingsPack put(Object key, Object value) {
        values.put(key, value);
        return this;
    }

    private Object get(Object key, Object fallback) {
        Object v = values.get(key);
        return v == null ? fallback : v;
    }

    public SettingsPack setBoolean(int name, boolean value) {
        return put(name, value);
    }

    public SettingsPack setInteger(int name, int value) {
        return put(name, value);
    }

    public SettingsPack setString(int name, String value) {
        return put(name, value);
    }

    public boolean getBoolean(int name) {
        return (Boolean) get(name, false);
    }

    public int getInteger(int name) {
        return (Integer) get(name, 0);
    }

    public String getString(int name) {
        return (String) get(name, "");
    }

    /**
     * The named setters store under their own string keys, apart from the int ids that setInteger
     * uses, so connectionsLimit(n) is not seen by getInteger for the same setting, unlike
     * jlibtorrent, where both reach one libtorrent setting.
     */
    public SettingsPack cacheSize(int value) {
        return put("cache_size", value);
    }

    public int sendBufferWatermark() {
        return (Integer) get("send_buffer_watermark", 500 * 1024);
    }

    public SettingsPack sendBufferWatermark(int value) {
        return put("send_buffer_watermark", value);
    }

    public SettingsPack tickInterval(int value) {
        return put("tick_interval", value);
    }

    public SettingsPack connectionsLimit(int value) {
        return put("connections_limit", value);
    }

    public int downloadRateLimit() {
        return (Integer) get("download_rate_limit", 0);
    }

    public SettingsPack downloadRateLimit(int value) {
        return put("download_rate_limit", value);
    }

    public SettingsPack uploadRateLimit(int value) {
        return put("upload_rate_limit", value);
    }

    public SettingsPack activeDownloads(int value) {
        return put("active_downloads", value);
    }

    public SettingsPack activeSeeds(int value) {
        return put("active_seeds", value);
    }

    public SettingsPack activeLimit(int value) {
        return put("active_limit", value);
    }

    public boolean enableDht() {
        return (Boolean) get("enable_dht", true);
    }

    public SettingsPack enableDht(boolean value) {
        return put("enable_dht", value);
    }

    public boolean broadcastLSD() {
        return (Boolean) get("broadcast_lsd", true);
    }

    public SettingsPack broadcastLSD(boolean value) {
        return put("broadcast_lsd", value);
    }
}
