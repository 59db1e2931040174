/*
 * Base activity that the app's screens extend, bundling analytics lifecycle calls, an action-bar
 * up button, a Gson factory, fragment swapping, window transitions and OkHttp helpers. Each
 * instance owns one OkHttpClient, which every request it makes uses. Network work runs off the UI
 * thread: postimage and getImage start plain threads, and postdata enqueues an asynchronous call.
 * Results come back as Handler messages or through runOnUiThread, and handleerrro shows the shared
 * error toast. Parameters are gathered in the single map that getparms returns. postdata keeps the
 * session cookie from a Common.get_sign_code reply in the application object for later regist and
 * login requests.
 */
package com.garrerex.androidworkweb.activity;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.ChangeBounds;
import android.transition.ChangeTransform;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionSet;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.LogUtil;
import com.garrerex.androidworkweb.utils.Myapplaction;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseActivity extends AppCompatActivity {

    protected GsonBuilder gsonBuilder;

    /**
     * Single map handed out by getparms; each call clears it, so its contents last only until the
     * next getparms call.
     */
    private HashMap<String,String> map;
    private static boolean islogin=false;

    /**
     * One client per activity instance, shared by postimage, getImage and postdata.
     */
    private OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Sets up analytics and requests content transitions before super.onCreate, since window
     * features must be requested before any content is added. On API 21+ a one-second set of fade,
     * transform and bounds changes, limited to views with the transition name "bt4", serves as all
     * four shared-element transitions.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        MobclickAgent.setDebugMode(false);
        // 关闭统计
        MobclickAgent.openActivityDurationTrack(false);
        // 设置场景类型
        MobclickAgent.setScenarioType(getcontext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
        getWindow().requestFeature(android.view.Window.FEATURE_CONTENT_TRANSITIONS);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            getWindow().setAllowEnterTransitionOverlap(true);
            getWindow().setAllowReturnTransitionOverlap(true);
            getWindow().setSharedElementsUseOverlay(true);
            TransitionSet set = new TransitionSet();
            set.addTransition(new Fade());
            set.addTransition(new ChangeTransform());
            set.addTransition(new ChangeBounds());
            set.addTarget("bt4");
            set.setDuration(1000);
            getWindow().setSharedElementEnterTransition(set);
            getWindow().setSharedElementExitTransition(set);
            getWindow().setSharedElementReturnTransition(set);
            getWindow().setSharedElementReenterTransition(set);
        }
        super.onCreate(savedInstanceState, persistentState);
    }
    @Override
    protected void onResume() {
        MobclickAgent.onResume(getcontext());
        super.onResume();
    }

    @Override
    protected void onPause() {
        MobclickAgent.onPause(getcontext());
        super.onPause();
    }

   /**
    * Returns this activity, which subclasses use as the Context for analytics, intents and toasts.
    */
   public Context getcontext(){
       return BaseActivity.this;
   }
    public void displaybackbtn(){
        // The action bar can be absent, for example under a theme without one, so the calls are
        // guarded; the home arrow they show is handled in onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    public Gson getGson(){
        return new GsonBuilder().disableHtmlEscaping().create();
    }
    /**
     * Replaces the fragment in the given container and records the change on the back stack, which
     * onBackPressed checks before finishing.
     */
    public void replaceFRG(int layoutcontent,Fragment fg){
        FragmentManager fragmentManager=getFragmentManager();
        FragmentTransaction fragmentTransaction=fragmentManager.beginTransaction();
        fragmentTransaction.replace(layoutcontent,fg);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }
    public void setView(int resid){
        this.setContentView(resid);
    }
    public Myapplaction getappliction(){
        return Myapplaction.getInstantce();
    }

    /**
     * On API 21+ the given transition, forced to one second, becomes this window's enter, exit,
     * return and reenter transition, and a one-second transform-plus-bounds set becomes its
     * shared-element transitions. The launch options come from clz, whose window drives the scene
     * animation. Older versions start the activity without animation. When isfinish is true, clz
     * is finished right after the start call.
     */
    public void startnewActivity(Intent intent, Transition transition, Activity clz,boolean isfinish){
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            transition.setDuration(1000);
            TransitionSet set = new TransitionSet();
            set.addTransition(new ChangeTransform());
            set.addTransition(new ChangeBounds());
            set.setDuration(1000);
            getWindow().setEnterTransition(transition);
            getWindow().setExitTransition(transition);
            getWindow().setReturnTransition(transition);
            getWindow().setReenterTransition(transition);
            getWindow().setSharedElementEnterTransition(set);
            getWindow().setSharedElementExitTransition(set);
            getWindow().setSharedElementReturnTransition(set);
            getWindow().setSharedElementReenterTransition(set);
            startActivity(intent,ActivityOptions.makeSceneTransitionAnimation(clz).toBundle());
        }else {
            startActivity(intent);
        }

        if (isfinish){
            clz.finish();

        }
    }
    /**
     * Sends maps as text parts and files as parts named by their map keys, in one
     * multipart/form-data POST on a new thread. The handler gets SUCCES with the reply body as obj,
     * or an empty FAILED message. Every file is labelled image/png.
     */
    public void postimage(String url, final HashMap<String, File> files, HashMap<String,String> maps, final Handler handler, final int SUCCES, final int FAILED) {
        System.out.println("进入里面了");
        // The map entries are copied into the body before this method returns, while each file is
        // read only when the request body is written on the new thread.
        final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        Set<Map.Entry<String,String>> strentries=maps.entrySet();
        Set<Map.Entry<String,File>> fileentries=files.entrySet();
        // The entries are raw Map.Entry, so keys and values are turned into strings with toString
        // before they become form parts.
        for (Map.Entry strentry : strentries) {
            LogUtil.printinfo(strentry.getKey()+":"+strentry.getValue());
            builder.addFormDataPart(strentry.getKey().toString(), strentry.getValue().toString());
        }
        final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        for (Map.Entry fileentry : fileentries) {
            LogUtil.printinfo(fileentry.getKey()+":"+fileentry.getValue());
          File  file=(File) fileentry.getValue();
            builder.addFormDataPart((String) fileentry.getKey(), file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));
        }
        final MultipartBody requestBody=builder.build();
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        LogUtil.printinfo(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // execute blocks until the reply arrives, which is why it runs on its own
                    // thread; handler messages are then delivered on the handler's own thread.
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        //请求成功
                        String json=response.body().string();
                        handler.sendMessage(handler.obtainMessage(SUCCES, json));
                        LogUtil.printinfo("上传成功"+json);
                    } else {
                        //请求失败
                        handler.sendEmptyMessage(FAILED);
                        LogUtil.printinfo("上传失败"+response.body().toString());
                    }
                    // Reached after both the success and the failure branch. An IOException from
                    // execute or from reading the body skips it and sends FAILED instead.
                    response.close();
                } catch (final IOException e) {
                    handler.sendEmptyMessage(FAILED);
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Same upload as the map-keyed version, but every file goes under the single part name "files"
     * in list order, with its own name as the filename. The handler gets SUCCES with the reply
     * body, or an empty FAILED message.
     */
    public void postimage(String url, final ArrayList<File> files, HashMap<String,String> maps, final Handler handler, final int SUCCES, final int FAILED) {
        final MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Set<Map.Entry<String,String>> strentries=maps.entrySet();
        for (Map.Entry strentry : strentries) {
            LogUtil.printinfo(strentry.getKey()+":"+strentry.getValue());
            builder.addFormDataPart(strentry.getKey().toString(), strentry.getValue().toString());
        }
        final MediaType MEDIA_TYPE_PNG = MediaType.parse("image/png");
        for (int i=0;i<files.size();i++){
          File file=files.get(i);
            LogUtil.printinfo(file);
           builder.addFormDataPart("files", file.getName(), RequestBody.create(MEDIA_TYPE_PNG, file));
        }
        final MultipartBody requestBody = builder.build();
        final Request request = new Request.Builder().url(url).post(requestBody).build();
        LogUtil.printinfo(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    if (response.isSuccessful()) {
                        //请求成功
                        String json=response.body().string();
                        handler.sendMessage(handler.obtainMessage(SUCCES, json));
                        LogUtil.printinfo("上传成功"+json);
                    } else {
                        //请求失败
                        handler.sendEmptyMessage(FAILED);
                        LogUtil.printinfo("上传失败"+response.body().toString());
                    }
                    response.close();
                } catch (final IOException e) {
                    handler.sendEmptyMessage(FAILED);
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Downloads from the fixed server base with url appended and shows the decoded bitmap in image
     * on the UI thread. A non-2xx reply shows the network-error toast. An IOException is only
     * printed, so the image keeps its old content.
     */
    public void getImage(String url, final ImageView image){
        final String newurl=url;
        LogUtil.printinfo("http://203.0.113.1:8080"+newurl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final  Request request = new Request.Builder().url("http://203.0.113.1:8080"+newurl).build();
                    final Response response = okHttpClient.newCall(request).execute();
                    if (response!=null) {
                        if (response.isSuccessful()) {
                            // Decoded here, off the UI thread, which only gets the bitmap.
                            final Bitmap bitmap=BitmapFactory.decodeStream(response.body().byteStream());
                            BaseActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    image.setImageBitmap(bitmap);
                                }
                            });
                        } else {
                            handleerrro();
                        }
                        response.close();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Sends maps as a form-encoded POST through OkHttp's asynchronous queue and returns at once. A
     * 2xx reply reaches the handler as SUCCES with the body string in obj. Any other status only
     * shows the error toast, and a transport failure shows the toast and also sends an empty
     * Common.NET_ERROR message.
     */
    public void postdata(final Handler handler, final String url, HashMap<String,String> maps,final int SUCCES){
        Set<Map.Entry<String,String>> entries=maps.entrySet();
         // The entries are copied into the form here, before the method returns, so the map from
         // getparms can be reused once postdata has returned.
         FormBody.Builder builder=new FormBody.Builder();
        for (Map.Entry entry : entries) {
            LogUtil.printinfo(entry.getKey()+":"+entry.getValue());
            builder.add(entry.getKey().toString(),entry.getValue().toString());
        }
        LogUtil.printinfo(url);
        // Obtained up front and filled in inside the callback; it is sent at most once, and only
        // on a successful reply.
        final Message message= handler.obtainMessage();
        RequestBody body= builder.build();
        Request request;
        // The saved cookie travels in the URL after a ";": with url ".../login" and cookie
        // "sid=42", the request goes to ".../login;sid=42". All other URLs are sent unchanged.
        if (url.equals(Common.regist) || url.equals(Common.login)) {
            String cookie=getappliction().getCookie();
            LogUtil.printinfo("获取secookie");
            request = new Request.Builder().url(url+";"+cookie).post(body).build();
        }else {
            request = new Request.Builder().url(url).post(body).build();
        }
        // Both callbacks run on an OkHttp background thread, which is why results go through the
        // handler and errors through runOnUiThread.
        okHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handleerrro();
                handler.sendEmptyMessage(Common.NET_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only the sign-code reply sets the stored cookie; later regist and login requests
                // read it back in the branch above.
                if (url.equals(Common.get_sign_code)){
                    String cookie=response.header("set-cookie");
                    // Keeps the text before the first ";", e.g. "ID=abc; Path=/" becomes "ID=abc";
                    // a cookie without attributes is kept whole, and a reply without one saves none.
                    if (cookie!=null) {
                        String newcookie=cookie.indexOf(";")<0?cookie:cookie.substring(0,cookie.indexOf(";"));
                        LogUtil.printinfo("保存secookie");
                        getappliction().setCookie(newcookie);
                    }
                }
             // A body can be read only once, so it is taken here and both logged and passed on.
             // Because this happens before the status check, error bodies are logged too.
             final  String json=response.body().string();
               LogUtil.printinfo(json);
               if (response!=null) {
                    if (response.isSuccessful()) {
                       message.what=SUCCES;
                        message.obj=json;
                        handler.sendMessage(message);
                    }else {
                        handleerrro();
                    }
                }

            }
        });


    }


    /**
     * Returns the same map on every call after clearing it, so a map from an earlier call is
     * emptied as well. Fill it and pass it to a request before calling this again.
     */
    public HashMap<String,String> getparms(){
        if (map==null){
            map=new HashMap<>();
        }
        map.clear();
        return map;
    }
    /**
     * Callers run on background threads, so the dialog dismissal and toast are posted to the UI
     * thread. dismissdailog is static and is called without a dialog instance.
     */
    private void handleerrro(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyProgressDialog.dismissdailog();
                Toast.makeText(getcontext(),"网络异常，连接超时",Toast.LENGTH_SHORT).show();
            }
        });

    }
    @Override
    public void onBackPressed() {
        // A fragment pushed by replaceFRG is popped first; otherwise 21+ finishes with the return transition.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP&&getFragmentManager().getBackStackEntryCount()==0){
            finishAfterTransition();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Makes the action-bar up arrow set by displaybackbtn act exactly like the back key,
            // including the fragment back-stack check.
            case android.R.id.home:
                onBackPressed();
                break;

        }
        return super.onOptionsItemSelected(item);
    }
}
