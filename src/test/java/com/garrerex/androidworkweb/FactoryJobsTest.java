/*
 * Drives the flows for the factory list, search, detail, follow, sign-up, SMS registration and
 * login, and customer-service calls through real activities under Robolectric. Expected names,
 * salaries, labels and counts come from `server.factories`, and the server's stored users and
 * signups are checked alongside the screens. Login goes through LoginDailog. `askCode` opens the
 * dialog and asks for a code, then `submit` types in the code `server.codeFor` returns and taps
 * register or login. Because of this, a test registers first and logs in from a second dialog.
 */
package com.garrerex.androidworkweb;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.activity.MyAgentActivity;
import com.garrerex.androidworkweb.activity.MyCareActivity;
import com.garrerex.androidworkweb.utils.Myapplaction;
import com.garrerex.androidworkweb.view.AgentDailog;
import com.garrerex.androidworkweb.view.LoginDailog;
import com.garrerex.androidworkweb.view.view.SwipeRefreshLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1-7: factories list, search, detail, follow, sign-up, SMS login, customer service. */
public class FactoryJobsTest extends AppTestBase {
    @Test
    public void browseRefreshAndLoadMore() throws Exception {
        // Page 1 shows 10 factories and page 2 appends the next 2, so the list moves from
        // `seedNames(10)` to `seedNames(12)`.
        MainActivity main = startMain();
        RecyclerView list = firstPage(main);
        assertEquals(seedNames(10), names(list));
        assertEquals(salary(server.factories.get(0)), text(list.getChildAt(0), R.id.salary_range));

        // scrolled to the end: page 2 is appended
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        // Scrolling far past the end triggers loading more. The wait also needs `isLoading` to be
        // false, so the names are read after page 2 has been appended.
        list.scrollBy(0, 100000);
        waitUntil("page 2", () -> itemCount(list) == 12 && !refresh.isLoading());
        assertEquals(seedNames(12), names(list));

        // pull to refresh: page 1 only again; a drag up at its end loads page 2 again
        pullDown(refresh);
        // Refreshing replaces the rows rather than appending them, so the count drops back from 12
        // to 10.
        waitUntil("page 1 again", () -> itemCount(list) == 10 && !refresh.isRefreshing());
        assertEquals(seedNames(10), names(list));
        pullUp(refresh);
        waitUntil("page 2 again", () -> itemCount(list) == 12);
    }

    @Test
    public void searchLoadedFactoriesByNameAndLabel() {
        MainActivity main = startMain();
        RecyclerView list = firstPage(main);
        EditText search = main.findViewById(R.id.searchview);
        String name = str(server.factories.get(8), "wfName");
        // Two characters from the middle of factory 8's name. Filtering by substring must leave
        // only that factory, and the name needs at least four characters.
        search.setText(name.substring(2, 4));
        idle();
        // Filtering works on rows already loaded, so running idle once is enough and no network
        // wait is needed.
        assertEquals(List.of(name), names(list));

        // a label that matches on page 1 and page 2: the next page, loaded while it is typed, adds its matches
        search.setText("包住");
        idle();
        // The factories among the first 12 whose labels contain "包住". Only the last of them must
        // lie on page 2; for example, with matches at indices 1, 4 and 11, the filtered page 1
        // shows the first two.
        List<String> byLabel = server.factories.subList(0, 12).stream().filter(f -> str(f, "wfLable").contains("包住"))
                .map(f -> str(f, "wfName")).collect(Collectors.toList());
        assertEquals(byLabel.subList(0, byLabel.size() - 1), names(list));
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        list.scrollBy(0, 100000);
        // Scrolling while the filter is set still starts loading the next page straight away, and
        // its matches join the filtered rows.
        assertTrue(refresh.isLoading());
        waitUntil("page 2", () -> !refresh.isLoading());
        assertEquals(byLabel, names(list));

        // Clearing the filter shows every loaded row, which is both pages.
        search.setText("");
        idle();
        assertEquals(seedNames(12), names(list));
    }

