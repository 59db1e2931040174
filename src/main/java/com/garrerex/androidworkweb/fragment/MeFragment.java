/*
 * Drives the account screen: it shows login state, name, phone and a round head image, and routes
 * taps to login, photo change, info, about, upgrade check, logout and followed jobs. Login,
 * registration, logout and head upload replies all arrive as messages on one Handler built in
 * initview. That Handler parses each reply as a CommonInfo and updates the application's stored
 * user and the views. Changing the head runs in order: startPickPhoto, then onActivityResult for
 * the picker and for the cropper, then updatehead. The crop file is kept in destination across
 * these steps. refreshstatus re-reads login state from the application and is called after each
 * login state change in this class.
 */
package com.garrerex.androidworkweb.fragment;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.tencent.bugly.beta.Beta;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.AboutUsActivity;
import com.garrerex.androidworkweb.activity.BaseActivity;
import com.garrerex.androidworkweb.activity.MyCareActivity;
import com.garrerex.androidworkweb.activity.PresentInfoActivity;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.User;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.GlideCircleTransform;
import com.garrerex.androidworkweb.utils.LogUtil;
import com.garrerex.androidworkweb.utils.SharedPreferencesUtils;
import com.garrerex.androidworkweb.view.LoginDailog;
import com.garrerex.androidworkweb.view.MyProgressDialog;
import com.garrerex.androidworkweb.view.crop.Crop;
import com.garrerex.androidworkweb.view.pickphotoview.PickPhotoView;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;

