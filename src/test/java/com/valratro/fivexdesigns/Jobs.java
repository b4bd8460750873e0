package com.valratro.fivexdesigns;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.fivex.tattoo.banane.wala.apps.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs the app the way a user does: from the launcher, waiting for its background work. */
final class Jobs {

    private Jobs() {
    }

    static Intent launcherIntent() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts the launcher activity and lets its startup run until the app data has arrived. */
    static SplashActivity startApp() {
        ActivityController<SplashActivity> controller =
                Robolectric.buildActivity(SplashActivity.class, launcherIntent()).setup();
        // Startup counts as finished once the app has stored a non-empty "last_responce_data". The
        // limit is 20 s of real time, not looper time.
        waitFor(() -> stored("last_responce_data"), 20000);
        // Runs whatever the startup work posted once the data had arrived.
        idle();
        return controller.get();
    }

    /** The user's "Allow" on the storage permission. */
    static void allowStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A picture file as the gallery holds it: the given pixels, saved as PNG. */
    static File picture(Bitmap pixels) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            pixels.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Home screen, Gallery, the picker answers with the file: the editor opens with it. */
    static MainActivity openEditor(File picture) {
        SplashActivity home = startApp();
        allowStorage();
        home.findViewById(R.id.img_gallery).performClick();
        // The Gallery tap starts the picker for a result. Its intent is taken here so the answer
        // can be delivered against that same request.
        Intent pick = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        MainActivity editor = open(home, MainActivity.class);
        idle();
        return editor;
    }

    /** A touch with one finger per (x, y) pair, in the view's coordinates. */
    static void touch(View view, int action, float... xy) {
        // An odd trailing value is ignored, and an empty array gives an event with no fingers.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Ids run 0..count-1, so each pointer's index equals its id.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        // The action goes in as given, so for a second finger the caller must encode the pointer
        // index in it (ACTION_POINTER_DOWN and the like).
        MotionEvent event = MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        // Recycled right after dispatch, so the view must not keep the event.
        event.recycle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (advancing its clock) until the condition holds. */
    static void waitFor(BooleanSupplier condition, long millis) {
        // The deadline is wall-clock time. Each round moves the looper clock 100 ms and sleeps 20
        // ms, so 20000 ms allows at most about 1000 rounds.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The real sleep lets background threads make progress and post back; idling the
                // looper alone would not.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen a started activity asked for, built from its intent. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        // This takes the next started activity, so a second call on the same screen sees the one
        // started after it.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static boolean stored(String key) {
        // A missing key reads as "", so "stored" means set to a non-empty value.
        return com.valratro.fivexdesigns.utils.AppUtils
                .getString(RuntimeEnvironment.getApplication(), key, "").length() != 0;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, checking the view itself before its children. Returns null when nothing
        // matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
