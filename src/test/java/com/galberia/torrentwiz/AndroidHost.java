/*
 * Acts as the Android system for TorrentDownloadService under Robolectric. The constructor clears
 * the database helper's singleton, creates the service and registers its binder for bindService.
 * run() then passes each newly started-service intent to the service in list order, idles the main
 * looper and sleeps so background threads progress. until() repeats short run() slices until a
 * condition holds or 20 s pass.
 */
package com.galberia.torrentwiz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric: it creates TorrentDownloadService as the
 * system would, hands its binder to the app's bindService calls and delivers the app's
 * startService intents to it while the main looper runs.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<TorrentDownloadService> controller =
            Robolectric.buildService(TorrentDownloadService.class);
    /**
     * Index into Robolectric's started-service list of the first entry not yet looked at; it only
     * grows, so each entry is handled once across calls to run.
     */
    private int delivered = 0;

    public AndroidHost() {
        try {
            // A new process: the database helper's singleton starts anew with this test's files.
            Field db = TorrentDbHelper.class.getDeclaredField("instance");
            db.setAccessible(true);
            // The field is static, so the target object is null.
            db.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        controller.create();
        // The binder comes from the created service, so create must run first; every bindService
        // for this component then receives it.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TorrentDownloadService.class), controller.get().onBind(null));
    }

    public TorrentDownloadService service() {
        return controller.get();
    }

    /**
     * Runs for about the given time: delivers started-service intents, runs the main looper and
     * gives the service's own threads time to work.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            List<Intent> started = shadowOf(app).getAllStartedServices();
            for (; delivered < started.size(); delivered++) {
                Intent intent = started.get(delivered);
                // Robolectric lists bindService intents here too. The app binds with the very
                // intent it has just started, so an entry repeating the one before is no start.
                boolean bound = delivered > 0 && intent == started.get(delivered - 1);
                if (!bound && TorrentDownloadService.class.getName().equals(intent.getComponent().getClassName()))
                    controller.withIntent(intent).startCommand(0, delivered + 1);
            }
            // Each pass moves the looper's clock 100 ms while sleeping only 20 ms, so delayed
            // posts fall due sooner than in wall time.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Runs until the condition holds, for at most 20 s; the caller then asserts what it waited
     * for, so a slow machine only takes longer.
     */
    public void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        // The condition is tested before each 100 ms slice, so nothing runs if it already holds;
        // on timeout it simply returns.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
            run(100);
    }
}
