/*
 * Drives the workers' circle screens through real activities under Robolectric, with the shared
 * `server` object behind them. Each test first seeds posts, comments and praises by calling the
 * server's endpoints directly. It then opens MainActivity or a FactoryCircleActivity, selects a
 * type tab and compares the rows against what `server.posts` holds. `page` links a tab index to
 * its list by finding the BaseFactoryAllFragment whose "postion" argument equals the tab's text.
 * `ask` builds the multipart upload that creates a post. Expected counts and dates are computed
 * from the server's stored posts, so posts that are already stored do not break the checks.
 */
package com.garrerex.androidworkweb;

import android.Manifest;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.activity.FactoryCircleActivity;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.activity.MyQuestionActivity;
import com.garrerex.androidworkweb.fragment.BaseFactoryAllFragment;
import com.garrerex.androidworkweb.view.pickphotoview.PickPhotoActivity;
import com.garrerex.androidworkweb.view.view.SwipeRefreshLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8-11: the workers' circle by type, comments and praises, asking a question, my questions. */
public class CircleJobsTest extends AppTestBase {
    /**
     * The pay post carries two photos, one comment and one praise, all from a second user. A later
     * post with no photos pushes it to row 1, because the list shows the newest post first.
     */
    @Test
    public void circleTabListsPostsByType() throws Exception {
        JsonObject author = register("工友甲", newPhone());
        JsonObject fan = register("工友乙", newPhone());
        JsonObject factory = server.factories.get(0);
        String pay = ask(author, id(factory), "晒工资", "这个月工资到账了", 2);
        // The comment and the praise go straight to the endpoints under the fan's id, so the row's
        // discussion and praise lines come from stored data, not from taps.
        call("/work/factory/replayNote", "wc_id", id(fan), "wc_name", "工友乙", "replay_content", "真不错", "wm_id", pay);
        call("/work/factory/clickPraise", "wc_id", id(fan), "wm_id", pay);
        ask(author, id(factory), "问情况", "厂里加班多吗", 0);

        MainActivity main = startMain();
        // Tab 1 of MainActivity holds the circle; page 0 inside it lists every type.
        selectTab(main, 1);
        RecyclerView all = page(main, 0);
        // Rows arrive asynchronously; waiting until row 0 shows the newest post also makes sure
        // the list is filled before row 1 is read.
        waitUntil("the newest post", () -> "厂里加班多吗".equals(text(row(all, 0), R.id.msg)));
        View row = row(all, 1);
        assertEquals("工友甲", text(row, R.id.user_name));
        assertEquals(str(factory, "wfName"), text(row, R.id.fc_name));
        assertEquals("这个月工资到账了", text(row, R.id.msg));
        long created = post(pay).get("createtime").getAsLong();
        // The expected label is built from the stored createtime in milliseconds, formatted with
        // FORMAT_SHOW_DATE, so the check does not depend on the test's clock.
        assertEquals(DateUtils.formatDateTime(main, created, DateUtils.FORMAT_SHOW_DATE) + "发表", text(row, R.id.creat_time));
        assertEquals(View.VISIBLE, row.findViewById(R.id.imag_layout1).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.imag_layout2).getVisibility());
        assertEquals("工友乙:真不错", text(row, R.id.discuss_layout));
        // With one praiser the line is that praiser's name followed by the count, so "工友乙" plus
        // "等1人觉得很赞".
        assertEquals("工友乙,等1人觉得很赞", text(row, R.id.zan_list));

