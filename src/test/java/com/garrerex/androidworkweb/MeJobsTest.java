/*
 * Drives the app's fourth tab (index 3) in Robolectric through five user jobs: changing the head
 * image, logging out, the about page, the manual update check and the withdrawal details. Each
 * test logs a user in against the test server from AppTestBase, starts MainActivity, and then
 * walks each child screen by hand. It reads the next started-for-result intent from the shadow,
 * builds that activity with Robolectric, acts on it, and feeds its result back with receiveResult.
 * Assertions check both what the screens show and the server's stored records and images. A fresh
 * MediaStoreStandIn, installed before each test, supplies the photo rows the picker lists and the
 * file hand-off the camera uses.
 */
package com.garrerex.androidworkweb;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.garrerex.androidworkweb.activity.AboutUsActivity;
import com.garrerex.androidworkweb.activity.AreaActivity;
import com.garrerex.androidworkweb.activity.BankListActivity;
import com.garrerex.androidworkweb.activity.CityActivity;
import com.garrerex.androidworkweb.activity.MainActivity;
import com.garrerex.androidworkweb.activity.PresentInfoActivity;
import com.garrerex.androidworkweb.entity.User;
import com.garrerex.androidworkweb.utils.CameraUtil;
import com.garrerex.androidworkweb.utils.Myapplaction;
import com.garrerex.androidworkweb.utils.SharedPreferencesUtils;
import com.garrerex.androidworkweb.view.crop.CropImageActivity;
import com.garrerex.androidworkweb.view.pickphotoview.PickPhotoActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tencent.bugly.beta.Beta;
import com.tencent.bugly.beta.upgrade.UpgradeStateListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 17-21: the Me tab's head image, logout, about us, update check and withdrawal info. */
public class MeJobsTest extends AppTestBase {
    /**
     * Replaced before every test, so each test starts with empty photo and scan lists; a test adds
     * file paths to photos to make them appear in the picker.
     */
    private MediaStoreStandIn media;

    @Before
    public void mediaStore() {
        // Registers the provider under MediaStore's authority; this has to happen before any
        // activity queries photos or resolves a camera Uri.
        media = MediaStoreStandIn.install();
    }

    // ---- 17 head image

