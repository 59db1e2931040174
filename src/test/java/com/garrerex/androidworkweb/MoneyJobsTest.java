/*
 * Drives the app's third tab (index 2) and the screens it opens in Robolectric: the money summary
 * cards, the user's sign-up list with a payout countdown, inviting a friend by typing or from
 * contacts, the invited-friends list and the agent contact screen. Each test builds its data
 * through the test server's HTTP endpoints (signUp and invite call them) or by editing the
 * server's stored JSON records, then starts MainActivity and checks what the screens show. Child
 * activities started for a result are built by hand, and their results are fed back with
 * receiveResult. The nested Contacts provider serves a phone book from static rows that a test
 * sets before registering it.
 */
package com.garrerex.androidworkweb;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrerex.androidworkweb.activity.ContacterActivity;
import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.activity.InviteFriendActivity;
import com.garrerex.androidworkweb.activity.InviterActivity;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.activity.MyAgentActivity;
import com.garrerex.androidworkweb.activity.MyRecommendActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-16: money assist overview, my subsidies, inviting friends, my invited friends, my agent. */
public class MoneyJobsTest extends AppTestBase {

    @Test
    public void moneyAssistShowsLatestSubsidyAndLatestFriend() throws Exception {
        String cid = str(loggedIn("补贴卡"), "wcId");
        signUp(cid, 1);
        JsonObject latest = signUp(cid, 2);
        // Records are kept in sign-up order, so index 1 is the later sign-up; its wsStat 030
        // decides the counter text checked below.
        server.signups.get(cid).get(1).addProperty("wsStat", "030");
        invite(cid, "老朋友", newPhone());
        invite(cid, "新朋友", newPhone());
        // Only the newer friend's type changes, and the card must show the latest invitation, so
        // the 040 type decides the friend status text.
        friendOf(cid, "新朋友").addProperty("wfType", "040");

        MainActivity main = startMain();
        selectTab(main, 2);
        TextView counter = main.findViewById(R.id.butie_counter);
        TextView friendStatus = main.findViewById(R.id.recommend_counter);
        waitUntil("cards", () -> text(counter).equals("待打款") && text(friendStatus).equals("已打款"));
        assertEquals(str(latest, "wfName") + "·返费", text(main, R.id.factory_name_type));
        assertEquals(str(latest, "wsMoneyIn") + "元", text(main, R.id.butie_money));
        // While a record is shown, the top-factory offer text stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.subsidy_value).getVisibility());
        assertEquals("新朋友", text(main, R.id.recmoned_name));
        assertEquals(server.inviteReward + "元", text(main, R.id.recmoned_money));
        assertEquals(View.GONE, main.findViewById(R.id.recommend_value).getVisibility());
    }

    @Test
    public void moneyAssistWithoutRecordsOffersTopSubsidyFactory() throws Exception {
        // Reads the top-subsidy factory from the server, so the expected texts follow its data.
        JsonObject top = call("/work/factory/maxMoney");
        String name = str(top, "wfName");
        MainActivity out = startMain(); // logged out, the top subsidy factory is offered too
        selectTab(out, 2);
        waitUntil("top subsidy, logged out", () -> text(out, R.id.subsidy_value).contains(name));
        out.findViewById(R.id.sign_up_btn).performClick();
        // The sign-up button passes the factory name to DetailActivity as the fname extra.
        assertEquals(name, started(out, DetailActivity.class).getIntent().getStringExtra("fname"));

        // A new user with no sign-ups or invitations, so the offer replaces both record cards.
        loggedIn("无补贴");
        MainActivity main = startMain();
        selectTab(main, 2);
        TextView offer = main.findViewById(R.id.subsidy_value);
        waitUntil("top subsidy", () -> text(offer).contains(name)
                && main.findViewById(R.id.recommend_value).getVisibility() == View.VISIBLE);
        // The exact sentence, with the factory name and its subsidy amount filled in.
        assertEquals("宝宝们，现在入职" + name + "可以领取补贴" + str(top, "wsMoneyIn") + "元,这是工资之外的补贴哟", text(offer));
        assertEquals(View.GONE, main.findViewById(R.id.butie_layout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.recommend_detail_layout).getVisibility());

        main.findViewById(R.id.sign_up_btn).performClick();
        DetailActivity detail = started(main, DetailActivity.class);
        waitUntil("detail", () -> name.equals(text(detail, R.id.factory_name)));
        assertEquals(name, detail.getSupportActionBar().getTitle());
    }

