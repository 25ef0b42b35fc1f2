package nl.brivilio.fleetselect;

import android.content.Context;

import com.orhanobut.hawk.Hawk;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import fleetstub.FleetStubServer;

/**
 * Starts the stand-in back end with fresh state for each test and points the app at it, as the
 * base-address setting does on a device.
 */
public class StubServerRule extends ExternalResource {

    public FleetStubServer server;

    @Override
    protected void before() throws Throwable {
        server = FleetStubServer.start(0);
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("baseUrl_live", server.getBaseUrl()).commit();
    }

    @Override
    protected void after() {
        server.stop();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores the user's credentials as a successful login does. */
    public static void logIn(String username, String password) {
        Hawk.put("username", username);
        Hawk.put("password", password);
        context().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true)
                .putBoolean("loggedInFSBefore", true).putString("lastServer", FleetApi.getServerName(context())).commit();
    }

    /** An ApiResponseCallback that keeps the reply; await() runs the main looper until it came. */
    public static class Reply implements ApiResponseCallback {
        public volatile HashMap<String, Object> result;
        public volatile int requestCode;

        @Override
        public void onResponse(HashMap<String, Object> result, int requestCode) {
            this.requestCode = requestCode;
            this.result = result;
        }

        public HashMap<String, Object> await() throws InterruptedException {
            waitFor(() -> result != null);
            return result;
        }
    }

    /** Runs the main looper until the condition holds; requests answer on worker threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(20);
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