    @Test
    public void changeHeadImage() throws Exception {
        JsonObject user = loggedIn("头像");
        String cid = str(user, "wcId"), phone = str(user, "wcIphone");
        // a head changed before: the login reply carries its address, and the app caches the user it gives
        stored(server.users, "wcId", cid).addProperty("wcHeadUrl", "/work/images/red.png");
        // Asks for a login code and then logs in again with it, so the reply now carries the
        // wcHeadUrl set just above.
        call("/work/customer/code", "name", "头像", "phone", phone);
        JsonObject login = call("/work/customer/login", "name", "头像", "phone", phone, "code", server.codeFor(phone));
        // Caches that reply as the app's user, so the Me tab starts from the old red.png head
        // rather than from no head.
        Myapplaction.getInstantce().setUser(new Gson().fromJson(login, User.class));
        // Granted up front; the test expects the head click to start the picker directly, with no
        // permission request in between.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = new File(app.getExternalFilesDir(null), "head_" + cid + ".png"); // the crop keeps it
        // Converts the 120x80 two-colour JPEG to PNG in that file; its bytes are kept in original
        // to prove later that cropping leaves the source file untouched.
        ImageIO.write(ImageIO.read(new ByteArrayInputStream(jpeg(120, 80))), "png", photo);
        byte[] original = Files.readAllBytes(photo.toPath());
        // Becomes the only row the picker's media query returns.
        media.photos.add(photo.getAbsolutePath());
        MainActivity main = startMain();
        selectTab(main, 3);

        main.findViewById(R.id.user_head).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        // 0x5521 is the request code the test expects the head click to use for the picker.
        assertEquals(0x5521, pick.requestCode);
        PickPhotoActivity picker = Robolectric.buildActivity(PickPhotoActivity.class, pick.intent).setup().get();
        RecyclerView grid = find(picker.getWindow().getDecorView(), RecyclerView.class);
        // The grid holds two children for the single stored photo, and the test taps the one at
        // index 1 as the photo.
        waitUntil("photo rows", () -> grid.getChildCount() == 2);
        grid.getChildAt(1).performClick();
        assertTrue(picker.isFinishing());
        // Hands the picker's result to MainActivity, which the test then expects to start the crop
        // screen.
        shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // 6709 is the request code expected for the crop screen.
        assertEquals(6709, crop.requestCode);
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        tapMenu(cropper, "确定");
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        // The crop must write its output elsewhere and never over the picked photo.
        assertArrayEquals(original, Files.readAllBytes(photo.toPath()));

        waitForToast("头像更新成功");
        // The uploaded image is looked up in the server by the file name at the end of the stored
        // wcHeadUrl.
        String head = str(stored(server.users, "wcId", cid), "wcHeadUrl");
        BufferedImage stored = ImageIO.read(new ByteArrayInputStream(server.images.get(head.substring(head.lastIndexOf('/') + 1))));
        // A 120x80 source cropped to its middle square gives 80x80, covering source columns 20 to
        // 99; so x=10 maps to source x 30 (red, below 60) and x=70 maps to source x 90 (blue).
        assertEquals("the middle square", 80, stored.getWidth());
        assertEquals(80, stored.getHeight());
        // Masking with 0xf0f0f0 drops the low bits of each channel, so JPEG noise cannot fail the
        // colour check.
        assertEquals(0xf00000, stored.getRGB(10, 40) & 0xf0f0f0);
        assertEquals(0x0000f0, stored.getRGB(70, 40) & 0xf0f0f0);
        // Glide 3 decodes a JPEG as RGB_565; GlideCircleTransform draws the circle on an ARGB_8888 bitmap.
        Bitmap shown = glideBitmap(main.findViewById(R.id.user_head));
        assertEquals(80, shown.getWidth());
        assertEquals(Bitmap.Config.ARGB_8888, shown.getConfig());
        // back on 我的 after another tab: still the new head, not the one from login (red.png, 48 px)
        selectTab(main, 0);
        selectTab(main, 3);
        // Width 80 tells the new head apart from the login one, which is 48 px wide.
        assertEquals(80, glideBitmap(main.findViewById(R.id.user_head)).getWidth());
    }

    // ---- 18 logout

