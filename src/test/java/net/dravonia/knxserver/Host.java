package net.dravonia.knxserver;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * The host's part in a test, as Android plays it on a device: it creates KNXService when the app
 * starts it, hands its binder to the app's bind while it runs, destroys it when the app stops it,
 * and runs the main looper. As a test's rule it also sets the port up and ends the test's app.
 */
public class Host extends ExternalResource {
    public static final String ACTION_BIND = "net.dravonia.knxserver.ACTION_BIND";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    public ServiceController<KNXService> service;
    /** As a rule: the free port that http_port points at. */
    public int port;

    public Host() {
        shadowApp.declareActionUnbindable(ACTION_BIND);
    }

    /** Before each test: points the http_port setting at a free port on this machine. */
    @Override
    protected void before() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(KNXConfig._HTTP_PORT, Integer.toString(port)).commit();
    }

    public void step() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName c = intent.getComponent();
            if (service == null && c != null && c.getClassName().equals(KNXService.class.getName())) {
                service = Robolectric.buildService(KNXService.class, intent).create().startCommand(0, 1);
                Intent bind = new Intent(ACTION_BIND).setPackage(app.getPackageName());
                shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind, c, service.get().onBind(bind));
                shadowOf(InstrumentationRegistry.getInstrumentation()).getUnbindableActions().remove(ACTION_BIND);
            }
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            stopService();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys the running service, as Android does once it is stopped and unbound. */
    public void stopService() {
        if (service != null) {
            shadowApp.declareActionUnbindable(ACTION_BIND);
            service.destroy();
            service = null;
        }
    }

    /**
     * Ends the test's app after each test: destroys the service and ends the status threads of
     * activities a test left open, as their onDestroy does, so that no later test gets their binds.
     */
    @Override
    protected void after() {
        stopService();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof StatusUpdateThread) {
                thread.interrupt();
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Plays the host until the condition holds; false after the time-out. */
    public boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