        // Page 3 is the pay-post tab; the pay post added above is the newest of its type, so it
        // leads.
        RecyclerView pays = page(main, 3);
        waitUntil("the pay posts", () -> "这个月工资到账了".equals(text(row(pays, 0), R.id.msg)));
        // A page holds at most 10 rows, and `count(null, ...)` counts pay posts across all
        // factories. For example, 14 stored pay posts expect 10 rows, while 3 expect 3.
        assertEquals(Math.min(10, count(null, "晒工资")), itemCount(pays));
    }

    /**
     * The factory chosen has no "晒妹子" posts, so its page 4 must show the empty view. Eleven "问吃住"
     * posts fill page 1 with 10 and leave one for page 2.
     */
    @Test
    public void factoryCircleRefreshesPagesAndShowsEmptyType() throws Exception {
        loggedIn("小王");
        JsonObject author = register("工友丙", newPhone());
        int k = 0;
        // Scans server.factories from index 0 and stops at the first factory with no posts of that
        // type.
        while (count(id(server.factories.get(k)), "晒妹子") > 0) {
            k++;
        }
        JsonObject factory = server.factories.get(k);
        for (int i = 1; i <= 11; i++) {
            ask(author, id(factory), "问吃住", "吃住" + i, 0);
        }
        // The same index k serves as both the row tapped in the main list and the factory's
        // position in server.factories.
        FactoryCircleActivity circle = openCircle(k);
        assertEquals(str(factory, "wfName"), circle.getSupportActionBar().getTitle().toString());

        // Page 2 is the "问吃住" tab; newest first, so "吃住11" is on top.
        RecyclerView eat = page(circle, 2);
        waitUntil("page 1", () -> "吃住11".equals(text(row(eat, 0), R.id.msg)));
        assertEquals(10, itemCount(eat));
        assertEquals(str(factory, "wfName"), text(row(eat, 0), R.id.fc_name));

        // `total` includes any posts of that type already stored for the factory, so page 2 ends
        // at min(20, total). With only these 11 posts that is 11 rows, and row 10 holds "吃住1".
        int total = count(id(factory), "问吃住");
        // The list's parent is the app's own SwipeRefreshLayout, which handles both pulling up for
        // the next page and pulling down to refresh.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) eat.getParent();
        pullUp(refresh);
        waitUntil("page 2", () -> itemCount(eat) == Math.min(20, total));
        assertEquals("吃住1", text(row(eat, 10), R.id.msg));
        pullUp(refresh); // past the last page: the rows stay
        // `isLoading` turning false shows that the empty reply for page 3 has been handled before
        // the row count is checked.
        waitUntil("the last page", () -> !refresh.isLoading());
        assertEquals(Math.min(20, total), itemCount(eat));
        assertEquals(View.GONE, empty(eat).getVisibility());

        ask(author, id(factory), "问吃住", "刚发的", 0);
        // Pulling down replaces the list with a fresh page 1 rather than appending to it, so it
        // goes back to 10 rows with the new post on top, not 21.
        pullDown(refresh);
        waitUntil("the refreshed page", () -> "刚发的".equals(text(row(eat, 0), R.id.msg)));
        assertEquals(10, itemCount(eat));

        // Page 4 is the "晒妹子" tab, which this factory has no posts for.
        RecyclerView sister = page(circle, 4);
        waitUntil("the empty view", () -> empty(sister).getVisibility() == View.VISIBLE);
        assertEquals(0, itemCount(sister));
    }

    /**
     * Logged out, a comment sends nothing and a praise only shows a toast. Logged in, both reach
     * the server and appear in the row. Newer posts then push this one down, to check that rows do
     * not keep an older post's praises or pictures.
     */
    @Test
    public void commentAndPraiseAPost() throws Exception {
        JsonObject author = register("老李", newPhone());
        String wm = ask(author, id(server.factories.get(0)), "问吃住", "食堂怎么样", 3);
        MainActivity main = startMain();
        selectTab(main, 1);
        RecyclerView all = page(main, 0);
        waitUntil("the post", () -> "食堂怎么样".equals(text(row(all, 0), R.id.msg)));
        comment(row(all, 0), "没登录也评论"); // logged out: nothing is sent
        row(all, 0).findViewById(R.id.zan).performClick();
        // Only the praise tap's toast is checked here; the logged-out comment is shown to be
        // dropped later, when commentList holds only the logged-in one.
        assertEquals("请先登录", toast());

        JsonObject me = loggedIn("小张");
        comment(row(all, 0), "挺好的");
        waitForToast("评论成功");
        waitUntil("the comment", () -> "小张:挺好的".equals(text(row(all, 0), R.id.discuss_layout)));
        // `by` is the author fragment the server stores in both commentList and praiseList
        // entries. The lists are compared as exact JSON strings, so key order and any extra field
        // matter.
        String by = "\"wcId\":\"" + id(me) + "\",\"wcName\":\"小张\"";
        assertEquals("[{" + by + ",\"replayContent\":\"挺好的\"}]", post(wm).get("commentList").toString());

        row(all, 0).findViewById(R.id.zan).performClick();
        waitUntil("the praise", () -> "小张,等1人觉得很赞".equals(text(row(all, 0), R.id.zan_list)));
        ImageView zan = row(all, 0).findViewById(R.id.zan);
        // After praising, the heart switches to zan_creat and the button is disabled, so this row
        // cannot send a second praise.
        assertEquals(R.mipmap.zan_creat, shadowOf(zan.getDrawable()).getCreatedFromResId());
        assertFalse(zan.isEnabled());
        assertEquals("[{" + by + "}]", post(wm).get("praiseList").toString());

        // newer posts move each post down a row: a row shows its own post's praises and pictures only
        ViewGroup pictures = row(all, 0).findViewById(R.id.imag_layout1);
        // Waits for the third picture of the three-photo post to load. The later null check on the
        // same slot then shows the slot was cleared for the new post, not merely still loading.
        waitUntil("the pictures", () -> ((ImageView) pictures.getChildAt(2)).getDrawable() != null);
        // This one-photo post becomes row 0 after the refresh. That row must show the default
        // heart, an enabled button, no praise line and an empty third slot.
        ask(author, id(server.factories.get(0)), "问吃住", "一张图", 1);
        pullDown((SwipeRefreshLayout) all.getParent());
        waitUntil("the newer post", () -> "一张图".equals(text(row(all, 0), R.id.msg)));
        zan = row(all, 0).findViewById(R.id.zan);
        assertEquals(R.mipmap.like, shadowOf(zan.getDrawable()).getCreatedFromResId());
        assertTrue(zan.isEnabled());
        assertEquals("", text(row(all, 0), R.id.zan_list));
        assertNull(((ImageView) ((ViewGroup) row(all, 0).findViewById(R.id.imag_layout1)).getChildAt(2)).getDrawable());
        // A post without photos hides the whole first picture row.
        ask(author, id(server.factories.get(0)), "问吃住", "没有图", 0);
        pullDown((SwipeRefreshLayout) all.getParent());
        waitUntil("the newest post", () -> "没有图".equals(text(row(all, 0), R.id.msg)));
        assertEquals(View.GONE, row(all, 0).findViewById(R.id.imag_layout1).getVisibility());
    }

    @Test
    public void askWithPhotosFromAFactoryCircle() throws Exception {
        JsonObject me = loggedIn("小刘");
        FactoryCircleActivity circle = openCircle(1);
        tapMenu(circle, "我要提问");
        MyQuestionActivity ask = started(circle, MyQuestionActivity.class);

        // Stores the post count so the test can later show that picking photos alone stores
        // nothing.
        int posts = server.posts.size();
        // The checks run in order: with empty text the content toast comes first, and only once
        // text is typed is the missing type reported.
        tapMenu(ask, "发表");
        assertEquals("请输入提问内容", toast());
        ((EditText) ask.findViewById(R.id.edit_area)).setText("宿舍几人间？");
        tapMenu(ask, "发表");
        assertEquals("请选择分类标签", toast());
        ask.findViewById(R.id.ask_eat_stay).performClick();

        // three real pictures, offered to the picker through MediaStore
        MediaStoreStandIn media = MediaStoreStandIn.install();
        // Each image's bytes come from server.images and are written to the activity's cache dir;
        // the path is then added to `media.photos`.
        for (String name : new String[]{"red.png", "blue.png", "green.png"}) {
            File file = new File(ask.getCacheDir(), "photo_" + name);
            Files.write(file.toPath(), server.images.get(name));
            media.photos.add(file.getPath());
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ask.findViewById(R.id.insert_image).performClick();
        // Robolectric records the picker intent but does not start the activity, so the picker is
        // built by hand from that intent. Its result is then fed back with the same intent through
        // `receiveResult`.
        Intent pick = shadowOf(ask).getNextStartedActivity();
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick).setup().get();
        RecyclerView grid = find(picker.getWindow().getDecorView(), RecyclerView.class);
        // Two grid rows are picked, so the done item reads "完成(2/9)": the pick count against a
        // limit of nine.
        row(grid, 1).performClick();
        row(grid, 2).performClick();
        tapMenu(picker, "完成(2/9)");
        shadowOf(ask).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(2, itemCount(ask.findViewById(R.id.select_photo_list)));
        assertEquals(posts, server.posts.size());

        tapMenu(ask, "发表");
        waitForToast("提问成功");
        FactoryCircleActivity mine = started(ask, FactoryCircleActivity.class);
        assertEquals("我的提问", mine.getSupportActionBar().getTitle().toString());
        RecyclerView all = page(mine, 0);
        waitUntil("my question", () -> "宿舍几人间？".equals(text(row(all, 0), R.id.msg)));
        assertEquals(View.VISIBLE, row(all, 0).findViewById(R.id.imag_layout1).getVisibility());
        // The last element of server.posts is the newest stored post, which here is the one just
        // sent.
        JsonObject post = server.posts.get(server.posts.size() - 1);
        assertEquals(id(me), str(post, "wcId"));
        assertEquals(id(server.factories.get(1)), str(post, "wfId"));
        assertEquals("问吃住", str(post, "type"));
        assertEquals(2, post.getAsJsonArray("images").size());
        for (JsonElement image : post.getAsJsonArray("images")) { // the picked PNGs, compressed to JPEG
            // Stripping the BackendServer.IMAGES prefix from each stored image path gives the key
            // the upload was saved under in server.images.
            String name = image.getAsString().substring(backend.BackendServer.IMAGES.length());
            assertTrue(name.endsWith(".jpg") && server.images.get(name).length > 0);
        }
    }

    /**
     * Two posts by me in different factories and types, plus one by another user. The "my
     * questions" screen must list only mine, split per type tab.
     */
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
        // The "我要提问" menu item is not shown on the "my questions" screen.
        assertNull(shown(mine, "我要提问"));

        // The tabs are, in order: all, "问情况", "问吃住", "晒工资", "晒妹子". Newest first, so the all tab
        // lists "我晒的工资" above "我问的情况".
        String[][] shown = {{"我晒的工资", "我问的情况"}, {"我问的情况"}, {}, {"我晒的工资"}, {}};
        for (int t = 0; t < shown.length; t++) {
            RecyclerView list = page(mine, t);
            String texts = String.join("\n", shown[t]);
            // For a tab with no expected posts, `msgs` is "" and the empty view must also be
            // visible, so a page that has not loaded yet cannot pass as empty.
            waitUntil("my posts", () -> texts.equals(msgs(list))
                    && (!texts.isEmpty() || empty(list).getVisibility() == View.VISIBLE));
        }
    }

    /** Main, the factory in that row of page 1, its question button: the factory's circle. */
    private FactoryCircleActivity openCircle(int row) {
        // `row` is used as an index into the first page of MainActivity's factory list.
        DetailActivity detail = openDetail(startMain(), row);
        detail.findViewById(R.id.question_btn).performClick();
        return started(detail, FactoryCircleActivity.class);
    }

    private static void comment(View row, String text) {
        ((EditText) row.findViewById(R.id.comment_edit)).setText(text);
        row.findViewById(R.id.comment_btn).performClick();
    }

    /** Selects the circle's tab at that index; its page's list, once the page has its view. */
    private static RecyclerView page(AppCompatActivity activity, int index) {
        // Selecting the tab comes first, so that its page fragment gets created and its view
        // inflated.
        TabLayout.Tab tab = ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(index);
        tab.select();
        // A one-element array lets the lambda pass the found view out, since lambdas may only
        // capture effectively final locals.
        View[] found = new View[1];
        waitUntil("the page " + tab.getText(), () -> {
            // Starts from the top-level fragments and adds the child fragments of each host that
            // has a view.
            List<Fragment> fragments = new ArrayList<>(activity.getSupportFragmentManager().getFragments());
            for (Fragment host : activity.getSupportFragmentManager().getFragments()) {
                if (host.getView() != null) { // the circle tab's pages are its children
                    fragments.addAll(host.getChildFragmentManager().getFragments());
                }
            }
            // A page matches when its "postion" argument equals the tab's text and its view
            // exists. If several match, the last one in the list is used.
            for (Fragment f : fragments) {
                if (f instanceof BaseFactoryAllFragment && f.getView() != null
                        && tab.getText().toString().equals(f.getArguments().getString("postion"))) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        // The page's posts live in friend_list inside that fragment's view.
        return found[0].findViewById(R.id.friend_list);
    }

    private static View empty(RecyclerView list) {
        // The empty layout is looked up from the list's grandparent, the view that holds the
        // refresh layout.
        return ((View) list.getParent().getParent()).findViewById(R.id.empty_layout);
    }

    /** The texts of all the list's posts, one a line. */
    private static String msgs(RecyclerView list) {
        return String.join("\n", rowTexts(list, R.id.msg));
    }

    private static String id(JsonObject o) {
        // Users carry "wcId" and factories carry "wfId"; an object with both gives wcId.
        return str(o, o.has("wcId") ? "wcId" : "wfId");
    }

    /** How many posts of that type the stand-in holds (in that factory, unless null). */
    private static int count(String fid, String type) {
        // A null fid counts posts of that type across every factory.
        return (int) server.posts.stream().filter(p -> type.equals(str(p, "type"))
                && (fid == null || fid.equals(str(p, "wfId")))).count();
    }

    private static JsonObject post(String wmId) {
        // Finds the stored post whose "wmId" equals the id that `ask` returned.
        return stored(server.posts, "wmId", wmId);
    }

    /** Another user posts in the circle, as the app's ask screen does (multipart, photos as "files"). */
    private static String ask(JsonObject user, String fid, String type, String content, int photos) throws Exception {
        // The form fields are fc_content, type, wf_id and wc_cid.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("fc_content", content).addFormDataPart("type", type)
                .addFormDataPart("wf_id", fid).addFormDataPart("wc_cid", id(user));
        for (int i = 0; i < photos; i++) {
            // Each photo is a "files" part named p0.png, p1.png and so on, all holding the red.png
            // bytes from server.images.
            body.addFormDataPart("files", "p" + i + ".png",
                    RequestBody.create(MediaType.parse("image/png"), server.images.get("red.png")));
        }
        // The reply's "wmId" identifies the new post for later lookups through `post`.
        return str(call("/work/factory/askNote", body.build()), "wmId");
    }
}
