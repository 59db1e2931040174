/*
 * Lets the user write a question, tag it with one of four labels, attach up to nine photos and
 * publish it as an upload with files. Label taps go through selectlable, which records
 * select_index. The photo button checks camera permission and opens PickPhotoView, whose result
 * fills selectPaths, refreshes the thumbnail grid and compresses each picked file. The action-bar
 * item checks the text and the label, builds the form fields and the file list from selectPaths,
 * and calls postimage with the handler. The handler closes the progress dialog, then either
 * reports the failure or moves to FactoryCircleActivity and finishes.
 */
package com.garrerex.androidworkweb.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.adpter.SampleAdapter;
import com.garrerex.androidworkweb.entity.CommonInfo;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.FileUtil;
import com.garrerex.androidworkweb.utils.ItemOffsetDecoration;
import com.garrerex.androidworkweb.utils.LogUtil;
import com.garrerex.androidworkweb.view.MyProgressDialog;
import com.garrerex.androidworkweb.view.pickphotoview.PickPhotoView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MyQuestionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * What codes handed to postimage: UPLOAD_IMAGE for a server reply and UPLOAD_IMAGE_FAIL for a
     * failed connection; the handler matches both.
     */
    private static final int UPLOAD_IMAGE = 3;
    private static final int UPLOAD_IMAGE_FAIL = 4;
    /**
     * onActivityResult requires both the request code and the result code of the picker's reply to
     * equal this value.
     */
    private static final int GET_PHOTOS_REQUEST = 0x5521;
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 100;
    private LinearLayout label_layout;
    private EditText edit_area;
    private ArrayList<String> bitmaps;
    private SampleAdapter adapter;
    /**
     * Normal label backgrounds by position: entry i belongs to child i of label_layout, so the
     * layout can hold at most four labels.
     */
    private int []labelbg={R.drawable.biaoqian_red_bg,R.drawable.biaoqian_blue_bg,R.drawable.biaoqian_green_bg,R.drawable.biaoqian_yellow_bg};
    private Handler handler;
    private MyProgressDialog myProgressDialog;
    private ArrayList<File> filelist;
    /**
     * Paths returned by the picker; null until the first pick, and replaced, not extended, by each
     * later pick.
     */
    private List<String> selectPaths;
    /**
     * Index of the chosen label within label_layout; -1 means none is chosen, which blocks
     * publishing.
     */
    private int select_index=-1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.myquestion_activity_layout);
        initview();
        displaybackbtn();
    }

    private void initview() {
        handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The body is parsed before the switch, for every message including the failure
                // one.
                CommonInfo info = getGson().fromJson((String) msg.obj, CommonInfo.class);
                switch (msg.what){
                    case UPLOAD_IMAGE_FAIL:
                        if (myProgressDialog != null && myProgressDialog.isShowing()){
                            myProgressDialog.dismiss();
                        }
                        Toast.makeText(MyQuestionActivity.this,"提问失败，服务器连接异常",Toast.LENGTH_SHORT).show();
                        break;
                    case UPLOAD_IMAGE:
                        if (myProgressDialog != null && myProgressDialog.isShowing()){
                            myProgressDialog.dismiss();
                        }
                        // Any status other than 200 shows the server's msg and keeps this screen
                        // open so the user can try again.
                        if (info.getStatus()!=200){
                            Toast.makeText(MyQuestionActivity.this,"提问失败，"+info.getMsg(),Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // 跳转工友圈页面
                        Toast.makeText(MyQuestionActivity.this,"提问成功",Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(MyQuestionActivity.this, FactoryCircleActivity.class);
                        intent.putExtra("title","我的提问");
                        // With CLEAR_TOP, if FactoryCircleActivity is already in the back stack,
                        // the activities above it are removed and it comes to the front; finish
                        // then drops this editor as well.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        finish();
                        break;
                }
                super.handleMessage(msg);
            }
        };
        TextView insert_image = (TextView) findViewById(R.id.insert_image);
        TextView ask_eat_stay = (TextView) findViewById(R.id.ask_eat_stay);
        TextView bask_pay = (TextView) findViewById(R.id.bask_pay);
        TextView bask_sister= (TextView) findViewById(R.id.bask_sister);
        TextView ask_info = (TextView) findViewById(R.id.ask_info);
        RecyclerView select_photo_list = (RecyclerView) findViewById(R.id.select_photo_list);
        label_layout = (LinearLayout) findViewById(R.id.label_layout);
        edit_area = (EditText) findViewById(R.id.edit_area);
        insert_image.setOnClickListener(this);
        ask_eat_stay.setOnClickListener(this);
        bask_pay.setOnClickListener(this);
        bask_sister.setOnClickListener(this);
        ask_info.setOnClickListener(this);
        // Four thumbnails per row, the same as the picker's span count.
        select_photo_list.setLayoutManager(new GridLayoutManager(this, 4));
        // 加入空隙
        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(this, R.dimen.recycle);
        select_photo_list.addItemDecoration(itemOffsetDecoration);

        // The adapter is built on this list; picked paths reach it later through updateData.
        bitmaps = new ArrayList<>();
        adapter = new SampleAdapter(this, bitmaps);
        select_photo_list.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Item id 1 is the one onOptionsItemSelected matches, and SHOW_AS_ACTION_ALWAYS keeps it
        // in the action bar; getItem(0) relies on this being the first item in the menu.
        menu.add(Menu.NONE, 1, Menu.NONE, "发表");
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                // The text is trimmed, so input made only of spaces counts as empty.
                String asktext = edit_area.getText().toString().trim();
                if (TextUtils.isEmpty(asktext)){
                    Toast.makeText(getcontext(),"请输入提问内容",Toast.LENGTH_SHORT).show();
                }else {
                    if (select_index<0){
                        Toast.makeText(getcontext(),"请选择分类标签",Toast.LENGTH_SHORT).show();
                    }else {
                        // select_index maps back to a child of label_layout, and that label's
                        // visible text is sent as the type.
                        TextView selectetext = (TextView) label_layout.getChildAt(select_index);
                        myProgressDialog = MyProgressDialog.getInstance(this);
                        myProgressDialog.show();
                        HashMap<String,String> parms=new HashMap<>();
                        parms.put("fc_content",asktext);
                        parms.put("type",selectetext.getText().toString());
                        // wf_id comes from the fid extra of the starting intent; without that
                        // extra the value is null.
                        parms.put("wf_id",getIntent().getStringExtra("fid"));
                        parms.put("wc_cid",getappliction().getUserId(this));
                        filelist=new ArrayList<>();
                        // With no photos picked the list stays empty and the question is posted
                        // with text fields only.
                        if (selectPaths!=null&&!selectPaths.isEmpty()){
                            for (int i=0;i<selectPaths.size();i++){
                                File file = new File(selectPaths.get(i));
                                filelist.add(file);
                            }

                        }

                        myProgressDialog = MyProgressDialog.getInstance(this);
                        myProgressDialog.show();
                        LogUtil.printinfo("开始上传图片");
                        // This call reports back to the handler with UPLOAD_IMAGE or
                        // UPLOAD_IMAGE_FAIL.
                        postimage(Common.askNote,filelist,parms,handler,UPLOAD_IMAGE,UPLOAD_IMAGE_FAIL);
                        filelist.clear();
                    }
                }
                break;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);
        super.onPause();
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The picker opens only once CAMERA is granted, since it offers a camera entry;
            // otherwise the permission is requested and onRequestPermissionsResult opens the
            // picker on grant.
            case R.id.insert_image:
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
                }else {
                    startPickPhoto();
                }
                break;
            case R.id.ask_info:
                // Each button passes its label's position in label_layout; these numbers must
                // follow the layout's child order and the order of labelbg.
                selectlable(0);
                break;
            case R.id.ask_eat_stay:
                selectlable(1);
                break;
            case R.id.bask_pay:
                selectlable(2);
                break;
            case R.id.bask_sister:
                selectlable(3);
                break;

        }

    }
    private void selectlable(int index) {
        // Walks every label so that at most one carries the selected background; for example,
        // selectlable(2) after selectlable(0) gives child 2 the selected background and puts
        // labelbg[0] back on child 0.
        for (int i=0;i<label_layout.getChildCount();i++){
            TextView textView = (TextView) label_layout.getChildAt(i);
            if (i==index){
                select_index=index;
                textView.setTextColor(getResources().getColor(android.R.color.white));
                textView.setBackgroundResource(R.drawable.select_bianqian_bg);
            }else {
                textView.setBackgroundResource(labelbg[i]);
            }
        }
    }

    /**
     * Caps the pick at nine images, shows a camera entry, and uses four columns with a white
     * status bar and toolbar and black toolbar icons.
     */
    private void startPickPhoto() {
        // start multiple photos selector
        new PickPhotoView.Builder(this)
                .setPickPhotoSize(9)
                .setShowCamera(true)
                .setSpanCount(4)
                .setLightStatusBar(true)
                .setStatusBarColor("#ffffff")
                .setToolbarColor("#ffffff")
                .setToolbarIconColor("#000000")
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GET_PHOTOS_REQUEST) {
            // Any other result code, or a null intent, leaves selectPaths and the grid as they
            // were.
            if (resultCode== GET_PHOTOS_REQUEST&&data!=null) {
                selectPaths = (List<String>) data.getSerializableExtra("intent_img_list_select");
                // The grid is refreshed before compression, so thumbnails appear as soon as the
                // picker returns.
                adapter.updateData(selectPaths);
                for (int i=0;i<selectPaths.size();i++){
                    // Each picked file is decoded and handed back with its own path, so the later
                    // upload reads whatever compressSaveFile leaves at that path; this runs on the
                    // UI thread once per image.
                    String path = selectPaths.get(i);
                    //压缩原图
                    FileUtil.compressSaveFile(BitmapFactory.decodeFile(path),true,path);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            // Empty grantResults means the dialog was dismissed, and it is handled like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startPickPhoto();
            } else {
                Toast.makeText(this, "请到\"设置\"中打开应用使用相机权限", Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
