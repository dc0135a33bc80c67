/*
 * Launches MainActivity through the package's launcher intent and waits until the home list has
 * items from the stub server. It then lays the window out at 1080×1920 and prints its texts, any
 * activity started over it and every dialog still showing. It draws the window into a PNG at
 * target/start-screen.png; NATIVE graphics mode makes the drawing produce real pixels. The closing
 * assertion ties the printed screen to the first app name in the stub server's state.
 */
package com.pritatec.myapplication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** The start command: launches the app as its launcher does, prints the screen and saves a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTest {
    @Test
    public void startsOnHomeTabWithServerApps() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity activity = controller.get();
        // The list is filled from a server response, so its adapter may be missing or empty at
        // first.
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(R.id.recyclerView);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        View root = activity.getWindow().getDecorView();
        // Measuring and laying out at exactly 1080×1920 gives the views a phone-sized frame before
        // their texts are read and the same-sized bitmap is drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        List<String> shown = texts(root);
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " " + shown);
        // peek leaves the start queued, unlike getNextStartedActivity.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        if (started != null) System.out.println("Started over it: " + started.getComponent().getShortClassName());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) System.out.println("Dialog over it: " + texts(dialog.getWindow().getDecorView()));
        }
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target/start-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The message shows the whole screen text if the first server app's name is not on it.
        assertTrue(shown.toString(), shown.contains(server.state().getJSONArray("apps").getJSONObject(0).getString("name")));
    }
}
