/*
 * Static helpers shared by the app: size, date, duration and ETA formatting; magnet query parsing
 * for the info hash and display name; storage paths and free-space checks; tracker URL validation;
 * theme selection; and choosing whether to resume or pause the session from the current network.
 * Theme and network helpers read AppSettings on each call and keep no state between calls.
 */
package com.galberia.torrentwiz;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;

import com.frostwire.jlibtorrent.FileStorage;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.galberia.torrentwiz.models.ExtendedTorrentConfig;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TorrentUtils {


    public static String formatSize(Context context,long size) {



        // Gives locale-aware short text such as "1.2 MB"; the int overload below widens to long
        // and does the same.
        return Formatter.formatShortFileSize(context, size);
    }

    public static String formatSize(Context context,int size) {


        return Formatter.formatShortFileSize(context, size);


    }


    /**
     * Convert from dp to px using the horizontal display dpi
     *
     * @param context context
     * @param dp parameter in dp
     * @return parameter x in px
     */
    public static int dpToPx(Context context, int dp) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Uses the physical horizontal dpi against the 160 dpi baseline, e.g. xdpi 320 turns 10 dp
        // into 20 px.
        return Math.round(dp * (metrics.xdpi / 160f));
    }

    /**
     * Get hash from string url
     * @param urlStr magnet url
     * @return if magnet, return infohash
     */
    static String getInfoHash(String urlStr) {
        String out = null;

        try {

            // If the magnet has no btih topic, getUrlParam returns null and toLowerCase throws;
            // the catch turns that into a null result.
            out = getUrlParam(urlStr, "xt").toLowerCase();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return out;
    }



    public static String getDisplayName(String url) {
        return getUrlParam(url, "dn");
    }


    public static String getUrlParam(String url, String param) {
        try {

            String out = null;
            // Only the text between the first and second '?' is read as the query; with no '?',
            // out stays null.
            String[] strings = url.split("\\?");

            if (strings.length > 1) {
                String query = strings[1];
                String[] pairs = query.split("&");
                for (String pair : pairs) {
                    // A pair without '=' gets an empty value; URLDecoder also turns '+' into a
                    // space.
                    String[] p = pair.split("=");
                    String key = URLDecoder.decode(p[0], "UTF-8");
                    String value = "";
                    if (p.length > 1)
                        value = URLDecoder.decode(p[1], "UTF-8");

                    // The first dn pair is returned at once, so later dn pairs are ignored.
                    if (param.equals(key) && key.equals("dn")) {
                        return value;
                    }

                    // Only xt values containing "btih" count, with the "urn:btih:" prefix removed,
                    // e.g. "urn:btih:ABC" gives "ABC"; a later match overwrites an earlier one.
                    // Any parameter other than dn or xt always yields null.
                    if (param.equals(key) && param.equals("xt")) {
                        if (value.contains("btih")) {
                            out = value.replace("urn:btih:", "");
                        }
                    }

                    Log.i("xxx" + key, value);
                }
            }

            return out;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            throw new AssertionError(e);
        }
    }



    public static String formatDate(long millis) {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe; it
        // uses the default locale and time zone.
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
        return format.format(millis);
    }

    /**
     * Bit flags: spinner position 0 gives priority 1, position 1 gives 4, position 2 gives 7 (bits 0
     * to 2). Any other position gives 0.
     */
    public static int getPresetValue(int position) {
        int priority = 0;

        switch (position) {
            case 0:
                priority = 0x1;
                break;

            case 1:
                priority = 0x1 << 2;
                break;

            case 2:
                // Shift binds tighter than '|', so this is 1 | 2 | 4 = 7.
                priority = 0x1 | 0x1 << 1 | 0x1 << 2;
                break;
        }
        return priority;
    }

    /**
     * Each file gets its size in bytes, its path inside the torrent, its formatted size, and
     * priority 1.
     */
    public static ArrayList<ExtendedTorrentConfig> buildFileList(Context context, TorrentInfo ti) {
        ArrayList<ExtendedTorrentConfig> fileList = new ArrayList<>();

        FileStorage files = ti.files();
        ExtendedTorrentConfig tc;

        int total = files.numFiles();
        // Entries follow the storage index order, so list position i matches file index i.
        for (int i = 0; i < total; i++) {

            String filename = files.fileName(i);
            long filesize = files.fileSize(i);

            tc = new ExtendedTorrentConfig();
            tc.setSize(filesize);
            tc.setName(filename);
            tc.setPath(files.filePath(i));
            tc.setSizeText(formatSize(context,filesize));
            tc.setPriority(1);

            fileList.add(tc);
        }

        return fileList;
    }

    static String formatDuration(long durationSeconds) {
        StringBuilder builder = new StringBuilder();
        long seconds = durationSeconds;
        // Example: 3725 gives 1 hour, leaving 125, then 2 minutes, leaving 5, so "1 hours, 2 mins,
        // 5 seconds". Seconds are always appended, even when 0.
        long hours = seconds / 3600;
        seconds -= hours * 3600;
        long minutes = seconds / 60;
        seconds -= minutes * 60;
        if (hours > 0) {
            builder.append(hours + " hours, ");
        }
        if (minutes > 0) {
            builder.append(minutes + " mins, ");
        }
        builder.append(seconds + " seconds");

        return builder.toString();
    }

    static String getTorrentsDirectory() {
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Torrents");
        // Creates the folder and any missing parents; the path is returned whether or not it now
        // exists.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    static String getDownloadsDirectory() {

        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return dir.getAbsolutePath();
    }

    static boolean hasFreeSpace(String path, long size) {
        long freeSpace;
        try {

            File file = new File(path);

            // The second fallback below sets -1, and a size of 0 or more then always reports no
            // room.
            freeSpace = file.getUsableSpace();
        } catch (Exception e) {
            // fall back to StatFs
            try {
                StatFs stats = new StatFs(path);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    freeSpace = stats.getAvailableBytes();
                else
                    freeSpace = (long) stats.getBlockSize() * stats.getAvailableBlocks();
            } catch (Exception ex) {
                ex.printStackTrace();
                freeSpace = -1;
            }
        }
        // Strictly greater: exactly 100 bytes free for a 100-byte request returns false.
        return freeSpace > size;

    }


    public static String getFreeSpace(Context context) {
        // Measures the external storage root; if both probes fail, -1 is passed on to formatSize.
        String path = Environment.getExternalStorageDirectory().getPath();
        long freeSpace = -1;
        try {
            File file = new File(path);
            freeSpace = file.getUsableSpace();
        } catch (Exception e) {
            // fall back to StatFs
            try {
                StatFs stats = new StatFs(path);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                    freeSpace = stats.getAvailableBytes();
                else
                    freeSpace = (long) stats.getBlockSize() * stats.getAvailableBlocks();
            } catch (Exception ignore) {
            }
        }
        return formatSize(context, freeSpace);
    }


    public static String formatEta(long seconds) {
        final String ret;

        // Zero or negative input shows the locale's infinity symbol.
        if (seconds <= 0) {
            ret = DecimalFormatSymbols.getInstance().getInfinity();
        } else {
            long timeRemaining = seconds;
            long days = 0;
            long hours = 0;
            long min = 0;

            // Example: 90061 gives 1 day, leaving 3661, then 1 hour, leaving 61, then 1 minute,
            // leaving 1.
            if (timeRemaining >= (24L * 60L * 60L)) {
                days = timeRemaining / (24L * 60L * 60L);
                timeRemaining -= days * (24L * 60L * 60L);
            }

            if (timeRemaining >= (60L * 60L)) {
                hours = timeRemaining / (60L * 60L);
                timeRemaining -= hours * (60L * 60L);
            }

            if (timeRemaining >= 60) {
                min = timeRemaining / (60);
                timeRemaining -= min * (60);
            }

            StringBuilder sb = new StringBuilder();

            if (days > 0) {
                sb.append(days + " Days, ");
            }

            if (hours > 0) {
                sb.append(hours + " Hours, ");
            }

            if (min > 0) {
                sb.append(min + " Min, ");
            }
            // Seconds are shown only below one hour, so 90061 gives "1 Days, 1 Hours, 1 Min" and
            // 125 gives "2 Min, 5 Sec".
            if (days == 0 && hours == 0) {
                sb.append(timeRemaining + " Sec");
            }
            // Drops the trailing separator when seconds were not appended, e.g. 3600 gives "1
            // Hours".
            if (sb.toString().endsWith(", ")) {
                sb.setLength(sb.length() - 2);
            }
            ret = sb.toString();
        }
        return ret;
    }

    public static String formatEtaShort(long seconds) {
        final String ret;

        if (seconds <= 0) {
            ret = DecimalFormatSymbols.getInstance().getInfinity();
        } else {
            long timeRemaining = seconds;
            long days = 0;
            long hours = 0;
            long min = 0;

            if (timeRemaining >= (24L * 60L * 60L)) {
                days = timeRemaining / (24L * 60L * 60L);
                timeRemaining -= days * (24L * 60L * 60L);
            }

            if (timeRemaining >= (60L * 60L)) {
                hours = timeRemaining / (60L * 60L);
                timeRemaining -= hours * (60L * 60L);
            }

            if (timeRemaining >= 60) {
                min = timeRemaining / (60);
                timeRemaining -= min * (60);
            }

            // Same breakdown as formatEta with compact units: 90061 gives "1d  1h 1m " and 125
            // gives "2m 5s ".
            StringBuilder sb = new StringBuilder();

            if (days > 0) {
                sb.append(days + "d  ");
            }

            if (hours > 0) {
                sb.append(hours + "h ");
            }

            if (min > 0) {
                sb.append(min + "m ");
            }
            if (days == 0 && hours == 0) {
                sb.append(timeRemaining + "s ");
            }
            if (sb.toString().endsWith(", ")) {
                sb.setLength(sb.length() - 2);
            }
            ret = sb.toString();
        }
        return ret;
    }


    public static boolean isValidTrackerUrl(String url) {
        if (url != null && !TextUtils.isEmpty(url)) {
            Pattern pattern =
                    Pattern.compile("^(https?|udp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");
            Matcher matcher = pattern.matcher(url.trim());
            return matcher.matches();
        }
        return false;
    }


    static void applyName(TorrentInfo info, String name) {
    }

    static String getFilePriorities(TorrentHandle t) {
        // Appends the string form of each file's priority in file index order with no separator,
        // so position i describes file i.
        StringBuilder filePrioritiesString = new StringBuilder(t.filePriorities().length);

        Priority[] priorities = t.filePriorities();
        for (int i = 0; i < priorities.length; i++) {

            filePrioritiesString.append(t.getFilePriority(i));
        }
        return filePrioritiesString.toString();
    }

    public static void applyTheme(Activity a){
        AppSettings prefs = new AppSettings(a);

        int mode = prefs.getTheme();
        Log.i("vallll",""+mode);

        // Theme 0 is the light no-action-bar style, and any other value is dark. setTheme only
        // affects views created afterwards, so this must run before the activity inflates its
        // content.
        if(mode==0) a.setTheme(R.style.AppTheme_2_NoActionBar);
        else a.setTheme(R.style.AppThemeDark);
    }

    public static int getThemeColor(Context context){
        AppSettings prefs = new AppSettings(context);

        int mode = prefs.getTheme();
        // Returns a colour resource id rather than a colour value, so callers must resolve it.
        if(mode==0) return R.color.white;
        else return R.color.window_bg_black;
    }

    static String getAutoStartAction(Context context)
    {
        String action =null;
        AppSettings prefs = new AppSettings(context);
        int networkMode = prefs.getNetworkMode();

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // With no active network, null is returned and no action is chosen.
        if(activeNetwork==null) {
            return action;
        }

        switch(networkMode)
        {
            // Mode 0: resume on Wi-Fi, pause on mobile; other network types break out and return
            // null.
            case 0:
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                    return "action_resume_session";
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return "action_pause_session";
                break;
            // Mode 1: resume on mobile, pause on any other type; both branches return, so no break
            // is needed.
            case 1:
                if ( activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                    return "action_resume_session";
                else return "action_pause_session";
            case 2:
                return "action_resume_session";
            // Mode 3 resumes only on Wi-Fi whose current SSID is in the saved set, and pauses
            // otherwise, including when no set is saved.
            case 3:
                // only run on Wi-Fi networks whose SSID is in the saved list
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                {
                    WifiManager wifiManager =  (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    String ssid = wifiManager.getConnectionInfo().getSSID();
                    Set<String> ssids = prefs.getSsids();
                    if(ssids==null) return "action_pause_session";
                    else
                    {
                        if(ssids.contains(ssid)) return "action_resume_session";
                        else return "action_pause_session";
                    }
                }
                return "action_pause_session";
        }

        // Reached only for mode 0 on a network that is neither Wi-Fi nor mobile, or for a mode
        // outside 0 to 3, giving null.
        return action;
    }
}