public class MeFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Message what codes: LOGIN, REGIST and CODE are handed to the login dialog, the UPHEAD pair
     * to the upload call, and handleMessage switches on them.
     */
    private static final int LOGIN_SUCCES = 1;
    private static final int REGIST_SUCCES = 2;
    private static final int CODE_SUCCES = 3;
    private static final int LOGINOUT_SUCCES = 4;
    private static final int GETTAKE_PHOTO = 5;
    /**
     * Request code passed to requestPermissions when asking for external storage write access.
     */
    private static final int CODE_FOR_WRITE_PERMISSION = 6;
    /**
     * Request code matched in onActivityResult for the photo picker; the result code there must
     * equal this same value too.
     */
    private static final int GET_PHOTOS_REQUEST = 0x5521;

    private static final int UPHEAD_SUCCES = 7;
    private static final int UPHEAD_FAIL = 8;
    private ImageView user_head;
    private Handler handler;
    private BaseActivity activity;
    private TextView user_phone;
    private TextView user_name;
    private TextView login_text;
    /**
     * User parsed from the last successful login reply; the logout branch stores it back into the
     * application as is.
     */
    private User user;
    private TextView current_version;
    private MyProgressDialog updateprogress;
    private MyProgressDialog loginProgress;
    /**
     * Rebuilt on every click in onClick, so the REGIST_SUCCES branch presses the login button of
     * the dialog from the most recent click.
     */
    private LoginDailog dailog;
    private LinearLayout my_option4;
    /**
     * Crop output file URI, set when a photo is picked and read later by the crop result,
     * updatehead and the upload success case; null until the first pick.
     */
    private Uri destination;
    /**
     * Chooses between the login dialog and the logged-in actions in onClick; refreshstatus
     * overwrites it from the application.
     */
    private boolean islogin;
    private TextView butie_type;
    private View my_option5;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View me_fragment_layout = inflater.inflate(R.layout.me_fragment_layout, null);
        initview(me_fragment_layout);
        return me_fragment_layout;
    }

    private void initview(View v) {
        activity = (BaseActivity) getActivity();
        // Seeded from the stored preference, then replaced by the application's value when
        // refreshstatus runs below.
        islogin = (boolean) SharedPreferencesUtils.getParam(activity, "islogin", false);
        user_head = (ImageView) v.findViewById(R.id.user_head);
        v.findViewById(R.id.me_bg).setOnClickListener(this);
        user_head.setOnClickListener(this);
        user_phone = (TextView) v.findViewById(R.id.user_phone);
        user_name = (TextView) v.findViewById(R.id.username);
        login_text = (TextView) v.findViewById(R.id.login_text);
        v.findViewById(R.id.my_option1).setOnClickListener(this);
        v.findViewById(R.id.my_option2).setOnClickListener(this);
        v.findViewById(R.id.my_option3).setOnClickListener(this);
        v.findViewById(R.id.my_option4).setOnClickListener(this);
        v.findViewById(R.id.my_option5).setOnClickListener(this);

        current_version = (TextView) v.findViewById(R.id.current_version);
        // If the package lookup fails, only the stack trace is printed and the version view keeps
        // its layout text.
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
            current_version.setText("  当前版本：" + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        my_option4 = (LinearLayout) v.findViewById(R.id.my_option4);
        my_option5 = v.findViewById(R.id.my_option5);
        refreshstatus();

        // Created on the main thread during onCreateView, so handleMessage runs there and may
        // touch views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any reply ends whichever progress dialog is showing, upload or login.
                if (updateprogress != null && updateprogress.isShowing()) {
                    updateprogress.dismiss();
                }
                if (loginProgress != null && loginProgress.isShowing()) {
                    loginProgress.dismiss();
                }
                // Every message, UPHEAD_FAIL included, is parsed from msg.obj as a CommonInfo JSON
                // string before the switch; status 200 marks success below.
                CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                switch (msg.what) {
                    case LOGIN_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            // The data element holds the user; the login flag, name and phone
                            // written into the application here are what refreshstatus reads back.
                            user = getGson().fromJson(commonInfo.getData(), User.class);
                            activity.getappliction().setUserId(activity, user.getWcId());
                            activity.getappliction().setLogin(getContext(), true);
                            activity.getappliction().setUsername(activity, user.getWcName());
                            activity.getappliction().setPhonenumber(activity, user.getWcIphone());
                            activity.getappliction().setAid(activity, user.getaId());
                            activity.getappliction().setUser(user);
                            // The head URL is saved as the preference fallback only when the
                            // server sent one; otherwise any earlier value stays.
                            if (null != user.getWcHeadUrl()) {
                                SharedPreferencesUtils.setParam(activity, "head", user.getWcHeadUrl());
                            }
                            refreshstatus();
                            user_name.setText(user.getWcName());
                            user_phone.setText(user.getWcIphone());
                        } else {
                            Toast.makeText(getActivity(), "登陆失败!" + commonInfo.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case REGIST_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            // A successful registration presses the dialog's login button to log
                            // in straight away.
                            dailog.getloginbtn().performClick();
                        } else {
                            Toast.makeText(getActivity(), "注册失败!" + commonInfo.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                        // falls through
                    case LOGINOUT_SUCCES:
                        // A 200 reply resets the head to the placeholder and clears the login flag
                        // before re-rendering.
                        if (commonInfo.getStatus() == 200) {
                            user_head.setImageResource(R.mipmap.not_loggedin_big);
                            activity.getappliction().setUser(user);
                            activity.getappliction().setLogin(getContext(), false);
                            refreshstatus();
                        }
                        break;
                    // Verification code replies need nothing beyond the dialog dismissal above.
                    case CODE_SUCCES:
                        break;
                    case UPHEAD_SUCCES:
                        // Stored before the status is checked, so any UPHEAD_SUCCES reply leaves
                        // the local crop file as the preference fallback.
                        SharedPreferencesUtils.setParam(activity, "head", destination.toString());
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(getActivity(), "头像更新成功", Toast.LENGTH_SHORT).show();
                            // The cached user, whose head address getheadimage reads first, takes the new one.
                            User cached = activity.getappliction().getLoginUser();
                            if (cached != null) cached.setWcHeadUrl(commonInfo.getData().getAsString());
                            // The data of a 200 reply is the new head URL, shown round with the
                            // placeholder until it loads.
                            Glide.with(activity).load(commonInfo.getData().getAsString())
                                    .placeholder(R.mipmap.not_loggedin_big)
                                    .transform(new GlideCircleTransform(activity))
                                    .into(user_head);
                        }
                        break;
                    case UPHEAD_FAIL:
                        // Replaces the cropped bitmap that was shown before the upload with the
                        // placeholder.
                        user_head.setImageResource(R.mipmap.not_loggedin_big);
                        Toast.makeText(getActivity(), "头像更新失败", Toast.LENGTH_SHORT).show();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }


    /**
     * Logged in shows name, phone, the logout and followed-jobs rows and loads the head; logged
     * out hides them and shows the login prompt and placeholder head.
     */
    private void refreshstatus() {
        islogin = activity.getappliction().islogin(getContext());
        String username = activity.getappliction().getUsername(getContext());
        String phonenumber = activity.getappliction().getPhonenumber(getContext());

        if (islogin) {
            login_text.setVisibility(View.GONE);
            my_option4.setVisibility(View.VISIBLE);
            my_option5.setVisibility(View.VISIBLE);
            user_phone.setVisibility(View.VISIBLE);
            user_name.setVisibility(View.VISIBLE);
            user_name.setText(username);
            user_phone.setText(phonenumber);
            getheadimage();
        } else {
            my_option5.setVisibility(View.GONE);
            login_text.setVisibility(View.VISIBLE);
            my_option4.setVisibility(View.GONE);
            user_phone.setVisibility(View.GONE);
            user_name.setVisibility(View.GONE);
            user_phone.setVisibility(View.GONE);
            login_text.setText("马上登录");
            user_head.setImageResource(R.mipmap.not_loggedin_big);
        }
    }

    /**
     * Picks the head source in order: the cached user's URL, else the head preference parsed as a
     * URI; with neither, the image view is left as it was.
     */
    private void getheadimage() {
        User user = activity.getappliction().getLoginUser();
        if (user != null && user.getWcHeadUrl() != null) {
            Glide.with(activity).load(user.getWcHeadUrl())
                    .transform(new GlideCircleTransform(activity)).crossFade().into(user_head);
        } else {
            String path = (String) SharedPreferencesUtils.getParam(activity, "head", "");
            if (!TextUtils.isEmpty(path)) {
                Glide.with(activity).load(Uri.parse(path))
                        .placeholder(R.mipmap.not_loggedin_big)
                        .transform(new GlideCircleTransform(activity))
                        .crossFade().into(user_head);
            }
        }
    }

    //获取头像
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two stages of the head change arrive here: the picker result starts a square crop into
        // destination, and the crop result decodes destination, shows it and uploads it.
        LogUtil.printinfo("requestCode:" + requestCode + "--resultCode:" + resultCode + "---data" + data);
        switch (requestCode) {
            case GET_PHOTOS_REQUEST:
                // Only the first path is used, since startPickPhoto allows a single photo.
                if (resultCode == GET_PHOTOS_REQUEST && data != null) {
                    List<String> selectPaths = (List<String>) data.getSerializableExtra("intent_img_list_select");
                    final Uri source = Uri.parse("file://" + selectPaths.get(0));
                    String oldpath = selectPaths.get(0);
                    // "a.jpg" crops to "a_crop.jpg" and any other name gets "_crop.jpg" added, so the
                    // source photo is never the output.
                    destination = Uri.parse("file://" + (oldpath.endsWith(".jpg") ? oldpath.replace(".jpg", "_crop.jpg") : oldpath + "_crop.jpg"));
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission_group.STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        new Crop(source).output(destination).asSquare().start(activity);
                    } else {
                        Toast.makeText(activity, "请从设置-打工无忧—权限 中打开文件选项", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // getBitmapFromUri returns null when decoding fails, and then nothing is shown or
            // uploaded.
            case Crop.REQUEST_CROP:
                if (resultCode == activity.RESULT_OK) {
                    LogUtil.printinfo(destination.getPath());
                    Bitmap bitmap = getBitmapFromUri(destination);
                    if (null != bitmap) {
                        user_head.setImageBitmap(bitmap);
                        updatehead();
                    }
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //上传头像
    private void updatehead() {
        // Does nothing before a photo has been picked. Request parameters come from
        // activity.getparms with the user id added under cid.
        if (null != destination) {
            updateprogress = MyProgressDialog.getInstance(activity);
            updateprogress.show();
            HashMap<String, String> parms = activity.getparms();
            parms.put("cid", activity.getappliction().getUserId(activity));
            File file = null;
            try {
                file = new File(new URI(destination.toString()));
                HashMap<String, File> files = new HashMap<>();
                files.put("imageHeadFile", file);
                // The handler and the two what codes passed here route the reply to the UPHEAD
                // cases of handleMessage.
                postimage(Common.update_head, files, parms, handler, UPHEAD_SUCCES, UPHEAD_FAIL);
            } catch (URISyntaxException e) {
                Toast.makeText(activity, "图片地址错误", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    //得到图片
    private Bitmap getBitmapFromUri(Uri uri) {
        // Returns null instead of throwing on any failure, after logging the message and the URI.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
        } catch (Exception e) {
            Log.e("[Android]", e.getMessage());
            Log.e("[Android]", "目录为：" + uri);
            e.printStackTrace();
        }
        return bitmap;
    }

    @Override
    public void onClick(View v) {
        // A new LoginDailog is built for every click; while logged out, the head and the first row
        // wire it to the handler and keep its progress dialog so handleMessage can dismiss it.
        Intent intent = new Intent();
        dailog = new LoginDailog(getActivity());
        switch (v.getId()) {
            case R.id.user_head:
                if (!islogin) {
                    dailog.initlistener(handler, LOGIN_SUCCES, REGIST_SUCCES, CODE_SUCCES);
                    loginProgress = dailog.getMyProgressDialog();
                } else {
                    // Below API 23 the check is skipped and the value stays 0, which equals
                    // PERMISSION_GRANTED, so the picker opens directly.
                    int hasWriteContactsPermission = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        hasWriteContactsPermission = getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    // On API 23 and up without write access, this tap only asks for the permission
                    // and does not open the picker.
                    if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                CODE_FOR_WRITE_PERMISSION);
                    } else {
                        startPickPhoto();
                    }
                }
                break;
            case R.id.my_option1:
                if (!islogin) {
                    dailog.initlistener(handler, LOGIN_SUCCES, REGIST_SUCCES, CODE_SUCCES);
                    loginProgress = dailog.getMyProgressDialog();
                } else {
                    intent.setClass(getActivity(), PresentInfoActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.my_option2:
                intent.setClass(getActivity(), AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.my_option3:
                // Starts a manual upgrade check through the Beta library.
                Beta.checkUpgrade(true, false);
                break;
            case R.id.my_option4:
                // This row is visible only while logged in, as refreshstatus sets it.
                showlogout();
                break;
            case R.id.my_option5:
                //我关注的兼职
                Intent intent1 = new Intent(getContext(), MyCareActivity.class);
                startActivity(intent1);
                break;
        }
    }

    /**
     * Confirming clears the login flag locally, re-renders the screen and drops the head
     * preference; no request is sent from here.
     */
    private void showlogout() {
        new AlertDialog.Builder(getActivity()).setTitle("确认退出账户？")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                activity.getappliction().setLogin(activity, false);
                refreshstatus();
                SharedPreferencesUtils.removeParam(activity, "head");
            }
        }).show();
    }

    /**
     * 照片相关
     */
    private void startPickPhoto() {
        // Opens the picker for one photo with a camera entry and four thumbnails per row.
        new PickPhotoView.Builder(getActivity())
                .setPickPhotoSize(1)//选择照片张数
                .setShowCamera(true)//是否显示拍照
                .setSpanCount(4)    //每行显示个数
                .setLightStatusBar(false)//设置状态栏的模式
                .setStatusBarColor("#ff0099cc")
                .setToolbarColor("#ff0099cc")
                .setToolbarIconColor("#000000")
                .start();
    }
}
