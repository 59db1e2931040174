/*
 * Base for fragments that send HTTP requests on new background threads through one OkHttpClient
 * per instance, reporting back by posting Messages to a handler the caller supplies. getdata
 * appends params to the URL for a GET, postdata sends them as a form body, and postimage sends a
 * multipart body with JPEG file parts. On success the handler gets the given code with the
 * response text in obj. getdata and postdata send Common.NET_ERROR on failure and also show a
 * toast for a non-2xx reply, while postimage sends the caller's FAILED code and shows nothing.
 * getparms hands out one reused map, and getGson a fresh Gson.
 */
package com.garrerex.androidworkweb.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.LogUtil;
import com.garrerex.androidworkweb.view.MyProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class BaseFragment extends Fragment {
    private OkHttpClient okHttpClient;
    /**
     * Shared by every getparms call and cleared each time, so a map from an earlier call must not
     * be kept.
     */
    private HashMap<String, String> map;

    public BaseFragment() {
        okHttpClient = new OkHttpClient();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_base, container, false);
    }

    /**
     * Builds the GET URL by appending "&key=value" for each entry, with no encoding, in HashMap
     * order: a url of "base?a=1" with {page=2} becomes "base?a=1&page=2". A non-2xx reply or an
     * IOException reaches the handler as Common.NET_ERROR.
     */
    public void getdata(final Handler handler, final String url, final HashMap<String, String> maps, final int SUCCES) {

        Set<Map.Entry<String, String>> entries = maps.entrySet();
        final String newurl;
        String fullurl = url;
        for (Map.Entry<String, String> entry : entries) {
            fullurl += "&" + entry.getKey() + "=" + entry.getValue();
        }
        newurl = fullurl;
        LogUtil.printinfo(newurl);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // obtainMessage ties the message to handler, so sendMessage delivers it on that
                // handler's thread.
                Message message = handler.obtainMessage();
                try {
                    Request request = new Request.Builder().url(newurl).build();
                    // This sets a process-wide system property on every call, not just for this
                    // request.
                    System.setProperty("http.keepAlive", "false");
                    Response response = okHttpClient.newCall(request).execute();

                    // string() reads the whole body on this worker thread before the status is
                    // checked, so error replies are read as well.
                    String json = response.body().string();
                    LogUtil.printinfo(json);
                    if (response != null) {
                        if (response.isSuccessful()) {
                            message.what = SUCCES;
                            message.obj = json;
                            handler.sendMessage(message);
                        } else {
                            // A non-2xx reply shows a toast, and the handler gets what = -1, as
                            // it does for an IOException.
                            handleerrro();
                            handler.sendEmptyMessage(Common.NET_ERROR);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(Common.NET_ERROR);
                }
            }
        }).start();
    }

    /**
     * Sends the params as a form body to url unchanged. Keys and values must be non-null because
     * toString is called on them. A non-2xx reply or an IOException reaches the handler as what = -1.
     */
    public void postdata(final Handler handler, final String url, final HashMap<String, String> maps, final int SUCCES) {

        // The form is built here on the calling thread, so the caller may clear or refill the map,
        // such as the one from getparms, as soon as this returns.
        Set<Map.Entry<String, String>> entries = maps.entrySet();
        final FormBody.Builder builder = new FormBody.Builder();
        for (Map.Entry<String, String> entry : entries) {
            LogUtil.printinfo(entry.getKey() + ":" + entry.getValue());
            builder.add(entry.getKey().toString(), entry.getValue().toString());
        }
        LogUtil.printinfo(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Message message = handler.obtainMessage();
                try {
                    RequestBody body = builder.build();
                    Request request = new Request.Builder().url(url).post(body).build();
                    Response response = okHttpClient.newCall(request).execute();

                    String json = response.body().string();
                    LogUtil.printinfo(json);
                    if (response != null) {
                        if (response.isSuccessful()) {
                            message.what = SUCCES;
                            message.obj = json;
                            handler.sendMessage(message);
                        } else {
                            handleerrro();
                            handler.sendEmptyMessage(Common.NET_ERROR);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(Common.NET_ERROR);
                }
            }
        }).start();
    }


    /**
     * Returns the single shared map, emptied. Two callers filling it at once would overwrite each
     * other, but postdata copies its entries before returning.
     */
    public HashMap<String, String> getparms() {
        if (map == null) {
            map = new HashMap<>();
        }
        map.clear();
        return map;
    }

    /**
     * handler错误信息的处理
     */
    private void handleerrro() {
        // Called from worker threads, so the dialog and the toast are posted to the UI thread
        // through the fragment's activity; a fragment already detached from it shows nothing.
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MyProgressDialog.dismissdailog();
                Toast.makeText(activity, "网络异常，连接超时", Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Returns a new Gson on every call. Disabling HTML escaping only changes toJson output, where
     * characters such as < > & stay literal instead of becoming unicode escapes.
     */
    public Gson getGson() {
        return new GsonBuilder()
                .disableHtmlEscaping()
                .create();
    }

    /**
     * Sends every string entry as a form field, then each file as a part named by its key, with
     * the file's name and an image/jpeg type whatever its real format. The file content is read
     * when the request is written on the worker thread, so each file must still exist then.
     * Success sends SUCCES with the reply text; a non-2xx reply or an IOException sends FAILED
     * with no toast.
     */
    public void postimage(final String url, final HashMap<String, File> files,
                          final HashMap<String, String> maps, final Handler handler, final int SUCCES, final int FAILED) {

        MultipartBody.Builder build = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);
        Set<Map.Entry<String, String>> strentries = maps.entrySet();
        Set<Map.Entry<String, File>> fileentries = files.entrySet();
        for (Map.Entry<String, String> strentry : strentries) {
            build.addFormDataPart(strentry.getKey().toString(), strentry.getValue().toString());
        }
        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        for (Map.Entry<String, File> fileentry : fileentries) {
            File file = fileentry.getValue();
            build.addFormDataPart(fileentry.getKey(), file.getName(), RequestBody.create(MEDIA_TYPE_JPEG, file));
        }
        MultipartBody requestBody = build.build();
        final Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = okHttpClient.newCall(request).execute();
                    String json = response.body().string();
                    LogUtil.printinfo(json);
                    if (response != null) {
                        if (response.isSuccessful()) {
                            Message message = Message.obtain();
                            message.what = SUCCES;
                            message.obj = json;
                            handler.sendMessage(message);
                        } else {
                            handler.sendEmptyMessage(FAILED);
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(FAILED);
                }
            }
        }).start();
    }

}
