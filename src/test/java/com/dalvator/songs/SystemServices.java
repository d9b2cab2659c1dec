package com.dalvator.songs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * The services the app binds and starts, run as the system would: one instance per class, binders
 * handed to bindService, and the started intents delivered either by run(done), each through
 * onStartCommand (IntentServices on their worker threads) until done holds, or by runInline(),
 * IntentServices handled on the test's thread by a new instance each.
 */
final class SystemServices {
    final Application app = RuntimeEnvironment.getApplication();
    /** The instance of each service class, by class name. */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** The intents runInline delivered to the recorded class, as the last word of the action (else the class's simple name). */
    final List<String> handled = new ArrayList<>();
    Class<?> recorded = Object.class;
    /** With run(done): a service it created is destroyed once it stops itself, with stopSelf() or its latest start id. */
    boolean stopOnStopSelf;
    /** What a run(done) that times out tells. */
    Supplier<String> state = () -> "";
    private final Map<String, Integer> lastStartId = new HashMap<>();
    private final Map<String, Integer> stopIds = new HashMap<>();
    private int startId;

    /** The instance of a service class, created on first use. */
    <T extends Service> T get(Class<T> type) {
        if (!services.containsKey(type.getName())) {
            services.put(type.getName(), Robolectric.buildService(type).create());
        }
        return type.cast(services.get(type.getName()).get());
    }

    /** Hands the binder of the service's instance to bindService for intents of these actions, or with none to any bind of it. */
    <T extends Service> T bind(Class<T> type, String... actions) {
        T service = get(type);
        if (actions.length == 0) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(null));
        }
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        }
        return service;
    }

    /** Delivers an intent to the instance of its service (created if there is none) with a new start id. */
    void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            get(type(name));
            if (stopOnStopSelf) {
                stopIds.put(name, 0);
                lastStartId.put(name, 0);
            }
        }
        if (lastStartId.containsKey(name)) {
            lastStartId.put(name, startId + 1);
        }
        services.get(name).get().onStartCommand(intent, 0, ++startId);
    }

    /** Delivers the started services and main-looper work until done holds (10 s at most). */
    void run(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            // The system stops a service on stopSelf(), or on stopSelf(id) with its latest start id.
            for (String name : new ArrayList<>(lastStartId.keySet())) {
                ShadowService shadow = shadowOf(services.get(name).get());
                if (!shadow.isStoppedBySelf()) {
                    continue;
                }
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                int id = shadow.getStopSelfId();
                if (stopIds.put(name, id) == id || id == lastStartId.get(name)) {
                    services.remove(name).destroy();
                    lastStartId.remove(name);
                    stopIds.remove(name);
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out; " + state.get());
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void runInline() {
        runInline(null);
    }

    /** Delivers started services and posted work until nothing is left or the next has the action stopBefore. */
    void runInline(String stopBefore) {
        while (runNext(stopBefore)) {
        }
    }

    /** Delivers the next started service, if it is not stopBefore, then posted work; false if it did not. */
    boolean runNext(String stopBefore) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).peekNextStartedService();
        if (next == null || (stopBefore != null && stopBefore.equals(next.getAction()))) {
            return false;
        }
        shadowOf(app).getNextStartedService();
        Class<? extends Service> type = type(next.getComponent().getClassName());
        if (recorded.isAssignableFrom(type)) {
            handled.add(next.getAction() == null ? type.getSimpleName() : next.getAction().substring(next.getAction().lastIndexOf('.') + 1));
        }
        if (!services.containsKey(type.getName()) && IntentService.class.isAssignableFrom(type)) {
            try {
                Service service = Robolectric.buildService(type).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        } else {
            start(next);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /** The states AudioService broadcasts from now on. */
    List<String> states() {
        final List<String> states = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.dalvator.songs.broadcast.STATE_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra("com.dalvator.songs.extra.STATE"));
            }
        }, filter);
        return states;
    }

    /** Destroys the instance of a service class, if there is one. */
    void destroy(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = services.remove(type.getName());
        if (controller != null) {
            controller.destroy();
        }
    }

    void destroy() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }

    private static Class<? extends Service> type(String name) {
        try {
            return Class.forName(name).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
