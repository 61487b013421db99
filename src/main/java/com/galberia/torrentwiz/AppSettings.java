/*
 * Wraps one private SharedPreferences file, "torrentapp", in typed getters and setters for the
 * app's flags, paths, sort order, theme, network mode and a set of SSIDs. Every setter writes
 * through apply(), which updates the in-memory values at once and saves them to disk in the
 * background. Every getter supplies its own default for a key that was never written.
 */
package com.galberia.torrentwiz;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class AppSettings {

    private SharedPreferences prefs;
    Context context;

    public AppSettings(Context context) {
        // Every AppSettings in the process reads the same "torrentapp" file, so short-lived
        // instances, such as those MagnetInputDialog creates, see values saved elsewhere.
        prefs = context.getSharedPreferences("torrentapp", Context.MODE_PRIVATE);
        this.context = context;
    }

    /**
     * saveInt and getIntOrDefault accept any key, so passing a key like "theme" or "sort_type"
     * would overwrite one of the typed settings below.
     */
    public void saveInt(String state, int value) {

        prefs.edit().putInt(state, value).apply();
    }

    public int getIntOrDefault(String state, int def) {
        return prefs.getInt(state, def);
    }

    /**
     * Kept under a different key from isFirstLaunch, so the two first-run flags are set and
     * cleared independently.
     */
    public boolean isFirstTimeRunning() {
        return prefs.getBoolean("is_app_running_first_time", true);
    }
    public void setFirstTimeRunning(boolean val) {
        prefs.edit().putBoolean("is_app_running_first_time", val).apply();
    }
    public void setRemoveAdsPurchased(boolean val) {
        prefs.edit().putBoolean("is_Remove_ads_purchased", val).apply();
    }
    public boolean isRemoveAdsPurchased() {
        return prefs.getBoolean("is_Remove_ads_purchased", false);
    }
    public void setDownloadPath(String val) {
        prefs.edit().putString("reg", val).apply();
    }
    /**
     * With nothing saved under "reg", the default comes from TorrentUtils.getTorrentsDirectory(),
     * which is called again on each read.
     */
    public String getDownloadPath() {
        return prefs.getString("reg", TorrentUtils.getTorrentsDirectory());
    }
    void setFilePath(String val) {
        prefs.edit().putString("fpath", val).apply();
    }

    public void setAfterPath(String val) {
        prefs.edit().putString("after_path", val).apply();
    }

    public String getAfterPath() {
        return prefs.getString("after_path", TorrentUtils.getDownloadsDirectory());
    }

    public void setIpFilePath(String val) {
        prefs.edit().putString("ip_file_path", val).apply();
    }

    /**
     * Returns null when no path was saved, so callers must handle a missing IP file path.
     */
    String getIpFilePath() {
        return prefs.getString("ip_file_path", null);
    }

    void setSortType(int val) {
        prefs.edit().putInt("sort_type", val).apply();
    }

    int getSortType() {
        return prefs.getInt("sort_type",0);
    }

    boolean isDescending() {
        return prefs.getBoolean("is_des", true);
    }

    void setDescending(boolean val) {
        prefs.edit().putBoolean("is_des", val).apply();
    }

    public void setTheme(int val) {
        prefs.edit().putInt("theme", val).apply();
    }

    public int getTheme() {
        return prefs.getInt("theme", 0);
    }

    public void setNetworkMode(int val) {
        prefs.edit().putInt("snetwork", val).apply();
    }

    public int getNetworkMode() {
        return prefs.getInt("snetwork", 0);
    }
    boolean isFirstLaunch() {
        return prefs.getBoolean("is_first", true);
    }
    void setFirstLaunch(boolean val) {
        prefs.edit().putBoolean("is_first", val).apply();
    }
    public void setSsids(Set<String> values) {
        prefs.edit().putStringSet("ssid_k_abc", values).apply();
    }
    /**
     * Returns null, not an empty set, until setSsids is first called.
     */
    public Set<String> getSsids() {
      return   prefs.getStringSet("ssid_k_abc",null);
    }
}
