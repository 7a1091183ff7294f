package com.mivorio.dev588280.app716375;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: plays Android's part where Robolectric only records. Started intents go to the
 * services as Android would deliver them; bound services are the real ones (bindRealServices).
 */
final class AppHost {
    private static final Map<Class<?>, Service> BOUND = new HashMap<>();
    private static final Map<Class<?>, ServiceConnection> CONNECTIONS = new HashMap<>();
    private static Application boundIn;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ActivityController<Audio233982> startScreen() {
        ActivityController<Audio233982> controller = Robolectric.buildActivity(Audio233982.class).setup();
        idle();
        runStartedServices();
        return controller;
    }

    /** The screen's list row at the position, laid out on a 1080 x 1920 screen. */
    static android.view.View row(Audio233982 screen, int position) {
        android.support.v7.widget.RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The running instance of a bound service (the one the screen is bound to). */
    @SuppressWarnings("unchecked")
    static <S extends Service> S bound(Class<S> type, String action) {
        if (boundIn != app()) {
            BOUND.clear();
            CONNECTIONS.clear();
            boundIn = app();
        }
        if (BOUND.containsKey(type))
            return (S) BOUND.get(type);
        final IBinder[] binder = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        app().bindService(new Intent(action, null, app(), type), connection, Context.BIND_AUTO_CREATE);
        idle();
        CONNECTIONS.put(type, connection);
        BOUND.put(type, (Service) ((ServiceBinder<?>) binder[0]).serviceRef.get());
        return (S) BOUND.get(type);
    }

    /** Lets go of the test's binding; a service with no other client then ends. */
    static void unbind(Class<? extends Service> type) {
        app().unbindService(CONNECTIONS.remove(type));
        BOUND.remove(type);
        idle();
    }

    static AudioService audioService() {
        return bound(AudioService.class, AudioService.ACTION_START);
    }

    static AudioCacheService cacheService() {
        return bound(AudioCacheService.class, "com.mivorio.dev588280.app716375.AudioCache.action.START");
    }

    /** An IntentService made as Android makes it, doing one intent's work. */
    static void handle(Class<? extends IntentService> type, Intent intent) {
        work(Robolectric.buildService(type, intent).create().get(), intent);
    }

    /** The IntentService's work for one intent, as its worker thread does it, then its end. */
    static void work(IntentService service, Intent intent) {
        try {
            Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            work.setAccessible(true);
            work.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        service.onDestroy();
        idle();
    }

    /** Delivers every intent that startService or bindService recorded, until none is left. */
    static void runStartedServices() {
        while (runNextStartedService()) {
        }
    }

    /** Delivers the next intent that startService or bindService recorded; false when none is left. */
    @SuppressWarnings("unchecked")
    static boolean runNextStartedService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null)
            return false;
        Class<?> type;
        try {
            type = Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type))
            handle((Class<? extends IntentService>) type, intent);
        else if (type == AudioService.class)
            audioService().onStartCommand(intent, 0, 1);
        else if (intent.getAction() != null)
            cacheService().onStartCommand(intent, 0, 1);
        idle();
        return true;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out");
                Thread.sleep(10);
                idle();
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The actions of the broadcasts sent so far that start with the prefix. */
    static java.util.List<Intent> broadcasts(String prefix) {
        java.util.List<Intent> found = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.getAction() != null && intent.getAction().startsWith(prefix))
                found.add(intent);
        }
        return found;
    }
}
