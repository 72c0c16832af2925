/*
 * Keeps one ServiceController per service class name and creates it on first use with the intent
 * that first asked for it. bindable registers an intent with the shadow application so that
 * bindService returns the binder of that single instance. It also records the intent so that
 * runUntil does not treat it as a start. runUntil repeatedly drains the queue of started services
 * into onStartCommand and idles the main looper, polling its condition until it holds or 10 s
 * pass. destroy tears down every controller that was created.
 */
package com.quavefen.jenniesolosongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Runs the app's services for a screen as Android would: one instance per service class, a bind
 * hands over that instance's binder, every started intent reaches its onStartCommand, and the
 * main looper delivers what they post and broadcast.
 */
final class ServiceHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by component class name; the intent of the first request is the one passed to create.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric lists bind intents among the started ones; Android starts nothing for them. */
    private final Set<Intent.FilterComparison> binds = new HashSet<>();
    /** The actions (or service names) of the started intents run so far. */
    final List<String> ran = new ArrayList<>();
    /**
     * Shared by all services, so each start gets a new id: 1, 2, 3, ….
     */
    private int startId;

    /** The services the music screen binds. */
    static ServiceHost forMusicScreen() {
        ServiceHost host = new ServiceHost();
        host.bindable(new Intent("com.quavefen.jenniesolosongs.audio.action.START", null, host.app,
                AudioService.class));
        host.bindable(new Intent(host.app, AudioCacheService.class));
        return host;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(Intent intent) {
        // The intent must name a component, because services are looked up by its class name.
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            try {
                services.put(name, Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
        return services.get(name);
    }

    <T extends Service> T get(Class<T> type) {
        // Builds an explicit intent only to find or create the single instance of the type.
        return type.cast(controller(new Intent(app, type)).get());
    }

    /** Lets bindService(intent) connect to the service's own binder. */
    void bindable(Intent intent) {
        binds.add(new Intent.FilterComparison(intent));
        // Calls onBind once, here; every later bindService matching this intent gets that same
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                controller(intent).get().onBind(intent));
    }

    /** Runs started services and the main looper until done holds (10 s at most). */
    void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Keeps draining until the queue is empty, so starts issued by commands run in this
            // pass also run before the looper is idled.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                // FilterComparison compares action, data, type, component and categories, but not
                // extras, so any start equal to a bind intent in those is skipped.
                if (!binds.contains(new Intent.FilterComparison(next))) {
                    // Records the action, or the short class name when the intent has no action.
                    ran.add((next.getAction() != null) ? next.getAction() : next.getComponent().getShortClassName());
                    controller(next).withIntent(next).startCommand(0, ++startId);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // Fails with "timed out" once 10 s have passed without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep lets background threads make progress between polls.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