    @Test
    public void detailShowsFactoryAndSubsidies() {
        MainActivity main = startMain();
        DetailActivity detail = openDetail(main, 0);
        JsonObject f = server.factories.get(0);
        assertEquals(str(f, "wfName"), detail.getSupportActionBar().getTitle());
        assertEquals(salary(f), text(detail, R.id.gongzi_text));
        assertEquals(str(f, "wfSalaryDesc"), text(detail, R.id.salary_info));
        assertEquals(str(f, "wfWorkDesc"), text(detail, R.id.work_info));
        assertEquals(str(f, "wfDesc"), text(detail, R.id.company_info));
        ViewPager pager = detail.findViewById(R.id.detail_vp);
        assertEquals(f.getAsJsonArray("images").size() - 1, pager.getAdapter().getCount());
        waitUntil("first image", () -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals(str(f, "wfLable").replace(',', '\n'), text(detail, R.id.label_layout)); // one label a line

        // subsidies: the first one's period as text, the last one's amount, today's countdown
        JsonArray subsidies = f.getAsJsonArray("subsidies");
        JsonObject first = subsidies.get(0).getAsJsonObject();
        long start = first.get("effectivetimestart").getAsLong(), end = first.get("effectivetimeend").getAsLong();
        // The period is the first subsidy's start date as yyyy-MM-dd in the default time zone,
        // plus the whole days between start and end. For example, a span of 30 × 86400000 ms gives
        // "入职满30天".
        String period = "自" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(start)) + "起入职满" + (end - start) / 86400000 + "天,即可领取";
        waitUntil("subsidies", () -> text(detail, R.id.subsidy_detail_text).equals(period));
        assertEquals(str(subsidies.get(subsidies.size() - 1).getAsJsonObject(), "smoney") + "元", text(detail, R.id.subsidy_value));
        // Passing the text as the assertion message makes a failure show what the countdown
        // actually read.
        assertTrue(text(detail, R.id.count_down), text(detail, R.id.count_down).matches("\\d+:\\d+:\\d+"));

        // The panel starts hidden; each tap on find_subsidy toggles it and flips the link's text
        // between showing and hiding.
        View panel = detail.findViewById(R.id.subsidy_layout);
        assertEquals(View.GONE, panel.getVisibility());
        detail.findViewById(R.id.find_subsidy).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("隐藏企业全部补贴>", text(detail, R.id.find_subsidy));
        detail.findViewById(R.id.find_subsidy).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals("查看企业全部补贴>", text(detail, R.id.find_subsidy));

        // a factory without subsidies says so
        int none = 0;
        // The first factory in server.factories whose subsidies array is empty.
        while (server.factories.get(none).getAsJsonArray("subsidies").size() > 0) {
            none++;
        }
        DetailActivity other = openDetail(main, none);
        waitUntil("no subsidies", () -> text(other, R.id.subsidy_detail_text).equals("该企业暂无补贴活动"));
    }

    @Test
    public void followShowsInMyFollowsAndUnfollow() throws Exception {
        loggedIn("关注者");
        MainActivity main = startMain();
        DetailActivity detail = openDetail(main, 1);
        String fname = str(server.factories.get(1), "wfName");
        // The heart shows like when not followed and like_select when followed; the "heart"
        // message labels a failure.
        assertEquals("heart", R.mipmap.like, heartIcon(detail));
        shadowOf(detail).clickMenuItem(R.id.action_like);
        assertEquals("关注成功", toast());
        assertEquals("heart", R.mipmap.like_select, heartIcon(detail));

        MyCareActivity care = openMyFollows(main);
        RecyclerView rows = care.findViewById(R.id.recycle_list);
        // My follows lists exactly the one factory just followed.
        assertEquals(List.of(fname), rowTexts(rows, R.id.my_care_text));

        // opened from my follows it still shows as followed; the heart now unfollows
        rows.getChildAt(0).performClick();
        DetailActivity again = started(care, DetailActivity.class);
        assertEquals(fname, again.getSupportActionBar().getTitle());
        assertEquals("heart", R.mipmap.like_select, heartIcon(again));
        shadowOf(again).clickMenuItem(R.id.action_like);
        assertEquals("取消关注", toast());
        assertEquals("heart", R.mipmap.like, heartIcon(again));
        // A fresh MyCareActivity opened after unfollowing lists nothing.
        assertEquals(List.of(), rowTexts(openMyFollows(main).findViewById(R.id.recycle_list), R.id.my_care_text));
    }

