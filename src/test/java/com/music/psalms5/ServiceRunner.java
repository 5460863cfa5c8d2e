package com.music.psalms5;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part where Robolectric does not: runs each service started with startService or
 * startForegroundService, and those that it starts, until none is left, and idles the loopers so
 * that their broadcasts arrive. A plain service stays up once created; an IntentService gets every
 * start waiting for it, works them off on its own thread and is then destroyed, as on Android.
 */
final class ServiceRunner {

    private final Application application = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    /** A new runner for each test: the broadcast manager of an earlier test is dropped with its receivers. */
    ServiceRunner() throws ReflectiveOperationException {
        // Clears the support library's static singleton by reflection, so the next getInstance
        // builds a new manager. A renamed field throws here.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Binds the service as a client would, creating it when it is not running. */
    @SuppressWarnings("unchecked")
    <T extends Service> T bind(Class<T> type) throws Exception {
        Intent intent = new Intent(application, type);
        // The service's onBind must return a ServiceBinder, or the cast fails.
        return ((ServiceBinder<T>) controller(intent).get().onBind(intent)).getService();
    }

    /** Runs the started services until none is left. */
    void run() throws Exception {
        ShadowApplication shadow = shadowOf(application);
        while (true) {
            // Background work of an AsyncTask ends before its result is posted to the main looper.
            FutureTask<Void> asyncTasks = new FutureTask<>(() -> null);
            // The serial executor runs tasks in order, so once this empty task is done every
            // earlier one is too.
            AsyncTask.SERIAL_EXECUTOR.execute(asyncTasks);
            asyncTasks.get();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadow.getNextStartedService();
            // The loop ends only when idling starts no further service.
            if (intent == null) return;
            for (; intent != null; intent = shadow.getNextStartedService()) {
                // Start ids keep counting across services and across runs of this runner.
                controller(intent).withIntent(intent).startCommand(0, ++startId);
            }
            // Plain services stay in running and are reused. Each IntentService is worked off and
            // then forgotten, so a later start creates it again.
            for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (controller.get() instanceof IntentService) {
                    // Runs every start queued while the worker was paused.
                    shadowOf(looper(controller.get())).idle();
                    controller.destroy();
                    it.remove();
                }
            }
        }
    }

    /** Records the local broadcasts of the given actions. */
    List<Intent> listen(String... actions) {
        List<Intent> intents = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // With the default category, broadcasts that carry it match as well as those that carry
        // none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) filter.addAction(action);
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, filter);
        return intents;
    }

    private ServiceController<? extends Service> controller(Intent intent) throws Exception {
        // The intent must name its component.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            // The worker waits until every start has arrived, as when they come in quick succession.
            if (controller.get() instanceof IntentService) shadowOf(looper(controller.get())).pause();
            running.put(name, controller);
        }
        return controller;
    }

    private static Looper looper(Service service) throws ReflectiveOperationException {
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        return (Looper) field.get(service);
    }
}
