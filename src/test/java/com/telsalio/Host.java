package com.telsalio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StandInBillingService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The host's part around the plug-in under Robolectric: Play's billing service, Unity's calls, the clock. */
public final class Host {

    /** Serves Play's billing stand-in (unpaid) to the app, as an installed Play Store would. */
    public static StandInBillingService installPlayStore() {
        Application app = RuntimeEnvironment.getApplication();
        StandInBillingService play = new StandInBillingService(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), play);
        return play;
    }

    /** Calls a method the way Unity's JNI does, private ones included. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Runs the main thread's clock, letting billing's background work finish at each step. */
    public static void advance(double seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 10; step++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if ("IabHelper".equals(t.getName())) t.join();
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** What the game received through UnitySendMessage, as "Object.method(message)". */
    public static List<String> received() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnitySendMessage")) messages.add(item.msg);
        return messages;
    }
}
