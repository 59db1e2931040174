/*
 * Screen where the user enters withdrawal details (holder name, card number, bank, opening area)
 * and photographs both sides of an ID card. On creation it asks for storage permission and fetches
 * the saved details, which fill the form. Submitting validates the fields and posts them; a 200
 * reply then uploads the photo files held in CameraUtil.faceFile and backFile, and a 200 reply to
 * that upload closes the screen. Tapping a photo first asks for camera permission, and the grant
 * opens the camera. Network replies all arrive on one Handler keyed by msg.what, while
 * onActivityResult takes the photos and the bank and area picker results.
 */
package com.garrerex.androidworkweb.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.joker.annotation.PermissionsGranted;
import com.joker.api.Permissions4M;
import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.entity.User;
import com.garrerex.androidworkweb.entity.UserBankInfo;
import com.garrerex.androidworkweb.utils.CameraUtil;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.FileUtil;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.io.File;
import java.util.HashMap;

public class PresentInfoActivity extends BaseActivity implements View.OnClickListener {
    private EditText really_name, card_no;
    private Handler handler;
    /**
     * Values of msg.what that the handler switches on; GET_WITHDRAWL_SUCCES, MY_WITHDRAWL_SUCCES,
     * UPLOAD_SUCCES and UPLOAD_FAIL are the codes passed with requests in this class.
     */
    private static final int LOGIN_SUCCES = 2;
    private static final int REGIST_SUCCES = 4;
    private static final int MY_WITHDRAWL_SUCCES = 6;
    private static final int GET_WITHDRAWL_SUCCES = 9;
    private static final int UPLOAD_SUCCES = 7;
    private static final int UPLOAD_FAIL = 8;
    private ImageView id_card_face, id_card_back;
    private MyProgressDialog myProgressDialog;
    /**
     * Permission request code 10, matching a case in the permissions proxy, which forwards its
     * grant to granted.
     */
    private static final int GET_STORAGE_PERMISSION = 10;
    private Button commit_btn;
    private TextView choice_bank, choice_open_area;

    //选择银行卡与地区的Tag
    private static final int CITY_SELECT_TAG = 103;
    /**
     * Request code for the bank picker; 102 differs from 100, 101 and 103, which lets
     * onActivityResult tell the results apart.
     */
    private int BANK_SELECT_TAG = 102;

    //正反面标志
    private static final String NAME = "name";
    /**
     * Camera permission request codes, kept separate from the capture codes 100 and 101 used when
     * the camera activity returns.
     */
    private static final int CAMERA_FACE_CODE = 11, CAMERA_BACK_CODE = 12;