    @Test
    public void mySubsidiesShowRecordsWithCountdownAndRefresh() throws Exception {
        String cid = str(loggedIn("我的补贴"), "wcId");
        signUp(cid, 4);
        signUp(cid, 5);
        long start = 1767225600000L + 12 * 3600000L; // 2026-01-01 noon UTC
        // Index 1 is the fid 5 sign-up and index 0 is the fid 4 one.
        JsonObject waiting = server.signups.get(cid).get(1);
        // The record changes are made while holding the server object's monitor, so any code
        // synchronized on it sees all of them or none.
        synchronized (server) {
            waiting.addProperty("wsStat", "020");
            waiting.addProperty("countDown", "3");
            waiting.addProperty("effectivetimestart", start);
            // The end is 26 h 30 min from now, (26*60+30)*60000 ms, so the countdown reads 1 day,
            // 2 hours and 2x minutes once a little time has passed.
            waiting.addProperty("effectivetimeend", System.currentTimeMillis() + ((24 + 2) * 60 + 30) * 60000L);
            server.signups.get(cid).get(0).addProperty("wsStat", "050");
        }

        MainActivity main = startMain();
        selectTab(main, 2);
        main.findViewById(R.id.subsidy_layout).performClick();
        MyRecommendActivity mine = started(main, MyRecommendActivity.class);
        RecyclerView list = mine.findViewById(R.id.my_rec_list);
        waitUntil("two records", () -> list.getChildCount() == 2);
        // The newer sign-up is listed first.
        View first = list.getChildAt(0);
        waitUntil("countdown", () -> !text(first, R.id.count_down).isEmpty());
        assertEquals(str(waiting, "wfName"), text(first, R.id.fac_name));
        assertEquals(str(waiting, "wsMoneyIn") + "元", text(first, R.id.money));
        assertEquals("审核中", text(first, R.id.status));
        // Entry time is effectivetimestart formatted as a date for the device locale.
        assertEquals(DateUtils.formatDateTime(mine, start, DateUtils.FORMAT_SHOW_DATE), text(first, R.id.entry_time));
        // The [23] minute digit allows for the time between setting the end and the first tick.
        assertTrue(text(first, R.id.count_down), text(first, R.id.count_down).matches("距离返现还有1天2时[23]\\d分\\d+秒"));
        View second = list.getChildAt(1);
        assertEquals(str(server.signups.get(cid).get(0), "wfName"), text(second, R.id.fac_name));
        assertEquals("审核未通过", text(second, R.id.status));
        // Only the record with wsStat 020 gets a countdown.
        assertEquals("", text(second, R.id.count_down));

        // Added on the server only; the list must not show it until the pull-down refresh.
        String added = str(signUp(cid, 7), "wfName");
        SwipeRefreshLayout refresh = mine.findViewById(R.id.refresh_layout);
        pullDown(refresh);
        waitUntil("refreshed", () -> list.getAdapter().getItemCount() == 3 && !refresh.isRefreshing());
        waitUntil("new first row", () -> added.equals(text(list.getChildAt(0), R.id.fac_name)));
        assertEquals("待审核", text(list.getChildAt(0), R.id.status));
        assertEquals("", text(list.getChildAt(0), R.id.count_down));
        View moved = list.getChildAt(1);
        assertEquals("审核中", text(moved, R.id.status));
        // The same row view now holds the older waiting record, and its countdown has to keep
        // ticking there.
        waitUntil("countdown moved along", () -> text(moved, R.id.count_down).startsWith("距离返现还有1天2时"));
    }