    @Test
    public void signUpFromDetailAfterLoggingInThere() {
        // A new phone, so no user with it is stored yet.
        String phone = newPhone();
        MainActivity main = startMain();
        DetailActivity detail = openDetail(main, 3);
        JsonObject f = server.factories.get(3);
        int before = f.get("countNum").getAsInt();
        View signUp = detail.findViewById(R.id.free_baomin_btn);

        // not logged in: the login dialog; register there, then log in from a second one
        submit(askCode(signUp, "报名者", phone, "发送验证码成功"), "报名者", phone, R.id.regist_btn);
        // `askCode` waited for the send-success toast, and `submit` typed in the code the server
        // issued for this phone.
        waitForToast("注册成功!");
        submit(open(signUp), "报名者", phone, R.id.login_btn);
        waitUntil("login", () -> Myapplaction.getInstantce().islogin(app));
        // The stored user's wcId is the key under which server.signups records this user's
        // sign-ups.
        String wcId = str(stored(server.users, "wcIphone", phone), "wcId");

        signUp.performClick();
        waitForToast("报名成功，稍后经纪人将与您联系,请保持电话畅通");
        // A successful sign-up finishes the detail screen.
        assertTrue(detail.isFinishing());
        // The server's countNum on the factory object rises by exactly one.
        assertEquals(before + 1, f.get("countNum").getAsInt());
        assertEquals(str(f, "wfId"), str(server.signups.get(wcId).get(0), "wfId"));

        // a second sign-up for the same factory is refused and the screen stays
        DetailActivity again = openDetail(main, 3);
        // A refused second sign-up leaves both countNum and the sign-up list as they were.
        again.findViewById(R.id.free_baomin_btn).performClick();
        waitForToast("您已报名过该工厂");
        assertFalse(again.isFinishing());
        assertEquals(before + 1, f.get("countNum").getAsInt());
        assertEquals(1, server.signups.get(wcId).size());
    }

    @Test
    public void registerAndLoginFromFactoriesFab() {
        String phone = newPhone();
        MainActivity main = startMain();
        firstPage(main);
        main.findViewById(R.id.fab_agent).performClick();
        // Before login no agent is known, so the agent line stays hidden.
        assertEquals(View.GONE, agentDialog().findViewById(R.id.agent_phone).getVisibility());

        View fab = main.findViewById(R.id.fab_recomond);
        LoginDailog dialog = open(fab);
        View code = dialog.findViewById(R.id.sign_code_btn);
        code.performClick();
        assertEquals("请输入用户名", toast());
        // The name is set and the phone left empty, so the phone check is the one that fires.
        fill(dialog, "工友甲", "", null);
        code.performClick();
        assertEquals("请输入手机号码", toast());
        fill(dialog, "工友甲", phone, null);
        // With a name and phone but no code, registering is refused before anything reaches the
        // server.
        dialog.findViewById(R.id.regist_btn).performClick();
        assertEquals("请输入验证码", toast());
        fill(dialog, "工友甲", "1380013800", null); // ten digits: no code is sent
        code.performClick();
        waitForToast("发送验证码失败，请检查网络重试");
        // Advancing 60 seconds lets the button's countdown run out, so the next tap is accepted.
        idle(60000); // the button's countdown
        fill(dialog, "工友甲", phone, null);
        code.performClick();
        waitForToast("验证码发送成功");
        // The code button stays disabled while its countdown runs after a successful send.
        assertFalse(code.isEnabled());

        // a wrong code is refused
        String right = server.codeFor(phone);
        // The wrong code is chosen so that it can never equal the right one, whatever the server
        // issued.
        fill(dialog, "工友甲", phone, right.equals("000000") ? "111111" : "000000");
        dialog.findViewById(R.id.regist_btn).performClick();
        waitForToast("注册失败!");
        // A refused registration stores no user for the phone.
        assertNull(stored(server.users, "wcIphone", phone));

        // the right code registers, and the registration logs in
        LoginDailog again = submit(open(fab), "工友甲", phone, R.id.regist_btn);
        // Registering with the right code also logs in and closes the dialog.
        waitUntil("logged in", () -> Myapplaction.getInstantce().islogin(app));
        assertFalse(again.isShowing());
        JsonObject user = stored(server.users, "wcIphone", phone);
        assertEquals("工友甲", str(user, "wcName"));
        // The Me tab (index 3) shows the stored name and phone.
        selectTab(main, 3);
        assertEquals("工友甲", text(main, R.id.username));
        assertEquals(phone, text(main, R.id.user_phone));

        // the agent the login brought is in the customer service dialog
        selectTab(main, 0);
        // The agent arrives asynchronously after login; the dialog is opened only once it is set.
        waitUntil("agent", () -> Myapplaction.getInstantce().getAgent() != null);
        main.findViewById(R.id.fab_agent).performClick();
        assertEquals(agentLine(agentOf(user)), text(agentDialog().findViewById(R.id.agent_phone)));
    }

