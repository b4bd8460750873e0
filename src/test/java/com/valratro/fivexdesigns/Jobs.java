package com.valratro.fivexdesigns;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        waitFor(() -> AppUtilsView.stored("last_responce_data"), 20000);
        idle();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (advancing its clock) until the condition holds. */
    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The screen a started activity asked for, built from its intent. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        if (!intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("started " + intent.getComponent());
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static final class AppUtilsView {
        static boolean stored(String key) {
            return com.valratro.fivexdesigns.utils.AppUtils
                    .getString(RuntimeEnvironment.getApplication(), key, "").length() != 0;
        }
    }
}