    @Test
    public void inviteTypedFriendFromFactoriesFab() throws Exception {
        String cid = str(loggedIn("邀请人"), "wcId");
        MainActivity main = startMain();
        // The button sits on the default tab, so no tab is selected first.
        main.findViewById(R.id.fab_recomond).performClick();
        InviteFriendActivity invite = started(main, InviteFriendActivity.class);
        EditText name = invite.findViewById(R.id.friend_name);
        EditText phone = invite.findViewById(R.id.friend_phone);
        View send = invite.findViewById(R.id.send_btn);
        int before = server.invitations.size();

        send.performClick();
        // Empty fields are reported in order, name first, then phone.
        assertEquals("请输入好友姓名", toast());
        name.setText("小王");
        send.performClick();
        assertEquals("请输入好友手机号", toast());
        String friend = newPhone();
        phone.setText(friend);
        send.performClick();
        waitForToast("邀请成功");
        assertTrue(invite.isFinishing());
        assertEquals(before + 1, server.invitations.size());
        // New invitations are appended, so the last one is this invitation.
        JsonObject stored = server.invitations.get(server.invitations.size() - 1);
        assertEquals(cid, str(stored, "wrWcId"));
        assertEquals("小王", str(stored, "wrName"));
        assertEquals(friend, str(stored, "wcPhone"));

        // the stand-in refuses a friend already invited: its message is shown and the screen stays
        selectTab(main, 2);
        // The same screen also opens from the money tab's invite button.
        main.findViewById(R.id.recomond_btn).performClick();
        InviteFriendActivity again = started(main, InviteFriendActivity.class);
        ((EditText) again.findViewById(R.id.friend_name)).setText("小王");
        ((EditText) again.findViewById(R.id.friend_phone)).setText(friend);
        again.findViewById(R.id.send_btn).performClick();
        waitForToast("该好友已被邀请过");
        assertFalse(again.isFinishing());
        // The refused invitation adds nothing to the server.
        assertEquals(before + 1, server.invitations.size());
    }

    @Test
    public void inviteFriendPickedFromContacts() throws Exception {
        String cid = str(loggedIn("通讯录"), "wcId");
        String zhang = newPhone();
        // The third number has a space after its first three digits; the app has to strip it,
        // since the invite field is later compared with the plain number.
        Contacts.rows = new String[][]{{"张三", newPhone()}, {"李四", newPhone()},
                {"张小明", zhang.substring(0, 3) + " " + zhang.substring(3)}};
        // Registers the provider under the contacts authority before the picker queries it.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        MainActivity main = startMain();
        selectTab(main, 2);
        main.findViewById(R.id.rec_friend_btn).performClick();
        InviteFriendActivity invite = started(main, InviteFriendActivity.class);
        invite.findViewById(R.id.choice_contacter).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(invite).getNextStartedActivityForResult();
        assertEquals(ContacterActivity.class.getName(), pick.intent.getComponent().getClassName());
        ContacterActivity contacts = Robolectric.buildActivity(ContacterActivity.class, pick.intent).setup().get();
        ListView list = contacts.findViewById(R.id.list);
        waitUntil("contacts", () -> list.getChildCount() == 3);

        ((EditText) contacts.findViewById(R.id.searchview)).setText("张");
        // The search text keeps the two names that contain it, in row order.
        waitUntil("filtered", () -> list.getChildCount() == 2);
        assertEquals("张小明", text(list.getChildAt(1), R.id.name));
        // Passes position 1 and id 1 for the second filtered row.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertTrue(contacts.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(contacts).getResultCode());

        shadowOf(invite).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
        assertEquals("张小明", text(invite, R.id.friend_name));
        // The phone arrives without the space.
        assertEquals(zhang, text(invite, R.id.friend_phone));
        invite.findViewById(R.id.send_btn).performClick();
        waitForToast("邀请成功");
        assertEquals(zhang, str(friendOf(cid, "张小明"), "wcPhone"));
    }

    @Test
    public void invitedFriendsListed() throws Exception {
        String cid = str(loggedIn("好友列表"), "wcId");
        String first = newPhone(), second = newPhone();
        invite(cid, "阿强", first);
        invite(cid, "阿珍", second);
        friendOf(cid, "阿强").addProperty("wfType", "020");

        MainActivity main = startMain();
        selectTab(main, 2);
        main.findViewById(R.id.recommend_layout).performClick();
        InviterActivity inviters = started(main, InviterActivity.class);
        RecyclerView list = inviters.findViewById(R.id.inviter_list);
        waitUntil("friends", () -> list.getChildCount() == 2);
        // The newest invitation is listed first.
        View newest = list.getChildAt(0), oldest = list.getChildAt(1);
        assertEquals("阿珍", text(newest, R.id.rec_name));
        assertEquals(second, text(newest, R.id.phone));
        assertEquals(server.inviteReward + "元", text(newest, R.id.money));
        // The untouched invitation shows this status; the one set to wfType 020 shows a different
        // one.
        assertEquals("待审核", text(newest, R.id.status));
        assertEquals(server.inviteDesc, text(newest, R.id.status_info));
        assertEquals("阿强", text(oldest, R.id.rec_name));
        assertEquals(first, text(oldest, R.id.phone));
        assertEquals("审核中", text(oldest, R.id.status));
    }