    @Test
    public void registerFromMeHeadShowsNameAndPhone() {
        String phone = newPhone();
        MainActivity main = startMain();
        selectTab(main, 3);
        // Logged out, Me shows the login prompt and hides the my-follows entry (my_option5).
        assertEquals("马上登录", text(main, R.id.login_text));
        assertEquals(View.GONE, main.findViewById(R.id.my_option5).getVisibility());
        View head = main.findViewById(R.id.user_head);
        // Passing a null toast makes `askCode` wait for the app's cookie to be set, not for a
        // toast.
        submit(askCode(head, "工友乙", phone, null), "工友乙", phone, R.id.regist_btn);
        waitUntil("Me shows the user", () -> main.findViewById(R.id.username).getVisibility() == View.VISIBLE);
        assertEquals("工友乙", text(main, R.id.username));
        assertEquals(phone, text(main, R.id.user_phone));
        assertEquals(View.VISIBLE, main.findViewById(R.id.my_option5).getVisibility());
    }

    @Test
    public void loginFromMoneyAssistNeedsARegisteredPhone() {
        String phone = newPhone();
        MainActivity main = startMain();
        selectTab(main, 2);
        View agentButton = main.findViewById(R.id.my_agent_btn);
        // Logging in with a phone that has no registration fails.
        submit(askCode(agentButton, "工友丙", phone, "发送验证码成功"), "工友丙", phone, R.id.login_btn);
        waitForToast("登陆失败!");
        submit(open(agentButton), "工友丙", phone, R.id.regist_btn);
        waitForToast("注册成功!");
        submit(open(agentButton), "工友丙", phone, R.id.login_btn);
        waitUntil("logged in", () -> Myapplaction.getInstantce().islogin(app));
        agentButton.performClick();
        // Once logged in, the agent button opens MyAgentActivity.
        started(main, MyAgentActivity.class);
    }

    @Test
    public void customerServiceDialogCalls() throws Exception {
        // The agent comes from the logged-in user, so both numbers in the dialog can be checked.
        JsonObject agent = agentOf(loggedIn("来电者"));
        MainActivity main = startMain();
        waitUntil("agent", () -> Myapplaction.getInstantce().getAgent() != null);
        View fab = main.findViewById(R.id.fab_agent);
        fab.performClick();
        assertEquals("官方客服：400-0000000", text(agentDialog().findViewById(R.id.authority_phone)));
        assertEquals(agentLine(agent), text(agentDialog().findViewById(R.id.agent_phone)));
        agentDialog().findViewById(R.id.authority_phone).performClick();
        // Without the call permission, a tap shows the settings hint and requests CALL_PHONE. The
        // next started activity is that permission request, not a dial.
        assertEquals("请从设置->应用管理->打工无忧网->权限中打开电话权限", toast());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(main).getNextStartedActivity().getAction()); // no call

