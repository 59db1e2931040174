/*
 * RecyclerView adapter that shows local image file paths as square thumbnails, loading each file
 * through Glide when its holder is bound. Both getItemCount and the holders read the paths list,
 * so updateData replaces the list first and then calls notifyDataSetChanged, keeping the two in
 * step.
 */
package com.garrerex.androidworkweb.adpter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 提问页选中的照片网格，每格一张正方形的图片。
 */
public class SampleAdapter extends RecyclerView.Adapter {
    private final Context context;
    private List<String> paths;

    public SampleAdapter(Context context, List<String> paths) {
        this.context = context;
        this.paths = paths == null ? new ArrayList<String>() : paths;
    }

    /**
     * 用新选中的照片替换原来的列表并刷新。
     */
    public void updateData(List<String> paths) {
        // A copy is taken, so later changes to the caller's list cannot change what the adapter
        // counts without a notify.
        this.paths = paths == null ? new ArrayList<String>() : new ArrayList<String>(paths);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SquareImageView imageView = new SquareImageView(context);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PhotoViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
        // Binding needs only the position; the holder reads the path from the adapter's current
        // list.
        photoViewHolder.setdate(position);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    private class PhotoViewHolder extends RecyclerView.ViewHolder {
        private final ImageView imageView;

        public PhotoViewHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }

        public void setdate(int position) {
            Glide.with(context).load(new File(paths.get(position))).centerCrop().into(imageView);
        }
    }

    /**
     * 高度跟宽度一样的 ImageView，宽度由网格的列宽决定。
     */
    private static class SquareImageView extends ImageView {

        public SquareImageView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Passing the width spec as both specs makes the measured height equal the width; with
            // two columns of 300 pixels each, every cell is 300 by 300.
            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
