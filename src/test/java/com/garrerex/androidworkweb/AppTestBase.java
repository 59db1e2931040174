package com.garrerex.androidworkweb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;

import backend.BackendServer;
import com.bumptech.glide.Glide;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.utils.Myapplaction;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The job tests' set-up: the backend stand-in on 127.0.0.1, and ways to wait for the app's replies. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendServer server = BackendServer.start(0);
    private static int phones;

    static {
        System.setProperty("workweb.host", "http://127.0.0.1:" + server.port());
    }

    protected Application app;

    /**
     * Myapplaction keeps the login in a static instance: each test starts logged out. Glide keeps one
     * instance per JVM, bound to an earlier test's application: each test gets a fresh one.
     */
    @Before
    public void logOut() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Method tearDown = Glide.class.getDeclaredMethod("tearDown");
        tearDown.setAccessible(true);
        tearDown.invoke(null);
        for (Field field : Myapplaction.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(Myapplaction.getInstantce(), field.getType() == boolean.class ? false : null);
            }
        }
    }

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void selectTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(position).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity the given one started, created from its intent. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String newPhone() {
        return String.valueOf(13800000000L + (++phones));
    }

    /** Registers a user at the stand-in, as the login dialog does, and returns it. */
    protected static JsonObject register(String name, String phone) throws Exception {
        HttpURLConnection code = post("/work/customer/code", "name=" + enc(name) + "&phone=" + phone);
        String cookie = code.getHeaderField("Set-Cookie").split(";")[0];
        String form = "name=" + enc(name) + "&phone=" + phone + "&code=" + server.codeFor(phone);
        read(post("/work/customer/register;" + cookie, form));
        return JsonParser.parseString(read(post("/work/customer/login;" + cookie, form)))
                .getAsJsonObject().getAsJsonObject("data");
    }

    /** A registered user whose login the app holds, as its login replies store it. */
    protected JsonObject loggedIn(String name) throws Exception {
        JsonObject user = register(name, newPhone());
        Myapplaction application = Myapplaction.getInstantce();
        application.setUserId(app, user.get("wcId").getAsString());
        application.setLogin(app, true);
        application.setUsername(app, name);
        application.setPhonenumber(app, user.get("wcIphone").getAsString());
        application.setAid(app, user.get("aId").getAsString());
        return user;
    }

    private static HttpURLConnection post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return connection;
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String enc(String text) throws Exception {
        return URLEncoder.encode(text, "UTF-8");
    }
}
