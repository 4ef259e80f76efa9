/*
 * Drives service intents to completion under Robolectric and keeps what the services broadcast.
 * The constructor clears the support library's broadcast manager singleton and then registers one
 * receiver that appends every matching local broadcast to a shared list. `start` hands an intent
 * to the application, and `run` then empties Robolectric's queue of started services one intent at
 * a time. A service started while another is being handled joins that queue, so it runs in a later
 * turn of the same loop. Build the relay before any code fetches the broadcast manager, because
 * the reset would cut that code off from this receiver.
 */
package com.mivira.musik90s;

import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part under Robolectric, which starts no service by itself: hands each recorded
 * service intent to the service it names and runs it, an IntentService on the calling thread, and
 * records the local broadcasts of the given actions.
 */
class ServiceRelay {
    /**
     * Every recorded broadcast of every registered action, in order of arrival; `received` filters
     * this list, and callers may read it directly.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class, keyed by that class; an entry is created once and never
     * destroyed, so state lasts across all intents sent to it.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Pre-incremented before each start command, so the first id is 1 and ids keep rising across
     * all plain services.
     */
    private int startId;

    ServiceRelay(String... actions) {
        // a new app each test, as on a device: the support library's singleton would keep the last one
        try {
            // Clearing the static field makes the next `getInstance` build a manager for the
            // current application; this must happen before the registration below, or the receiver
            // lands on the old instance.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // AsyncTasks run at once; their results are posted to the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent that carries categories matches only if the filter holds each of them, so this
        // also lets broadcasts tagged with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * The one running instance of a plain service, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> ServiceController<T> service(Class<T> type) {
        // The cast holds because each controller is stored under its own class; `create` runs only
        // on the first call, so `onCreate` happens once per class.
        return (ServiceController<T>) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create());
    }

    /**
     * Starts the intent, then every service intent it leads to, until none is left.
     */
    void start(Intent intent) {
        RuntimeEnvironment.getApplication().startService(intent);
        run();
    }

    /**
     * Each turn first advances the main looper, then takes the next queued start; the loop ends
     * only when nothing is queued after idling.
     */
    @SuppressWarnings("unchecked")
    void run() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // time passes between steps, as the service's change and save times need
        for (idle(); ; idle()) {
            Intent next = application.getNextStartedService();
            if (next == null) return;
            Class<? extends Service> type;
            try {
                // This needs an explicit component on the intent, since only the class name
                // chooses the service.
                type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            if (IntentService.class.isAssignableFrom(type)) {
                // An IntentService gets a fresh instance for every intent: it is created, handles
                // that intent on this thread, and is destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, next).create().handleIntent().destroy();
            } else {
                // A plain service is reused, so repeated intents reach the same instance with
                // rising start ids.
                service(type).withIntent(next).startCommand(0, ++startId);
            }
        }
    }

    private static void idle() {
        // Moves the clock on by one millisecond and runs everything that falls due by then,
        // including posted AsyncTask results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    /**
     * The recorded broadcasts of one action.
     */
    List<Intent> received(String action) {
        List<Intent> result = new ArrayList<>();
        // Exact action match that keeps arrival order; if no broadcast matches, the list is empty.
        for (Intent intent : broadcasts) if (action.equals(intent.getAction())) result.add(intent);
        return result;
    }
}