    @Test
    public void logOutAfterConfirming() throws Exception {
        loggedIn("退出");
        // Caches a head address the way a logged-in session would; logout must clear it, as the
        // last assertion checks.
        SharedPreferencesUtils.setParam(app, "head", "http://127.0.0.1:" + server.port() + "/work/images/red.png");
        MainActivity main = startMain();
        selectTab(main, 3);
        TextView loginText = main.findViewById(R.id.login_text);
        ImageView head = main.findViewById(R.id.user_head);
        // Waits until Glide shows the cached head, so the later checks see logout replacing an
        // image that was actually loaded.
        glideBitmap(head);

        main.findViewById(R.id.my_option4).performClick();
        // The negative button cancels, so visibility, the name and the login state must all stay
        // as they were.
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(View.GONE, loginText.getVisibility());
        assertEquals("退出", text(main, R.id.username));
        assertTrue(Myapplaction.getInstantce().islogin(app));

        main.findViewById(R.id.my_option4).performClick();
        dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending main-looper work so the logout's UI changes are applied before the checks.
        idle();
        assertEquals(View.VISIBLE, loginText.getVisibility());
        assertEquals("马上登录", text(loginText));
        assertEquals(View.GONE, main.findViewById(R.id.my_option4).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.username).getVisibility());
        // The head falls back to the not-logged-in resource.
        assertEquals(R.mipmap.not_loggedin_big, shadowOf(head.getDrawable()).getCreatedFromResId());
        assertFalse(Myapplaction.getInstantce().islogin(app));
        assertEquals("", SharedPreferencesUtils.getParam(app, "head", ""));
    }

    // ---- 19 about us

    @Test
    public void aboutUsShowsTheServersText() {
        MainActivity main = startMain();
        selectTab(main, 3);
        main.findViewById(R.id.my_option2).performClick();
        AboutUsActivity about = started(main, AboutUsActivity.class);
        // Prevents a vacuous pass: with an empty server text, an empty TextView would already
        // match.
        assertFalse(server.about.isEmpty());
        waitUntil("about text", () -> server.about.equals(text(about, R.id.desc_info)));
    }

    // ---- 20 update check

    @Test
    public void checkForUpdatesRunsBuglysManualCheck() throws Exception {
        List<Boolean> checks = new ArrayList<>();
        // The listener is a static field on Beta, so it is cleared in finally to keep it out of
        // later tests.
        Beta.upgradeStateListener = new UpgradeStateListener() {
            // Records only onUpgrading's manual flag; the test expects exactly one call, with
            // true.
            @Override public void onUpgrading(boolean manual) { checks.add(manual); }
            @Override public void onUpgradeFailed(boolean manual) { }
            @Override public void onUpgradeSuccess(boolean manual) { }
            @Override public void onUpgradeNoVersion(boolean manual) { }
            @Override public void onDownloadCompleted(boolean manual) { }
        };
        try {
            MainActivity main = startMain();
            selectTab(main, 3);
            main.findViewById(R.id.my_option3).performClick();
            assertTrue("Beta's manual check", settle(() -> !checks.isEmpty(), 10000));
            // Waits a further 500 ms on a condition that never holds, so that a second, late
            // callback would still show up in the list.
            settle(() -> false, 500);
            assertEquals(List.of(true), checks);
            // The check must neither close MainActivity nor start another activity.
            assertFalse(main.isFinishing());
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            Beta.upgradeStateListener = null;
        }
    }

    // ---- 21 withdrawal info

    @Test
    public void withdrawalInfoLoadsEditsAndSaves() throws Exception {
        String cid = str(loggedIn("提现"), "wcId");
        // Seeds saved bank details for this user in the lenient JSON that JsonParser accepts (bare
        // keys, single quotes); the screen must load them when it opens.
        server.bankInfo.put(cid, JsonParser.parseString("{cid:'" + cid + "',cname:'张三',cbankno:'6222000011112222',cbank:'中国银行',"
                + "baddress:'广东省 深圳市',positivecardurl:'/work/images/red.png',reversecardurl:'/work/images/green.png'}").getAsJsonObject());
        // With both granted, the ID image taps are expected to start the capture intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = startMain();
        selectTab(main, 3);

        main.findViewById(R.id.my_option1).performClick();
        PresentInfoActivity info = started(main, PresentInfoActivity.class);
        EditText name = info.findViewById(R.id.really_name);
        EditText cardNo = info.findViewById(R.id.card_no);
        TextView bank = info.findViewById(R.id.choice_bank);
        TextView area = info.findViewById(R.id.choice_open_area);
        waitUntil("saved info", () -> "张三".equals(text(name)));
        assertEquals("6222000011112222", text(cardNo));
        assertEquals("中国银行", text(bank));
        assertEquals("广东省 深圳市", text(area));
        // Both ID card images must load through Glide from the seeded urls.
        glideBitmap(info.findViewById(R.id.id_card_face));
        glideBitmap(info.findViewById(R.id.id_card_back));

        name.setText("李四");
        cardNo.setText("6228480000000001");
        info.findViewById(R.id.choice_bank).performClick();
        ShadowActivity.IntentForResult bankPick = shadowOf(info).getNextStartedActivityForResult();
        BankListActivity banks = Robolectric.buildActivity(BankListActivity.class, bankPick.intent).setup().get();
        tapRow(banks.findViewById(R.id.bank_list), "招商银行");
        // The bank list's result is passed back, and the chosen name replaces the loaded one.
        shadowOf(info).receiveResult(bankPick.intent, shadowOf(banks).getResultCode(), shadowOf(banks).getResultIntent());
        assertEquals("招商银行", text(bank));

        info.findViewById(R.id.choice_open_area).performClick();
        ShadowActivity.IntentForResult areaPick = shadowOf(info).getNextStartedActivityForResult();
        AreaActivity provinces = Robolectric.buildActivity(AreaActivity.class, areaPick.intent).setup().get();
        ListView provinceList = provinces.findViewById(R.id.province_list);
        // every province is listed, not only the first few
        assertEquals(31, provinceList.getCount());
        tapRow(provinceList, "湖南省");
        ShadowActivity.IntentForResult cityPick = shadowOf(provinces).getNextStartedActivityForResult();
        CityActivity cities = Robolectric.buildActivity(CityActivity.class, cityPick.intent).setup().get();
        tapRow(cities.findViewById(R.id.city_list), "长沙市");
        // The city result goes to the province screen first; that screen must then finish and pass
        // the combined area up to the info screen.
        shadowOf(provinces).receiveResult(cityPick.intent, shadowOf(cities).getResultCode(), shadowOf(cities).getResultIntent());
        assertTrue(provinces.isFinishing());
        shadowOf(info).receiveResult(areaPick.intent, shadowOf(provinces).getResultCode(), shadowOf(provinces).getResultIntent());
        // Province and city are joined with one space.
        assertEquals("湖南省 长沙市", text(area));

        // Replaces both ID images with fresh camera shots, which must be uploaded on commit.
        takePhoto(info, R.id.id_card_face, R.id.change_id_image_face);
        takePhoto(info, R.id.id_card_back, R.id.change_id_image_back);

        info.findViewById(R.id.commit_btn).performClick();
        waitForToast("上传用户资料成功");
        assertTrue(info.isFinishing());
        JsonObject now = server.bankInfo.get(cid);
        assertEquals("李四", str(now, "cname"));
        assertEquals("6228480000000001", str(now, "cbankno"));
        assertEquals("招商银行", str(now, "cbank"));
        assertEquals("湖南省 长沙市", str(now, "baddress"));
        for (String key : new String[]{"positivecardurl", "reversecardurl"}) {
            String url = str(now, key);
            // Each new photo gets a server path u<digits>.jpg, unlike the seeded red and green PNG
            // paths.
            assertTrue(url, url.matches("/work/images/u\\d+\\.jpg"));
            // A JPEG file starts with byte 0xFF, so this checks that the stored upload holds JPEG
            // data rather than a seeded PNG.
            assertEquals(0xff, server.images.get(url.substring(url.lastIndexOf('/') + 1))[0] & 0xff);
        }

        // Reopening the screen fetches the data again, showing that the new values come from the
        // server.
        main.findViewById(R.id.my_option1).performClick();
        PresentInfoActivity again = started(main, PresentInfoActivity.class);
        waitUntil("saved info again", () -> "湖南省 长沙市".equals(text(again, R.id.choice_open_area)));
        assertEquals("李四", text(again, R.id.really_name));
        assertEquals("招商银行", text(again, R.id.choice_bank));
    }

    @Test
    public void withdrawalInfoNeedsEveryField() throws Exception {
        String cid = str(loggedIn("空白"), "wcId");
        // These static fields outlive a test, so photos taken in an earlier test are cleared here.
        CameraUtil.faceFile = CameraUtil.backFile = null; // no ID photo taken yet
        MainActivity main = startMain();
        selectTab(main, 3);
        main.findViewById(R.id.my_option1).performClick();
        PresentInfoActivity info = started(main, PresentInfoActivity.class);
        // A new user has no saved info, so the load fails with this toast before any field checks.
        waitForToast("获取个人提现资料失败！");
        View commit = info.findViewById(R.id.commit_btn);

        // Each click reports the first empty field in the order name, card number, bank, area; one
        // field is filled per step.
        commit.performClick();
        assertEquals("请填写开户人姓名", toast());
        ((EditText) info.findViewById(R.id.really_name)).setText("王五");
        commit.performClick();
        assertEquals("请填写卡号", toast());
        ((EditText) info.findViewById(R.id.card_no)).setText("6222");
        commit.performClick();
        assertEquals("请选择开户银行", toast());
        ((TextView) info.findViewById(R.id.choice_bank)).setText("交通银行");
        commit.performClick();
        assertEquals("请选择银行卡开户地区", toast());
        idle();
        assertFalse(info.isFinishing());
        // While any field is empty, nothing reaches the server.
        assertNull(server.bankInfo.get(cid));

        // without the ID photos the stand-in saves the text and refuses the upload: the screen stays
        ((TextView) info.findViewById(R.id.choice_open_area)).setText("湖南省 长沙市");
        commit.performClick();
        waitForToast("上传用户资料失败，请重试");
        assertFalse(info.isFinishing());
    }

    // ---- helpers

    /** Plays the camera app: writes a JPEG through the output Uri it was given and answers RESULT_OK. */
    private void takePhoto(PresentInfoActivity info, int image, int hint) throws Exception {
        info.findViewById(image).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(info).getNextStartedActivityForResult();
        // The app must start the system capture action and pass an output Uri in EXTRA_OUTPUT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64x40 JPEG is written through the content resolver to whatever Uri the app passed, as
        // a camera app would do.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(64, 40));
        }
        // No result intent is passed, since a capture into EXTRA_OUTPUT returns none; the app has
        // to read the file itself.
        shadowOf(info).receiveResult(shot.intent, Activity.RESULT_OK, null);
        View shown = info.findViewById(hint);
        waitUntil("photo shown", () -> shown.getVisibility() == View.VISIBLE);
        Drawable photo = ((ImageView) info.findViewById(image)).getDrawable();
        // Width 64 proves the view shows the file just written, not the image Glide loaded before.
        assertEquals(64, ((BitmapDrawable) photo).getBitmap().getWidth());
    }

    /** Scrolls the list to the row that shows the text, and taps it. */
    private static void tapRow(ListView list, String text) {
        int position = 0;
        while (!text.equals(list.getItemAtPosition(position))) position++;
        // setSelection scrolls the row into view; its child index is position minus the first
        // visible position, e.g. position 17 with first visible 12 is child 5.
        list.setSelection(position);
        int wanted = position;
        // Waits until layout has created the child at that index.
        waitUntil("row", () -> list.getChildCount() > wanted - list.getFirstVisiblePosition());
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertEquals(text, text(row));
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** The bitmap Glide put into the view (possibly cross-faded from a placeholder, possibly squared). */
    private static Bitmap glideBitmap(ImageView view) {
        // Polls for up to 10000 ms, since Glide loads off the main thread.
        assertTrue("a Glide image", settle(() -> loaded(view.getDrawable()) instanceof GlideBitmapDrawable, 10000));
        return ((GlideBitmapDrawable) loaded(view.getDrawable())).getBitmap();
    }

    private static Drawable loaded(Drawable drawable) {
        // In a cross-fade the last layer is the incoming image; getCurrent then returns the
        // drawable in use, which for a plain drawable is itself, and null passes through.
        if (drawable instanceof TransitionDrawable) {
            TransitionDrawable fade = (TransitionDrawable) drawable;
            drawable = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        return drawable == null ? null : drawable.getCurrent();
    }

    /** A real JPEG, left half red, right half blue. */
    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // Columns below width/2 are red: for width 120, x 0 to 59 is red and 60 to 119
                // blue.
                image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
