package com.garrerex.androidworkweb;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackendServer;
import com.bumptech.glide.Glide;
import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.utils.Myapplaction;
import com.garrerex.androidworkweb.view.view.SwipeRefreshLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The job tests' set-up: the backend stand-in on 127.0.0.1, ways to wait for the app's replies, and shared steps. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final BackendServer server = BackendServer.start(0);
    private static int phones;

    /** Another client of the stand-in; it keeps the session cookie customer/code sets, as the app does. */
    private static final OkHttpClient http = new OkHttpClient.Builder().cookieJar(new CookieJar() {
        private List<Cookie> session = List.of();

        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) { session = cookies; }
        @Override public List<Cookie> loadForRequest(HttpUrl url) { return session; }
    }).build();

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

    // ---------------------------------------------------------------- waiting

    /** Runs the main looper until the condition holds (replies arrive on OkHttp's threads). */
    public static void waitUntil(String what, BooleanSupplier condition) {
        if (!poll(condition, 10000, 0)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Like waitUntil, but lets the main looper's clock run (Glide's and Bugly's posted work); false on time-out. */
    protected static boolean settle(BooleanSupplier condition, long millis) {
        return poll(condition, millis, 50);
    }

    private static boolean poll(BooleanSupplier condition, long millis, long clockStep) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            if (clockStep > 0) {
                idle(clockStep);
            } else {
                idle();
            }
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper's clock run on by that much, running what falls due. */
    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        waitUntil("toast " + text, () -> text.equals(toast()));
    }

    // ---------------------------------------------------------------- screens

    protected MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static void selectTab(MainActivity main, int position) {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(position).select();
        idle();
    }

    /** The activity the given one started, created from its intent. */
    protected static <T extends Activity> T started(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The factories tab's list, once it shows page 1 (ten rows). */
    protected static RecyclerView firstPage(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.factorylist);
        waitUntil("page 1", () -> itemCount(list) == 10);
        return list;
    }

    /** Taps the factories list's row at that position and returns the detail it opens, loaded. */
    protected static DetailActivity openDetail(MainActivity main, int position) {
        selectTab(main, 0);
        RecyclerView list = main.findViewById(R.id.factorylist);
        waitUntil("factories", () -> itemCount(list) >= 10);
        row(list, position).performClick();
        DetailActivity detail = started(main, DetailActivity.class);
        JsonObject f = server.factories.get(position);
        assertEquals(str(f, "wfId"), detail.getIntent().getStringExtra("fid"));
        assertEquals(str(f, "wfName"), detail.getIntent().getStringExtra("fname"));
        waitUntil("detail of " + str(f, "wfName"), () -> text(detail, R.id.factory_name).equals(str(f, "wfName")));
        return detail;
    }

    /** The dialog shown last, which must be of that type and showing. */
    protected static <T extends Dialog> T dialog(Class<T> type) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no " + type.getSimpleName() + " shown", type.isInstance(dialog) && dialog.isShowing());
        return type.cast(dialog);
    }

    /** Taps the action bar item showing that title, once it is shown. */
    protected static void tapMenu(Activity activity, String title) {
        View[] item = new View[1];
        waitUntil("the item " + title, () -> (item[0] = shown(activity, title)) != null);
        assertTrue(item[0].performClick());
        idle();
    }

    /** The view in the activity's window that shows that text, or null. */
    protected static View shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.equals(text(v)));
    }

    /** The first view in the hierarchy (the view itself first) that passes the test, or null. */
    protected static View find(View view, Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance));
    }

    protected static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    /** The text of the view with that id under parent; "" while there is no parent (a row not there yet). */
    protected static String text(View parent, int id) {
        return parent == null ? "" : text(parent.findViewById(id));
    }

    /** A TextView's text; a layout's: its children's texts, one a line. */
    protected static String text(View view) {
        if (!(view instanceof ViewGroup)) {
            return ((TextView) view).getText().toString();
        }
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            lines.add(text(((ViewGroup) view).getChildAt(i)));
        }
        return String.join("\n", lines);
    }

    protected static int itemCount(RecyclerView list) {
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** The row at that position, scrolled into view, or null while there is none. */
    protected static View row(RecyclerView list, int position) {
        if (itemCount(list) <= position) {
            return null;
        }
        list.scrollToPosition(position);
        idle(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text of that view in each of the list's rows, each row bound by the list's own adapter. */
    protected static List<String> rowTexts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            texts.add(text(holder.itemView, id));
        }
        return texts;
    }

    // ---------------------------------------------------------------- gestures

    /** Drags a finger over the view's middle from fromY to toY. */
    protected static void drag(View view, float fromY, float toY) {
        float x = view.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            float y = fromY + (toY - fromY) * i / 10;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Swipes the layout's list to its top, then pulls on past it and lets go: the spinner shows and starts its
     * settle animation. On a device the frame that ends it calls the spinner's View.onAnimationEnd, where
     * SwipeRefreshLayout calls its OnRefreshListener; Robolectric draws no frames, so the test plays that frame.
     */
    protected static void pullDown(android.support.v4.widget.SwipeRefreshLayout layout) throws Exception {
        float top = 10, bottom = layout.getHeight() - 10;
        for (int i = 0; i < 50 && layout.canChildScrollUp(); i++) {
            drag(layout, top, bottom);
            idle(50);
        }
        drag(layout, top, bottom);
        assertTrue("spinner shown", layout.isRefreshing());
        idle(1000);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(find(layout, v -> v.getClass().getSimpleName().equals("CircleImageView")));
        assertTrue("refreshing", layout.isRefreshing());
    }

    /** Swipes the layout's list to its end, then drags on up past it; checks that this started loading more. */
    protected static void pullUp(SwipeRefreshLayout layout) {
        RecyclerView list = find(layout, RecyclerView.class);
        float top = 10, bottom = layout.getHeight() - 10;
        for (int i = 0; i < 50 && list.canScrollVertically(1); i++) {
            drag(layout, bottom, top);
            idle(50);
        }
        drag(layout, bottom, top);
        assertTrue("loading", layout.isLoading());
    }

    protected static void assertCall(Activity from, String uri) {
        Intent call = shadowOf(from).getNextStartedActivity();
        assertNotNull("no call started", call);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(uri, call.getDataString());
    }

    // ---------------------------------------------------------------- the stand-in's data

    /** The value under that key, or null. */
    protected static String str(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    /** The first of the stand-in's records whose key holds that value, or null. */
    protected static JsonObject stored(List<JsonObject> records, String key, String value) {
        return records.stream().filter(r -> value.equals(str(r, key))).findFirst().orElse(null);
    }

    protected static JsonObject agentOf(JsonObject user) {
        return stored(server.agents, "aid", str(user, "aId"));
    }

    protected static List<String> seedNames(int count) {
        return server.factories.subList(0, count).stream().map(f -> str(f, "wfName")).collect(Collectors.toList());
    }

    protected static String newPhone() {
        return String.valueOf(13800000000L + (++phones));
    }

    /** Registers a user at the stand-in as the login dialog does (code, register, login in one session); the login reply. */
    protected static JsonObject register(String name, String phone) throws IOException {
        call("/work/customer/code", "name", name, "phone", phone);
        String[] form = {"name", name, "phone", phone, "code", server.codeFor(phone)};
        call("/work/customer/register", form);
        return call("/work/customer/login", form);
    }

    /** A registered user whose login the app holds, as its login replies store it. */
    protected JsonObject loggedIn(String name) throws IOException {
        JsonObject user = register(name, newPhone());
        Myapplaction application = Myapplaction.getInstantce();
        application.setUserId(app, str(user, "wcId"));
        application.setLogin(app, true);
        application.setUsername(app, name);
        application.setPhonenumber(app, str(user, "wcIphone"));
        application.setAid(app, str(user, "aId"));
        return user;
    }

    /** Posts a form (name, value, name, value...) to the stand-in as another client would; see the other call. */
    protected static JsonObject call(String path, String... fields) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            body.add(fields[i], fields[i + 1]);
        }
        return call(path, body.build());
    }

    /** Posts the body to the stand-in; fails unless the reply's status is 200; returns its data (null unless an object). */
    protected static JsonObject call(String path, RequestBody body) throws IOException {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.port() + path).post(body).build();
        try (Response response = http.newCall(request).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertEquals(reply.toString(), 200, reply.get("status").getAsInt());
            return reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : null;
        }
    }
}
