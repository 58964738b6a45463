package com.lanravex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanravex.backend.BackendServer;
import com.lanravex.lbsdk.LBClient;
import com.lanravex.lbsdk.cache.PeriodicTimer;
import com.lanravex.lbsdk.network.MessagePuller;
import com.lanravex.lbsdk.ticket.QueueInfosManager;
import com.lanravex.lbsdk.ticket.TicketManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the app's tests: the backend replacement runs on the port the app's strings name before
 * Robolectric creates LBApplication, and the app's process-wide singletons are dropped after each
 * test, as a new process would start without them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static BackendServer server;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = BackendServer.start(8089);
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds; OkHttp answers on its own threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    @After
    public void dropSingletons() throws Exception {
        // Answers still on their way belong to this test: let them land before the next one starts.
        for (String builder : new String[]{"plainClientBuilder", "authClientBuilder"}) {
            final okhttp3.OkHttpClient.Builder b = (okhttp3.OkHttpClient.Builder) field(LBClient.class, builder).get(LBClient.getInstance());
            if (b != null) await(() -> b.build().dispatcher().runningCallsCount() == 0);
        }
        stopTimers(TicketManager.class, "instance");
        stopTimers(MessagePuller.class, "instance");
        Map<?, ?> handlers = (Map<?, ?>) field(QueueInfosManager.class, "handlers").get(null);
        if (handlers != null) {
            for (Object handler : handlers.values()) stopTimers(handler);
        }
        MessagePuller puller = (MessagePuller) field(MessagePuller.class, "instance").get(null);
        if (puller != null) puller.stop();
        for (String name : new String[]{"instance"}) {
            field(TicketManager.class, name).set(null, null);
            field(MessagePuller.class, name).set(null, null);
        }
        // Otto keeps every registration in one map; the bus itself is a static final of LBClient.
        ((Map<?, ?>) field(com.squareup.otto.Bus.class, "handlersByType").get(LBClient.getBus())).clear();
    }

    private static void stopTimers(Class<?> type, String instanceField) throws Exception {
        Object instance = field(type, instanceField).get(null);
        if (instance != null) stopTimers(instance);
    }

    private static void stopTimers(Object o) throws Exception {
        for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == PeriodicTimer.class) {
                    f.setAccessible(true);
                    PeriodicTimer timer = (PeriodicTimer) f.get(o);
                    if (timer != null) timer.stop();
                }
            }
        }
    }

    protected static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
