package com.garrerex.androidworkweb;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.activity.FactoryCircleActivity;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.activity.MyQuestionActivity;
import com.garrerex.androidworkweb.fragment.BaseFactoryAllFragment;
import com.garrerex.androidworkweb.view.pickphotoview.PickPhotoActivity;
import com.garrerex.androidworkweb.view.view.SwipeRefreshLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11: the workers' circle by type, comments and praises, asking a question, my questions. */
public class CircleJobsTest extends AppTestBase {
    private static final OkHttpClient http = new OkHttpClient();

    @Test
    public void circleTabListsPostsByType() throws Exception {
        JsonObject author = register("工友甲", newPhone());
        JsonObject fan = register("工友乙", newPhone());
        JsonObject factory = server.factories.get(0);
        String pay = ask(author, id(factory), "晒工资", "这个月工资到账了", 2);
        form("replayNote", "wc_id", id(fan), "wc_name", "工友乙", "replay_content", "真不错", "wm_id", pay);
        form("clickPraise", "wc_id", id(fan), "wm_id", pay);
        ask(author, id(factory), "问情况", "厂里加班多吗", 0);

        MainActivity main = startMain();
        selectTab(main, 1);
        RecyclerView all = page(main, 0);
        waitUntil("the newest post", () -> "厂里加班多吗".equals(text(row(all, 0), R.id.msg)));
        View row = row(all, 1);
        assertEquals("工友甲", text(row, R.id.user_name));
        assertEquals(factory.get("wfName").getAsString(), text(row, R.id.fc_name));
        assertEquals("这个月工资到账了", text(row, R.id.msg));
        long created = post(pay).get("createtime").getAsLong();
        assertEquals(DateUtils.formatDateTime(main, created, DateUtils.FORMAT_SHOW_DATE) + "发表", text(row, R.id.creat_time));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imag_layout1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imag_layout2).getVisibility());
        assertEquals("工友乙:真不错", text(row, R.id.discuss_layout));
        assertEquals("工友乙,等1人觉得很赞", text(row, R.id.zan_list));

        RecyclerView pays = page(main, 3);
        waitUntil("the pay posts", () -> "这个月工资到账了".equals(text(row(pays, 0), R.id.msg)));
        assertEquals(Math.min(10, count(null, "晒工资")), pays.getAdapter().getItemCount());
    }

    @Test
    public void factoryCircleRefreshesPagesAndShowsEmptyType() throws Exception {
        loggedIn("小王");
        JsonObject author = register("工友丙", newPhone());
        int k = 0;
        while (count(id(server.factories.get(k)), "晒妹子") > 0) {
            k++;
        }
        JsonObject factory = server.factories.get(k);
        for (int i = 1; i <= 11; i++) {
            ask(author, id(factory), "问吃住", "吃住" + i, 0);
        }
        FactoryCircleActivity circle = openCircle(k);
        assertEquals(factory.get("wfName").getAsString(), circle.getSupportActionBar().getTitle().toString());

        RecyclerView eat = page(circle, 2);
        waitUntil("page 1", () -> "吃住11".equals(text(row(eat, 0), R.id.msg)));
        assertEquals(10, eat.getAdapter().getItemCount());
        assertEquals(factory.get("wfName").getAsString(), text(row(eat, 0), R.id.fc_name));

        int total = count(id(factory), "问吃住");
        pull(eat, false);
        waitUntil("page 2", () -> eat.getAdapter().getItemCount() == Math.min(20, total));
        assertEquals("吃住1", text(row(eat, 10), R.id.msg));
        pull(eat, false); // past the last page: the rows stay
        waitUntil("the last page", () -> !((SwipeRefreshLayout) eat.getParent()).isLoading());
        assertEquals(Math.min(20, total), eat.getAdapter().getItemCount());

        ask(author, id(factory), "问吃住", "刚发的", 0);
        pull(eat, true);
        waitUntil("the refreshed page", () -> "刚发的".equals(text(row(eat, 0), R.id.msg)));
        assertEquals(10, eat.getAdapter().getItemCount());

        RecyclerView sister = page(circle, 4);
        waitUntil("the empty view", () -> empty(sister).getVisibility() == View.VISIBLE);
        assertEquals(0, sister.getAdapter().getItemCount());
    }

    @Test
    public void commentAndPraiseAPost() throws Exception {
        JsonObject author = register("老李", newPhone());
        String wm = ask(author, id(server.factories.get(0)), "问吃住", "食堂怎么样", 0);
        MainActivity main = startMain();
        selectTab(main, 1);
        RecyclerView all = page(main, 0);
        waitUntil("the post", () -> "食堂怎么样".equals(text(row(all, 0), R.id.msg)));
        comment(row(all, 0), "没登录也评论"); // logged out: nothing is sent

        JsonObject me = loggedIn("小张");
        comment(row(all, 0), "挺好的");
        waitForToast("评论成功");
        waitUntil("the comment", () -> "小张:挺好的".equals(text(row(all, 0), R.id.discuss_layout)));
        String by = "\"wcId\":\"" + id(me) + "\",\"wcName\":\"小张\"";
        assertEquals("[{" + by + ",\"replayContent\":\"挺好的\"}]", post(wm).get("commentList").toString());

        row(all, 0).findViewById(R.id.zan).performClick();
        waitUntil("the praise", () -> "小张,等1人觉得很赞".equals(text(row(all, 0), R.id.zan_list)));
        ImageView zan = row(all, 0).findViewById(R.id.zan);
        assertEquals(R.mipmap.zan_creat, shadowOf(zan.getDrawable()).getCreatedFromResId());
        assertFalse(zan.isEnabled());
        assertEquals("[{" + by + "}]", post(wm).get("praiseList").toString());
    }

    @Test
    public void askWithPhotosFromAFactoryCircle() throws Exception {
        JsonObject me = loggedIn("小刘");
        FactoryCircleActivity circle = openCircle(1);
        tap(circle, "我要提问");
        MyQuestionActivity ask = started(circle, MyQuestionActivity.class);

        int posts = server.posts.size();
        tap(ask, "发表");
        assertEquals("请输入提问内容", toast());
        ((EditText) ask.findViewById(R.id.edit_area)).setText("宿舍几人间？");
        tap(ask, "发表");
        assertEquals("请选择分类标签", toast());
        ask.findViewById(R.id.ask_eat_stay).performClick();

        // The photo store: three real pictures, offered to the picker through MediaStore.
        PhotoStore.paths.clear();
        for (String name : new String[]{"red.png", "blue.png", "green.png"}) {
            File file = new File(ask.getCacheDir(), "photo_" + name);
            Files.write(file.toPath(), server.images.get(name));
            PhotoStore.paths.add(file.getPath());
        }
        Robolectric.setupContentProvider(PhotoStore.class, "media");
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ask.findViewById(R.id.insert_image).performClick();
        Intent pick = shadowOf(ask).getNextStartedActivity();
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick).setup().get();
        RecyclerView grid = (RecyclerView) find(picker.getWindow().getDecorView(), v -> v instanceof RecyclerView);
        row(grid, 1).performClick();
        row(grid, 2).performClick();
        tap(picker, "完成(2/9)");
        shadowOf(ask).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(2, ((RecyclerView) ask.findViewById(R.id.select_photo_list)).getAdapter().getItemCount());
        assertEquals(posts, server.posts.size());

        tap(ask, "发表");
        waitForToast("提问成功");
        FactoryCircleActivity mine = started(ask, FactoryCircleActivity.class);
        assertEquals("我的提问", mine.getSupportActionBar().getTitle().toString());
        RecyclerView all = page(mine, 0);
        waitUntil("my question", () -> "宿舍几人间？".equals(text(row(all, 0), R.id.msg)));
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.imag_layout1).getVisibility());
        JsonObject post = server.posts.get(server.posts.size() - 1);
        assertEquals(id(me), str(post, "wcId"));
        assertEquals(id(server.factories.get(1)), str(post, "wfId"));
        assertEquals("问吃住", str(post, "type"));
        assertEquals(2, post.getAsJsonArray("images").size());
        for (JsonElement image : post.getAsJsonArray("images")) { // the picked PNGs, compressed to JPEG
            String name = image.getAsString().substring(backend.BackendServer.IMAGES.length());
            assertTrue(name.endsWith(".jpg") && server.images.get(name).length > 0);
        }
    }

    @Test
    public void myQuestionsShowOnlyMyPostsUnderEachType() throws Exception {
        JsonObject me = loggedIn("小赵");
        JsonObject other = register("小钱", newPhone());
        ask(me, id(server.factories.get(2)), "问情况", "我问的情况", 0);
        ask(me, id(server.factories.get(3)), "晒工资", "我晒的工资", 1);
        ask(other, id(server.factories.get(2)), "问情况", "别人问的情况", 0);
        MainActivity main = startMain();
        selectTab(main, 2);
        main.findViewById(R.id.my_ask_btn).performClick();
        FactoryCircleActivity mine = started(main, FactoryCircleActivity.class);
        assertEquals("我的提问", mine.getSupportActionBar().getTitle().toString());
        assertNull(shown(mine, "我要提问"));

        String[][] shown = {{"我晒的工资", "我问的情况"}, {"我问的情况"}, {}, {"我晒的工资"}, {}};
        for (int t = 0; t < shown.length; t++) {
            RecyclerView list = page(mine, t);
            String texts = String.join("\n", shown[t]);
            waitUntil("my posts", () -> texts.equals(msgs(list))
                    && (!texts.isEmpty() || empty(list).getVisibility() == View.VISIBLE));
        }
    }

    /** The photo store the picker reads: MediaStore's images, one _data path a row. */
    public static class PhotoStore extends ContentProvider {
        static final List<String> paths = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String path : paths) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Main, the factory in that row of page 1, its question button: the factory's circle. */
    private FactoryCircleActivity openCircle(int row) {
        MainActivity main = startMain();
        RecyclerView factories = main.findViewById(R.id.factorylist);
        waitUntil("factories", () -> factories.getAdapter() != null && factories.getAdapter().getItemCount() == 10);
        row(factories, row).performClick();
        DetailActivity detail = started(main, DetailActivity.class);
        waitUntil("the detail", () -> text(detail.getWindow().getDecorView(), R.id.factory_name).length() > 0);
        detail.findViewById(R.id.question_btn).performClick();
        return started(detail, FactoryCircleActivity.class);
    }

    private static void comment(View row, String text) {
        ((EditText) row.findViewById(R.id.comment_edit)).setText(text);
        row.findViewById(R.id.comment_btn).performClick();
    }

    /** Taps the action bar item (or other view) showing that text. */
    private static void tap(Activity activity, String text) {
        View[] found = new View[1];
        waitUntil("the item " + text, () -> (found[0] = shown(activity, text)) != null);
        assertTrue(found[0].performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View shown(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown()
                && text.equals(((TextView) v).getText().toString()));
    }

    private static View find(View view, Predicate<View> test) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return test.test(view) ? view : null;
    }

    /** Selects the circle's tab at that index; its page's list, once the page has its view. */
    private static RecyclerView page(AppCompatActivity activity, int index) {
        TabLayout.Tab tab = ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index);
        tab.select();
        View[] found = new View[1];
        waitUntil("the page " + tab.getText(), () -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof BaseFactoryAllFragment && f.getView() != null
                        && tab.getText().toString().equals(f.getArguments().getString("postion"))) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0].findViewById(R.id.friend_list);
    }

    private static View empty(RecyclerView list) {
        return ((View) list.getParent().getParent()).findViewById(R.id.empty_layout);
    }

    /** The texts of all the list's posts, one a line. */
    private static String msgs(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i), R.id.msg));
        }
        return String.join("\n", texts);
    }

    /** The row at that position, scrolled into view, or null while there is none. */
    private static View row(RecyclerView list, int position) {
        if (list.getAdapter() == null || list.getAdapter().getItemCount() <= position) {
            return null;
        }
        list.scrollToPosition(position);
        idle(50);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text of that view in the row; of a layout, its children's texts, one a line. */
    private static String text(View row, int id) {
        View view = row == null ? null : row.findViewById(id);
        if (!(view instanceof ViewGroup)) {
            return view == null ? "" : ((TextView) view).getText().toString();
        }
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            lines.append(i > 0 ? "\n" : "").append(((TextView) ((ViewGroup) view).getChildAt(i)).getText());
        }
        return lines.toString();
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Drags a finger over the view's middle from fromY to toY. */
    private static void drag(View view, float fromY, float toY) {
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
     * Swipes the list to its end (down: to its top), then pulls on past it and lets go; checks that
     * this started a load (down: a refresh). Pulling down, on a device the frame that ends the
     * spinner's move calls its View.onAnimationEnd, which starts the refresh; Robolectric draws no
     * frames, so the test plays that frame.
     */
    private static void pull(RecyclerView list, boolean down) throws Exception {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) list.getParent();
        float from = down ? 10 : layout.getHeight() - 10, to = layout.getHeight() - from;
        for (int i = 0; i < 50 && list.canScrollVertically(down ? -1 : 1); i++) {
            drag(layout, from, to);
            idle(50);
        }
        drag(layout, from, to);
        if (down) {
            idle(1000);
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(find(layout, v -> v.getClass().getSimpleName().equals("CircleImageView")));
        }
        assertTrue(down ? layout.isRefreshing() : layout.isLoading());
    }

    private static String id(JsonObject o) {
        return (o.has("wcId") ? o.get("wcId") : o.get("wfId")).getAsString();
    }

    /** How many posts of that type the stand-in holds (in that factory, unless null). */
    private static int count(String fid, String type) {
        return (int) server.posts.stream().filter(p -> type.equals(str(p, "type"))
                && (fid == null || fid.equals(str(p, "wfId")))).count();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject post(String wmId) {
        return server.posts.stream().filter(p -> wmId.equals(str(p, "wmId"))).findFirst().get();
    }

    /** Another user posts in the circle, as the app's ask screen does (multipart, photos as "files"). */
    private static String ask(JsonObject user, String fid, String type, String content, int photos) throws Exception {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fc_content", content).addFormDataPart("type", type)
                .addFormDataPart("wf_id", fid).addFormDataPart("wc_cid", id(user));
        for (int i = 0; i < photos; i++) {
            body.addFormDataPart("files", "p" + i + ".png",
                    RequestBody.create(MediaType.parse("image/png"), server.images.get("red.png")));
        }
        return call("askNote", body.build()).get("wmId").getAsString();
    }

    private static void form(String path, String... pairs) throws Exception {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.add(pairs[i], pairs[i + 1]);
        }
        call(path, body.build());
    }

    private static JsonObject call(String path, RequestBody body) throws Exception {
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.port() + "/work/factory/" + path)
                .post(body).build();
        try (Response response = http.newCall(request).execute()) {
            JsonObject reply = JsonParser.parseString(response.body().string()).getAsJsonObject();
            assertEquals(reply.toString(), 200, reply.get("status").getAsInt());
            return reply.get("data").isJsonObject() ? reply.getAsJsonObject("data") : null;
        }
    }
}