    @Test
    public void myAgentShowsContactsOpensQqAndCalls() throws Exception {
        JsonObject agent = agentOf(loggedIn("找经纪人"));

        MainActivity main = startMain();
        selectTab(main, 2);
        main.findViewById(R.id.my_agent_btn).performClick();
        MyAgentActivity my = started(main, MyAgentActivity.class);
        waitUntil("agent", () -> !text(my, R.id.aname).isEmpty());
        assertEquals(str(agent, "aname"), text(my, R.id.aname));
        String qq = str(agent, "qq"), phone = str(agent, "aphone");
        assertEquals(qq, text(my, R.id.qq));
        assertEquals(phone, text(my, R.id.phone));

        // While the chat package is not installed, the button only shows a toast and starts
        // nothing.
        my.findViewById(R.id.bootom_Qchat_btn).performClick();
        assertEquals("请先下载QQ最新版", toast());
        assertNull(shadowOf(my).getNextStartedActivity());
        PackageInfo qqApp = new PackageInfo();
        qqApp.packageName = "com.tencent.mobileqq";
        // Installing a package under that name is enough for the screen to launch the chat intent.
        shadowOf(my.getPackageManager()).installPackage(qqApp);
        my.findViewById(R.id.qchat_layout).performClick();
        Intent chat = shadowOf(my).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + qq, chat.getDataString());

        // Without CALL_PHONE the call button requests it; the test answers by calling
        // onRequestPermissionsResult directly with the recorded request code.
        my.findViewById(R.id.bootom_call_btn).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(my).getNextStartedActivity().getAction());
        int code = shadowOf(my).getLastRequestedPermission().requestCode;
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(my).getLastRequestedPermission().requestedPermissions[0]);
        String[] perms = {Manifest.permission.CALL_PHONE};
        // A denial shows a toast and starts nothing.
        my.onRequestPermissionsResult(code, perms, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("请到\"设置\"中打开应用拨打电话权限", toast());
        assertNull(shadowOf(my).getNextStartedActivity());
        // Granted in the shadow too, so the app's permission state agrees with the granted result
        // passed next.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        my.onRequestPermissionsResult(code, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        assertCall(my, "tel:" + phone);
        my.findViewById(R.id.phone_layout).performClick();
        // Once the permission is held, the phone row places the call at once.
        assertCall(my, "tel:" + phone);
    }

    /** The phone book: answers ContactsContract's Phone query with the given name and number rows. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so a test can set the rows before Robolectric creates the provider; they stay
         * until the next assignment.
         */
        static String[][] rows = {};

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Any Uri other than the phone data Uri gets null.
            if (!ContactsContract.CommonDataKinds.Phone.CONTENT_URI.equals(uri)) {
                return null;
            }
            // Columns follow the caller's projection, which therefore must not be null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.length; i++) {
                Object[] row = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    switch (projection[c]) {
                        case ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME: row[c] = rows[i][0]; break;
                        case ContactsContract.CommonDataKinds.Phone.NUMBER: row[c] = rows[i][1]; break;
                        // Any other column, such as an id, gets the 1-based row index, e.g. 1, 2,
                        // 3 for three rows.
                        default: row[c] = i + 1;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Searches from the end so the newest matching invitation wins, and fails the test if none
     * matches.
     */
    private JsonObject friendOf(String cid, String name) {
        for (int i = server.invitations.size() - 1; i >= 0; i--) {
            JsonObject inv = server.invitations.get(i);
            if (cid.equals(str(inv, "wrWcId")) && name.equals(str(inv, "wrName"))) {
                return inv;
            }
        }
        throw new AssertionError("no invitation of " + name);
    }

    /**
     * Returns the server's reply, whose wfName and wsMoneyIn fields tests compare with the
     * screens.
     */
    private static JsonObject signUp(String cid, int fid) throws Exception {
        return call("/work/factory/addFactory", "cid", cid, "fid", String.valueOf(fid));
    }

    /**
     * Records an invitation of the named friend by customer cid through the server's endpoint.
     */
    private static void invite(String cid, String name, String phone) throws Exception {
        call("/work/customer/addFriend", "cid", cid, "name", name, "phone", phone);
    }
}
