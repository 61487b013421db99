/*
 * AndroidHost supplies the application and a run(ms) step. Each loop pass calls that step for one
 * second before drawing the decor view into a fresh bitmap, and every pass writes over the same
 * PNG. The view tree is printed once, after the last pass.
 */
package com.galberia.torrentwiz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command (mvn test -Dtest=RunApp -Drun.seconds=N): starts the app's launcher
 * activity under Robolectric, saves the window as target/screen.png each second and prints the
 * view tree with the views' texts. Its name matches no test pattern, so mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // The launcher component from the manifest decides which class is built, and asSubclass
        // fails at once if that class is not an Activity.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        File png = new File("target/screen.png");
        // Integer.getInteger reads the run.seconds system property and falls back to five passes
        // when it is unset or not a number.
        for (int i = 0; i < Integer.getInteger("run.seconds", 5); i++) {
            host.run(1000);
            View root = activity.getWindow().getDecorView();
            // Math.max(1, ...) stops createBitmap from rejecting a zero width or height while the
            // decor view has not been laid out yet.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        print(activity.getWindow().getDecorView(), "");
        System.out.println("Window saved as " + png.getAbsolutePath());
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
