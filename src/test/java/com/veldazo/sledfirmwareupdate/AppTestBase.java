/*
 * Prepares and clears the app's surroundings for each Robolectric test that extends it. Before
 * each test it sets the static singletons to null so new ones are made, and registers a
 * SledManager. After each test it stops any HTTP server and closes the Reader if one was made.
 * waitFor moves the main looper and real time forward together.
 */
package com.veldazo.sledfirmwareupdate;

import android.os.Looper;
import android.preference.PreferenceManager;

import co.kr.veldazo.sled.Reader;
import com.sun.net.httpserver.HttpServer;
import com.veldazo.sled.SledManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's surroundings for the tests: the SLED stand-in as the "sled" service, a firmware
 * server on 127.0.0.1 serving a folder, and the app's and library's singletons reset.
 */
public abstract class AppTestBase {

    protected SledManager sled;
    protected HttpServer server;

    @Before
    public void setUpSurroundings() throws Exception {
        // Cleared before any test code runs, so preferences, downloads and the reader start afresh
        // instead of carrying state from an earlier test.
        PreferenceAccess.mInstance = null;
        resetStatic(DownloadUtil.class, "mInstance");
        resetStatic(Reader.class, "mReader");
        // Subclasses may register another before they use the reader.
        sled = new SledManager("RFR900-00010000", 0x01020300, 5374732);
        registerSled(sled);
    }

    @After
    public void stopSurroundings() throws Exception {
        if (server != null) {
            server.stop(0);
        }
        // Read by reflection because the field is private; a Reader is closed only if one was
        // created.
        Field field = Reader.class.getDeclaredField("mReader");
        field.setAccessible(true);
        if (field.get(null) != null) {
            ((Reader) field.get(null)).SD_Close();
        }
    }

    protected static void registerSled(SledManager manager) {
        ShadowContextImpl base = Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // Also takes null, which tests use to leave the app with no "sled" service.
        base.setSystemService("sled", manager);
    }

    /** Serves the folder on 127.0.0.1 and sets the app to the Manual address. */
    protected void serve(File root) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under root; anything that isn't a file gets 404, and
            // the length -1 means no body is sent.
            File file = new File(root, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        // Option "1" is the choice the settings show as "Manual".
        setOption("1", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    protected static void setOption(String option, String address) {
        // commit writes at once, so the app sees the values on its next read.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(SettingFragment.PREF_KEY_OPTION, option)
                .putString(SettingFragment.PREF_KEY_MANUAL, address)
                .commit();
    }

    /** Runs the main looper, its clock following the real one, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The looper clock moves 20 ms and the thread also sleeps 20 ms, so posted delays and
            // work on other threads both advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // Runs the tasks still queued once the condition holds, so the test sees their effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
