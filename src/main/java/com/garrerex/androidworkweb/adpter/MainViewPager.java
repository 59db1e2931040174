/*
 * Pager adapter that makes one full-size, center-cropped ImageView per image address and lets
 * Glide load the image into it; a null list gives an empty pager.
 */
package com.garrerex.androidworkweb.adpter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * 工厂详情的图片轮播，每个地址一页 ImageView。
 */
public class MainViewPager extends PagerAdapter {
    private final Context context;
    private final ArrayList<String> urls;

    public MainViewPager(Context context, ArrayList<String> urls) {
        this.context = context;
        this.urls = urls == null ? new ArrayList<String>() : urls;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(urls.get(position)).centerCrop().into(imageView);
        // The page's view is added to the container here and removed in destroyItem, which casts
        // the returned key back to that same view.
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
