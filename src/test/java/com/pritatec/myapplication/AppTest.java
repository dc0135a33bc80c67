package com.pritatec.myapplication;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.pritatec.stubserver.StubServer;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** Base of the app's tests: the stub server on R.string.api_url's port, storage access granted as Settings grants it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Application app;
    private Set<Thread> threadsBefore;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        threadsBefore = Thread.getAllStackTraces().keySet();
        server = StubServer.start(Uri.parse(app.getString(R.string.api_url)).getPort());
        ShadowEnvironment.addExternalDir("sdcard"); // the device's shared storage volume
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // as on a device, the manifest's providers exist from the start (Picasso takes its Context from its own);
        // Robolectric creates them on first use
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        // FileProvider keeps its roots in a static map, and each test has its own storage directories
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Picasso and Glide are process-wide singletons; Robolectric empties every looper between tests, so a load
        // left in flight by an earlier test would never finish, and a new load of the same image joins it
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        Glide.tearDown();
    }

    @After
    public void stopServer() throws InterruptedException {
        // the requests this test's screens started finish, and their answers run, in this test: Robolectric empties
        // the loopers between tests, so an answer posted later would run in the next test's set-up
        settle();
        server.stop();
    }

    /** Lets the app's request threads this test started end (five seconds in all), and runs what they posted. */
    protected void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 5_000;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!threadsBefore.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                thread.join(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the shown TextViews (buttons included) under a view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (!view.isShown()) return out;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
