/*
 * Acts as the device for service tests. It resets the local broadcast singleton and records every
 * matching broadcast in order. It keeps one instance of each service class, so intents handed on
 * later reach the same object the test calls. await alternates running main-thread work,
 * delivering started intents and checking a condition, until the condition holds or ten seconds
 * pass.
 */
package com.jalranex.mkiapp.music;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part in a test: it builds each service the app starts, once, and hands it the intents
 * the app started; it records the app's local broadcasts.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host(String... actions) {
        // A new process: the app's receivers of earlier tests are gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // FileDownloader adds CATEGORY_DEFAULT to each broadcast, and a filter matches only
        // intents whose categories it lists.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per class, created on first use.
        return (T) services.computeIfAbsent(type,
                t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    /**
     * Hands each intent the app started to its service.
     */
    void deliver() {
        // getNextStartedService removes each intent it returns, so the loop drains every start
        // queued so far, including ones started while delivering.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                // The service class is resolved from the intent's component; each delivery gets
                // the next startId.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            }
            catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Runs the main thread and hands on started services until the condition holds.
     */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idling before delivering runs queued main-thread work, and idling again runs what
            // the delivered commands posted, such as broadcasts from the worker threads.
            shadowOf(Looper.getMainLooper()).idle();
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // On timeout the failure lists the broadcast actions seen, to show how far the flow
            // got.
            if (System.currentTimeMillis() > end) {
                fail("timed out; broadcasts " + actions());
            }
            try {
                // The short sleep lets download and loader threads make progress between checks.
                Thread.sleep(5);
            }
            catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    boolean received(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            // Only string extras can match; a missing extra reads as null and never equals the
            // value.
            if (action.equals(intent.getAction()) && value.equals(intent.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }
}