    //拍照结果
    private int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_FACE = 100, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_BACK = 101;
    private Bundle bundle;
    private TextView change_id_image_face, change_id_image_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_present_info);
        displaybackbtn();
        initview();

    }

    private void initview() {
        // Built with no Looper argument while onCreate runs, so it binds to the main thread and
        // handleMessage may touch views directly.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every reply dismisses the dialog first, whatever its code, so myProgressDialog
                // has to be set before any request is sent.
                myProgressDialog.dismissdailog();
                // msg.obj is read as a JSON string, and a status of 200 in the parsed CommonInfo
                // marks success in every case below.
                CommonInfo commonInfo = getGson().fromJson((String) msg.obj, CommonInfo.class);
                User user;
                switch (msg.what) {
                    case LOGIN_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            // On a good login the user's WcId, a logged-in flag and the User
                            // object are all stored on the application object.
                            user = getGson().fromJson(commonInfo.getData(), User.class);
                            getappliction().setUserId(getcontext(), user.getWcId());
                            getappliction().setLogin(getcontext(), true);
                            getappliction().setUser(user);
                        } else {
                            Toast.makeText(getcontext(), "登陆失败!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case REGIST_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(getcontext(), "注册成功!", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getcontext(), "登陆失败!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // CODE_SUCCES is a compile-time constant declared lower in the class, which is
                    // why it can serve as a case label here.
                    case CODE_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(getcontext(), "发送验证码成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getcontext(), "发送验证码失败，请检查网络重试", Toast.LENGTH_SHORT).show();
                        }

                        break;
                    case MY_WITHDRAWL_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            // The dialog is shown again for the upload phase, because it was
                            // dismissed at the top of this method.
                            myProgressDialog = MyProgressDialog.getInstance(getcontext());
                            myProgressDialog.show();
                            //封装自己的网络访问
                            HashMap<String, File> filemap = new HashMap<String, File>();
                            HashMap<String, String> parms = getparms();
                            parms.put("cid", getappliction().getUserId(getcontext()));
                            // Only the photos taken on this screen are sent.
                            if (CameraUtil.faceFile != null) {
                                filemap.put("idcard_face_img", CameraUtil.faceFile);
                            }
                            if (CameraUtil.backFile != null) {
                                filemap.put("idcard_back_img", CameraUtil.backFile);
                            }
                            // The upload reply comes back to this same handler as UPLOAD_SUCCES.
                            postimage(Common.upload_imag, filemap, parms, handler, UPLOAD_SUCCES, UPLOAD_FAIL);
                        } else {
                            Toast.makeText(getcontext(), "提交资料失败，请检查网络重试", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    // Only an upload the server accepts closes the screen.
                    case UPLOAD_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            Toast.makeText(getcontext(), "上传用户资料成功", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getcontext(), "上传用户资料失败，请重试", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case GET_WITHDRAWL_SUCCES:
                        if (commonInfo.getStatus() == 200) {
                            // A good reply's data holds the saved UserBankInfo, which overwrites
                            // whatever the form currently shows.
                            UserBankInfo userBankInfo = getGson().fromJson(commonInfo.getData(), UserBankInfo.class);
                            setdatatoview(userBankInfo);
                        } else {
                            Toast.makeText(PresentInfoActivity.this, "获取个人提现资料失败！", Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                super.handleMessage(msg);
            }
        };
        really_name = (EditText) findViewById(R.id.really_name);
        card_no = (EditText) findViewById(R.id.card_no);
        choice_bank = (TextView) findViewById(R.id.choice_bank);
        choice_open_area = (TextView) findViewById(R.id.choice_open_area);
        id_card_face = (ImageView) findViewById(R.id.id_card_face);
        id_card_back = (ImageView) findViewById(R.id.id_card_back);
        commit_btn = (Button) findViewById(R.id.commit_btn);
        change_id_image_face = (TextView) findViewById(R.id.change_id_image_face);
        change_id_image_back = (TextView) findViewById(R.id.change_id_image_back);
        commit_btn.setOnClickListener(this);
        choice_bank.setOnClickListener(this);
        choice_open_area.setOnClickListener(this);
        id_card_back.setOnClickListener(this);
        id_card_face.setOnClickListener(this);
        // An "AREA" extra only prefills the area; a successful query reply later replaces it with
        // the saved address.
        if (getIntent().getStringExtra("AREA") != null) {
            choice_open_area.setText(getIntent().getStringExtra("AREA"));
        }
        checkstorgepermission();
        // Runs last because its reply goes through the handler and fills the views, both of which
        // are set up above.
        setdata();

    }

    private void checkstorgepermission() {
        Permissions4M.get(PresentInfoActivity.this).requestForce(true)
                .requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                .requestCode(GET_STORAGE_PERMISSION).request();
    }

    private void setdatatoview(UserBankInfo userBankInfo) {
        really_name.setText(userBankInfo.getCname());
        card_no.setText(userBankInfo.getCbankno());
        choice_bank.setText(userBankInfo.getCbank());
        choice_open_area.setText(userBankInfo.getBaddress());
        // The photos load only when a URL is present; otherwise the ImageView keeps its layout
        // image, whereas the text fields are set even when their values are null.
        if (userBankInfo.getPositivecardurl() != null) {
            Glide.with(PresentInfoActivity.this).load(userBankInfo.getPositivecardurl()).crossFade().into(id_card_face);
        }
        if (userBankInfo.getReversecardurl() != null) {
            Glide.with(PresentInfoActivity.this).load(userBankInfo.getReversecardurl()).crossFade().into(id_card_back);
        }
    }

    private void setdata() {
        // Created before the query is posted so that the handler's dismiss has a dialog to act on.
        myProgressDialog = MyProgressDialog.getInstance(this);
        myProgressDialog.show();
        HashMap<String, String> parms = getparms();
        parms.put("cid", getappliction().getUserId(this));
        postdata(handler, Common.my_withDrawl_query, parms, GET_WITHDRAWL_SUCCES);
    }


    //定义ToolBar的按钮
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is matched in onOptionsItemSelected, giving the toolbar a submit action equal
        // to commit_btn.
        menu.add(Menu.NONE, 1, Menu.NONE, "提交").
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    //设置ToolBar按钮的功能，具体实现
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                submitinfo();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    //拍照结果返回
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        // The bank picker returns its choice in the "TAG" extra and the area picker in "AREA";
        // results that are not RESULT_OK are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == BANK_SELECT_TAG) {
            choice_bank.setText(data.getStringExtra("TAG"));
        } else if (resultCode == RESULT_OK && requestCode == CITY_SELECT_TAG) {
            choice_open_area.setText((data.getStringExtra("AREA")));
        } else if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                Bitmap bitmap;
                // Two sources can supply the photo: a content Uri resolved to a file path, or a
                // bitmap in the "data" extra; when both are present the extra is applied second
                // and wins.
                if (uri != null) {
                    //通过Uri得到图片的绝对路径
                    String imageAbsolutePath = FileUtil.getImageAbsolutePath(PresentInfoActivity.this, uri);
                    bitmap = BitmapFactory.decodeFile(imageAbsolutePath);
                    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_FACE) {
                        change_id_image_face.setVisibility(View.VISIBLE);
                        id_card_face.setImageBitmap(bitmap);
                    } else {
                        change_id_image_back.setVisibility(View.VISIBLE);
                        id_card_back.setImageBitmap(bitmap);
                    }
                }
                if (data.hasExtra("data")) {//返回的图像数据
                    bitmap = data.getParcelableExtra("data");
                    if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_FACE) {
                        change_id_image_face.setVisibility(View.VISIBLE);
                        id_card_face.setImageBitmap(bitmap);
                    } else {
                        change_id_image_back.setVisibility(View.VISIBLE);
                        id_card_back.setImageBitmap(bitmap);
                    }
                }
            } else {
                //没有返回数据时，从拍照保存的文件读取并压缩
                String path = "";
                if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_FACE) {
                    // With no intent data the camera wrote the full image to the CameraUtil file
                    // for that side, so the path is taken from there by capture code.
                    path = CameraUtil.faceFile.getAbsolutePath();
                } else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_BACK) {
                    path = CameraUtil.backFile.getAbsolutePath();
                }
                // The file is decoded on the UI thread, compressed on a worker thread, and the
                // views are updated back on the UI thread through runOnUiThread.
                final Bitmap bmp = BitmapFactory.decodeFile(path);
                final String finalPath = path;
                // Reuses the dialog created in setdata during onCreate; it is dismissed once
                // compression ends.
                myProgressDialog.setMessage("正在压缩图片...");
                myProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Receives the same path as the File later uploaded from CameraUtil.
                        final Bitmap bitmap = FileUtil.compressSaveFile(bmp, false, finalPath);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myProgressDialog.dismiss();
                                // requestCode is a final parameter so these inner Runnables can
                                // read it.
                                if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_FACE) {
                                    change_id_image_face.setVisibility(View.VISIBLE);
                                    id_card_face.setImageBitmap(bitmap);
                                } else {
                                    change_id_image_back.setVisibility(View.VISIBLE);
                                    id_card_back.setImageBitmap(bitmap);
                                }
                            }
                        });
                    }
                }).start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choice_bank:
                Intent intent = new Intent(PresentInfoActivity.this, BankListActivity.class);
                // Picker results come back to onActivityResult under these request codes.
                startActivityForResult(intent, BANK_SELECT_TAG);
                break;
            case R.id.choice_open_area:
                Intent intent1 = new Intent(PresentInfoActivity.this, AreaActivity.class);
                startActivityForResult(intent1, CITY_SELECT_TAG);
                break;
            case R.id.id_card_face:
                // A tap only asks for the camera permission; the camera itself opens in granted
                // once the permission is given.
                requestcamera(CAMERA_FACE_CODE);
                break;
            case R.id.id_card_back:
                requestcamera(CAMERA_BACK_CODE);
                break;
            case R.id.commit_btn:
                submitinfo();
                break;
        }
    }

    private void requestcamera(int requestcode) {
        // The request code is 11 or 12, which the proxy forwards to granted so it can pick the
        // side.
        Permissions4M.get(this).requestForce(true)
                .requestPermission(Manifest.permission.CAMERA)
                .requestCode(requestcode)
                .request();
    }

    @Override
    protected void onResume() {
        // Paired with the onPause call to mark the analytics session for this screen.
        MobclickAgent.onResume(this);

        super.onResume();
    }

    @Override
    protected void onPause() {
        bundle = new Bundle();
        MobclickAgent.onPause(this);
        super.onPause();
    }


    private static final int MEDIA_TYPE_IMAGE = 1;

    private static final int CODE_SUCCES = 5;

    /**
     * Lists the codes 11, 10 and 12, the same cases the permissions proxy forwards.
     */
    @PermissionsGranted({CAMERA_FACE_CODE, GET_STORAGE_PERMISSION, CAMERA_BACK_CODE})
    public void granted(int requestcode) {
        switch (requestcode) {
            case CAMERA_FACE_CODE:
                // Launches the camera with the capture code that onActivityResult checks; the last
                // argument is 0 for the face side and 1 for the back.
                CameraUtil.opencamera(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_FACE, this, 0);
                break;
            case CAMERA_BACK_CODE:
                CameraUtil.opencamera(CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE_BACK, this, 1);
                break;
            case GET_STORAGE_PERMISSION:
                // The storage grant needs no follow-up action.
                break;
        }
    }

    //提交用户资料
    private void submitinfo() {
        // Name and card number are trimmed, but bank and area are compared untrimmed against their
        // placeholder texts, so those checks pass as soon as the TextView holds anything other
        // than the placeholder.
        String really_namestr = really_name.getText().toString().trim(), card_nostr = card_no.getText().toString().trim()
                , choice_bankstr = choice_bank.getText().toString(), choice_open_areastr = choice_open_area.getText().toString();
        // Checks run in order, and only the first one that fails shows a toast.
        if (TextUtils.isEmpty(really_namestr)) {
            Toast.makeText(this, "请填写开户人姓名", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(card_nostr)) {
            Toast.makeText(this, "请填写卡号", Toast.LENGTH_SHORT).show();
        } else if (choice_bankstr.equals("请选择银行")) {
            Toast.makeText(this, "请选择开户银行", Toast.LENGTH_SHORT).show();

        } else if (choice_open_areastr.equals("请选择银行卡开户地区")) {
            Toast.makeText(this, "请选择银行卡开户地区", Toast.LENGTH_SHORT).show();

        } else {
            // Shown here and dismissed by the handler when the save reply arrives.
            myProgressDialog = MyProgressDialog.getInstance(this);
            myProgressDialog.show();
            //封装自己的网络访问
            HashMap<String, String> parms = getparms();
            parms.put("cid", getappliction().getUserId(this));
            // The card number, name, bank and area go out as typed or chosen, along with the
            // user's cid.
            parms.put("cbankno", card_nostr);
            parms.put("cname", really_namestr);
            parms.put("cbank", choice_bankstr);
            parms.put("caddress", choice_open_areastr);
            // A 200 reply to this save triggers the upload of the photos taken, in the handler.
            postdata(handler, Common.my_withDrawl, parms, MY_WITHDRAWL_SUCCES);
        }


    }



}
