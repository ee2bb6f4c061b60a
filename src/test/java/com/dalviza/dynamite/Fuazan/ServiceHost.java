/*
 * Stands in for the Android service lifecycle in Robolectric tests and serves test files over
 * HTTP. A host keeps one created service per class and a counter of start ids. start() finds the
 * service from the intent's component, delivers the intent, then drains the IntentService worker
 * looper before the main looper, so broadcasts posted by the work are delivered. runAll() repeats
 * start() for every queued start until none is left. The static helpers reset the broadcast
 * singleton, idle the main looper, poll for work done on other threads, and run the HTTP server.
 */
package com.dalviza.dynamite.Fuazan;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the services that the code under test starts, as Android would: a started service stays
 * created and gets each further intent; an IntentService's worker thread is drained, then the
 * main looper. Also serves test files over HTTP on this machine.
 */
final class ServiceHost {
    /**
     * Holds one instance per class, so each class is created at most once per host.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Increases with every start, beginning at 1.
     */
    private int startId;

    /**
     * Creates the service of that class, or gives the running one.
     */
    <T extends Service> T get(Class<T> type) {
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * Makes bindService to that class connect to the running service.
     */
    void bindable(Class<? extends Service> type) {
        ComponentName name = new ComponentName(RuntimeEnvironment.getApplication(), type);
        // Calls onBind on the host's instance, creating it if needed, and registers the returned
        // binder, so a later bindService to this component connects to the same service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(name,
                get(type).onBind(new Intent().setComponent(name)));
    }

    /**
     * Delivers an intent to its service and runs the work it queues.
     */
    void start(Intent intent) {
        try {
            // The intent must name an explicit component, and its class must exist. An unknown
            // class fails the test with an AssertionError.
            Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
            service.onStartCommand(intent, 0, ++startId);
            drain(service);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers every intent started so far, and those they start, until none is left.
     */
    void runAll() {
        idleMain();
        // getNextStartedService removes the intent from the queue. Intents started by the
        // delivered ones are queued and picked up by the same loop.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            start(intent);
        }
    }

    static Looper looperOf(IntentService service) {
        try {
            // IntentService keeps its worker thread's looper in this private field; it is read by
            // reflection.
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void drain(Service service) {
        if (service instanceof IntentService) {
            // The worker looper runs first, so messages its work posts to the main looper are run
            // by the idle that follows.
            shadowOf(looperOf((IntentService) service)).idle();
        }
        idleMain();
    }

    /**
     * LocalBroadcastManager is a process-wide singleton; a test starts with a new one, so that no
     * service or receiver of an earlier test hears its broadcasts.
     */
    static void newBroadcastManager() {
        try {
            Field field = LocalBroadcastManager.class.getDeclaredField("mInstance");
            field.setAccessible(true);
            // Clearing the static instance makes the next getInstance build a new manager.
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits for work on other threads (HTTP, AsyncTask) to post its result, then runs it.
     */
    static void awaitMain(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls at most 500 times with 10 ms between checks, about five seconds in all. It returns
        // quietly on timeout, leaving the failure to the caller's assertions.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idleMain();
        }
    }

    /**
     * An HTTP server on 127.0.0.1 that answers each path with a body of a content type.
     */
    static HttpServer serve(final Map<String, String[]> files) throws IOException {
        // Port 0 binds a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] file = files.get(exchange.getRequestURI().getPath());
            byte[] body = file != null ? file[1].getBytes("UTF-8") : new byte[0];
            if (file != null) {
                exchange.getResponseHeaders().set("Content-Type", file[0]);
            }
            // Unknown paths get a 404 with no content type. A length of -1 tells the server there
            // is no body, while 0 would mean a chunked body, so empty bodies use -1.
            exchange.sendResponseHeaders(file != null ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        // Uses the bound port, which is known only after the server is created.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
