package com.quavanor.koleksipop;

import static org.robolectric.Shadows.shadowOf;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the services under test: creates and starts each service the app
 * asks for (one instance per class, as Android keeps), lets the worker threads and the main looper run,
 * and records the local broadcasts of the given actions.
 */
final class ServiceRunner {
    final List<String> broadcasts = new ArrayList<>();
    final List<Intent> intents = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> controllers = new HashMap<>();
    private int startId;

    ServiceRunner(String... actions) {
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                        intents.add(intent);
                    }
                }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            final Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = controllers.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                controllers.put(type, controller);
            }
            // Robolectric lists bindService calls among the started services; the app's bind intents
            // carry neither action nor extras, and a bind creates the service without starting it.
            if (intent.getAction() != null || intent.getExtras() != null) {
                controller.withIntent(intent).startCommand(0, ++startId);
            }
            return (T) controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The instance of the service class, once the app has started it. */
    @SuppressWarnings("unchecked")
    <T extends Service> T running(Class<T> type) {
        final ServiceController<? extends Service> controller = controllers.get(type);
        return controller == null ? null : (T) controller.get();
    }

    void destroy(Class<? extends Service> type) {
        controllers.remove(type).destroy();
    }

    /** Destroys every service started, so that none of their receivers outlives the test. */
    void destroyAll() {
        for (ServiceController<? extends Service> controller : controllers.values()) {
            controller.destroy();
        }
        controllers.clear();
    }

    /** Runs the started services and the main looper until done holds; fails after ten seconds. */
    void runUntil(BooleanSupplier done) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; broadcasts so far: " + broadcasts);
            }
            for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                start(next);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    void runUntilBroadcast(String name) throws InterruptedException {
        runUntil(() -> broadcasts.contains(name));
    }
}
