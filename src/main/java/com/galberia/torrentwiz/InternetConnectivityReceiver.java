/*
 * Starts TorrentDownloadService with the auto-start action that TorrentUtils returns for any
 * broadcast it receives, and does nothing when that action is null.
 */
package com.galberia.torrentwiz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InternetConnectivityReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = TorrentUtils.getAutoStartAction(context);
        if (action != null) {
            dispatchAction(context, action);
        }
    }
    /**
     * Public and static, so other code can start the service with a given action directly.
     */
    public static void dispatchAction(Context context, String action) {
        Intent intent = new Intent(context, TorrentDownloadService.class);
        Log.i("action_is",action);
        intent.setAction(action);
        context.startService(intent);
    }
}
