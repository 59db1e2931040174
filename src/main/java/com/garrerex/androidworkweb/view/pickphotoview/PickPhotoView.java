package com.garrerex.androidworkweb.view.pickphotoview;

import android.app.Activity;
import android.content.Intent;

/**
 * 选择照片：用 {@link Builder} 设置参数后 start()，打开 {@link PickPhotoActivity}。
 * <p>
 * 结果通过 onActivityResult 返回，requestCode 和 resultCode 都是 {@link #PICK_PHOTO_REQUEST}，
 * 选中的图片路径（ArrayList&lt;String&gt;）在 extra {@link #INTENT_IMG_LIST_SELECT} 中。
 */
public class PickPhotoView {

    /** 打开选择界面的 requestCode，也是选择完成时的 resultCode **/
    static final int PICK_PHOTO_REQUEST = 0x5521;
    /** 结果中选中图片路径列表的 key **/
    static final String INTENT_IMG_LIST_SELECT = "intent_img_list_select";

    static final String EXTRA_PICK_PHOTO_SIZE = "pick_photo_size";
    static final String EXTRA_SHOW_CAMERA = "show_camera";
    static final String EXTRA_SPAN_COUNT = "span_count";
    static final String EXTRA_LIGHT_STATUS_BAR = "light_status_bar";
    static final String EXTRA_STATUS_BAR_COLOR = "status_bar_color";
    static final String EXTRA_TOOLBAR_COLOR = "toolbar_color";
    static final String EXTRA_TOOLBAR_ICON_COLOR = "toolbar_icon_color";

    static final int DEFAULT_PICK_PHOTO_SIZE = 9;
    static final int DEFAULT_SPAN_COUNT = 4;

    private PickPhotoView() {
    }

    public static class Builder {
        private final Activity activity;
        private int pickPhotoSize = DEFAULT_PICK_PHOTO_SIZE;
        private boolean showCamera = true;
        private int spanCount = DEFAULT_SPAN_COUNT;
        private boolean lightStatusBar;
        private String statusBarColor;
        private String toolbarColor;
        private String toolbarIconColor;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** 最多选择的张数 **/
        public Builder setPickPhotoSize(int pickPhotoSize) {
            this.pickPhotoSize = Math.max(1, pickPhotoSize);
            return this;
        }

        /** 是否在第一格显示拍照 **/
        public Builder setShowCamera(boolean showCamera) {
            this.showCamera = showCamera;
            return this;
        }

        /** 每行显示的个数 **/
        public Builder setSpanCount(int spanCount) {
            this.spanCount = Math.max(1, spanCount);
            return this;
        }

        /** 状态栏是否使用浅色模式（深色图标），API 23 以上有效 **/
        public Builder setLightStatusBar(boolean lightStatusBar) {
            this.lightStatusBar = lightStatusBar;
            return this;
        }

        /** 状态栏颜色，例如 "#ff0099cc"，API 21 以上有效 **/
        public Builder setStatusBarColor(String statusBarColor) {
            this.statusBarColor = statusBarColor;
            return this;
        }

        /** 标题栏背景颜色 **/
        public Builder setToolbarColor(String toolbarColor) {
            this.toolbarColor = toolbarColor;
            return this;
        }

        /** 标题栏文字和图标颜色 **/
        public Builder setToolbarIconColor(String toolbarIconColor) {
            this.toolbarIconColor = toolbarIconColor;
            return this;
        }

        /** 打开选择界面 **/
        public void start() {
            Intent intent = new Intent(activity, PickPhotoActivity.class);
            intent.putExtra(EXTRA_PICK_PHOTO_SIZE, pickPhotoSize);
            intent.putExtra(EXTRA_SHOW_CAMERA, showCamera);
            intent.putExtra(EXTRA_SPAN_COUNT, spanCount);
            intent.putExtra(EXTRA_LIGHT_STATUS_BAR, lightStatusBar);
            intent.putExtra(EXTRA_STATUS_BAR_COLOR, statusBarColor);
            intent.putExtra(EXTRA_TOOLBAR_COLOR, toolbarColor);
            intent.putExtra(EXTRA_TOOLBAR_ICON_COLOR, toolbarIconColor);
            activity.startActivityForResult(intent, PICK_PHOTO_REQUEST);
        }
    }
}