        // With the permission granted, each number in the dialog places a call to its tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        fab.performClick();
        agentDialog().findViewById(R.id.authority_phone).performClick();
        assertCall(main, "tel:400-0000000");
        fab.performClick();
        agentDialog().findViewById(R.id.agent_phone).performClick();
        assertCall(main, "tel:" + str(agent, "aphone"));

        DetailActivity detail = openDetail(main, 0);
        detail.findViewById(R.id.consute_btn).performClick();
        // The detail screen's consult button opens the same kind of dialog with a different
        // official number but the same agent line.
        assertEquals("官方客服：400-0123456", text(agentDialog().findViewById(R.id.authority_phone)));
        assertEquals(agentLine(agent), text(agentDialog().findViewById(R.id.agent_phone)));
        agentDialog().findViewById(R.id.agent_phone).performClick();
        assertCall(detail, "tel:" + str(agent, "aphone"));
    }

    // ---------------------------------------------------------------- helpers

    private static String salary(JsonObject f) {
        // For example, a minimum of 3000 and a maximum of 5000 give "3000-5000元", the format both
        // the list row and the detail use.
        return str(f, "wfSalaryMin") + "-" + str(f, "wfSalaryMax") + "元";
    }

    /** The names the list's rows show. */
    private static List<String> names(RecyclerView list) {
        // Reads fac_name from each row the list shows.
        return rowTexts(list, R.id.fac_name);
    }

    private static MyCareActivity openMyFollows(MainActivity main) {
        selectTab(main, 3);
        // my_option5 on the Me tab is the my-follows entry, shown only when logged in.
        main.findViewById(R.id.my_option5).performClick();
        MyCareActivity care = started(main, MyCareActivity.class);
        idle();
        return care;
    }

    /** The resource the action bar's heart shows. */
    private static int heartIcon(Activity activity) {
        // Running idle first lets the menu's pending update apply before the icon is read.
        idle();
        ActionMenuItemView heart = activity.findViewById(R.id.action_like);
        // The icon's drawable is traced back to the resource it was created from.
        return shadowOf(heart.getItemData().getIcon()).getCreatedFromResId();
    }

    private static AgentDailog agentDialog() {
        return dialog(AgentDailog.class);
    }

    /** Taps the view and returns the login dialog it opens. */
    private static LoginDailog open(View opener) {
        opener.performClick();
        return dialog(LoginDailog.class);
    }

    /** Opens the login dialog and gets a code for the phone (waiting for the reply's toast, if any). */
    private static LoginDailog askCode(View opener, String name, String phone, String toast) {
        LoginDailog dialog = open(opener);
        fill(dialog, name, phone, null);
        dialog.findViewById(R.id.sign_code_btn).performClick();
        // With no expected toast, a set cookie shows that the reply to the code request has
        // arrived.
        waitUntil("code", () -> toast == null ? Myapplaction.getInstantce().getCookie() != null : toast.equals(toast()));
        return dialog;
    }

    /** Types name, phone and the code the SMS brought, and taps the button. */
    private static LoginDailog submit(LoginDailog dialog, String name, String phone, int button) {
        // Types in the code the server issued for this phone, then taps register or login.
        fill(dialog, name, phone, server.codeFor(phone));
        dialog.findViewById(button).performClick();
        return dialog;
    }

    private static void fill(Dialog dialog, String name, String phone, String code) {
        ((EditText) dialog.findViewById(R.id.user_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.user_phone)).setText(phone);
        // A null code leaves the code field as it was, so a code typed earlier stays in the
        // dialog.
        if (code != null) {
            ((EditText) dialog.findViewById(R.id.sign_code)).setText(code);
        }
    }

    private static String agentLine(JsonObject agent) {
        // For example, an agent with aname A and aphone P gives "经纪人A:P".
        return "经纪人" + str(agent, "aname") + ":" + str(agent, "aphone");
    }
}
