package com.LanvoRix.music;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does for the app what Android does and Robolectric does not: creates the bound services once and
 * hands out their binders, hands every started service intent to its service, runs AsyncTasks and
 * idles the main looper until nothing is pending. Media plays through ShadowMediaPlayer: every
 * source plays, with one fixed duration.
 */
public class AppHost {
    /**
     * Duration in ms that every played source reports, one minute.
     */
    static final int TRACK_DURATION = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    AudioService audioService;
    AudioCacheService cacheService;

    AppHost() {
        // LocalBroadcastManager is a static singleton: drop the one of an earlier test, whose
        // activities' receivers would still get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every source plays, with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION, 0));
        // AsyncTasks are only queued here. run() executes them on the test thread, and their
        // results post to the main looper, which run() idles.
        ShadowPausedAsyncTask.overrideExecutor((Executor) tasks::add);
        cacheService = (AudioCacheService) bound(AudioCacheService.class);
        audioService = (AudioService) bound(AudioService.class);
    }

    private Service bound(Class<? extends Service> cls) {
        // Created once and kept in services, so started intents reach this same instance.
        Service service = Robolectric.buildService(cls).create().get();
        services.put(cls, service);
        // The cache service is bound by its plain intent; any other bind reaches the player.
        Intent intent = new Intent(app, cls);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(app, cls), service.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, cls), service.onBind(intent));
        return service;
    }

    ActivityController<Audio586617> launch(Intent intent) {
        ActivityController<Audio586617> controller =
                Robolectric.buildActivity(Audio586617.class, intent).setup();
        // setup() brings the activity to resumed. run() then handles the service intents and tasks
        // the launch set off.
        run();
        return controller;
    }

    /** Hands on started services, runs tasks and idles the main looper until nothing is pending. */
    void run() {
        // Loops until one full pass finds no looper work, service intent or task, since each of
        // them can produce more of the others.
        boolean busy = true;
        while (busy) {
            busy = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            Runnable task;
            while ((task = tasks.poll()) != null) {
                task.run();
                busy = true;
            }
        }
    }

    /** Runs until the condition holds, for work on other threads (downloads, HTTP). */
    boolean runUntil(BooleanSupplier condition) {
        // Gives up after 10 s, polling every 20 ms. A false result makes CacheTest's await fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }

    /** Robolectric lists bind intents among the started ones; a bind does not start a service. */
    private boolean isBind(Intent intent) {
        // Must match the app's bind intents exactly. filterEquals compares action, data, type,
        // class and categories, not extras.
        return intent.filterEquals(new Intent(app, AudioCacheService.class)) || intent.filterEquals(
                new Intent("com.LanvoRix.music.audio.action.START", null, app, AudioService.class));
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        if (isBind(intent)) {
            return;
        }
        Class<? extends Service> cls;
        try {
            // An intent with no explicit component throws NullPointerException here.
            cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Each intent gets a fresh IntentService that is destroyed after handling it. Other
        // services are reused from services.
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent)
                    .create().handleIntent().destroy();
            return;
        }
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        // Every start uses flags 0 and startId 1.
        service.onStartCommand(intent, 0, 1);
    }
}
