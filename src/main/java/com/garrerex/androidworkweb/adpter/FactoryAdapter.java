/*
 * Shows a list of factories in a RecyclerView, one inflated factory_item row per entry of the list
 * passed in. Each bind reads the factory at that position and fills its name, sign-up count and
 * salary range. It also rebuilds colored label badges from a comma-separated label string, loads
 * the picture through Glide, and sets a click that opens DetailActivity. The list is held by
 * reference, so the row count follows the caller's changes once the adapter is notified.
 */
package com.garrerex.androidworkweb.adpter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.DetailActivity;
import com.garrerex.androidworkweb.entity.Factory;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

public class FactoryAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Factory> list;
    /**
     * Three badge backgrounds. A label's index in the split string picks one modulo three, and
     * that index counts empty entries too.
     */
    private int []labelbg_res={
            R.drawable.biaoqian_red_bg,
            R.drawable.biaoqian_blue_bg,
            R.drawable.biaoqian_green_bg
    };


    public FactoryAdapter(Context context, ArrayList<Factory> list) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View factory_item = inflater.inflate(R.layout.factory_item, parent, false);
        return new FactoryHolder(factory_item);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FactoryHolder factory = (FactoryHolder) holder;
        factory.setdata(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Keeps only the root view and looks up its children again on every bind.
     */
    private class FactoryHolder extends RecyclerView.ViewHolder {
        private View itemView;

        public FactoryHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }


        public void setdata(int position) {
            final Factory factory = list.get(position);
            /**
             * 跳转工厂详情
             */
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailActivity.class);
                    context.startActivity(intent);
                }
            });

            TextView fac_name = (TextView) itemView.findViewById(R.id.fac_name);
            TextView salary_range = (TextView) itemView.findViewById(R.id.salary_range);
            TextView sign_up_count = (TextView) itemView.findViewById(R.id.sign_up_count);
            LinearLayout label_layout = (LinearLayout) itemView.findViewById(R.id.label_layout);
            ImageView f_icon = (ImageView) itemView.findViewById(R.id.f_icon);
            // split drops trailing empty entries, so "a,b," gives two labels; an empty label
            // string gives one empty entry, which gets no badge.
            String[] split = factory.getWfLable().split(",");
            // A recycled row still holds the badges of the factory it showed before, so they are
            // removed before the new ones are added.
            label_layout.removeAllViews();
            for(int i=0;i<split.length;i++){
                // With labels ",a,b" the empty first entry gets no badge but still uses index 0,
                // so "a" gets the second background and "b" the third.
                if (split[i].isEmpty()) {
                    continue;
                }
                // Inflated with no parent, so the view carries no layout params from its XML root;
                // they are built by hand next.
                TextView lable = (TextView) inflater.inflate(R.layout.lable_text, null);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lable.setLayoutParams(layoutParams);
                // The margins go on the same params object the label already holds, so the 5-pixel
                // side gaps still apply even though they are set after setLayoutParams.
                layoutParams.setMargins(5, 0, 5, 0);
                lable.setText(split[i]);
                // 标签背景循环使用
                lable.setBackgroundResource(labelbg_res[i % labelbg_res.length]);
                label_layout.addView(lable);
            }
            try {
                if(factory.getImgPath()!=null){
                    // The stored path is URL-decoded as UTF-8 before Glide loads it. Every Java
                    // platform supports UTF-8, so the catch below only satisfies the checked
                    // exception.
                    String decode= URLDecoder.decode(factory.getImgPath(), "utf-8");


                    Glide.with(context).load(decode).centerCrop().into(f_icon);
                }else {
                    // A recycled row drops the earlier factory's picture.
                    Glide.clear(f_icon);
                    f_icon.setImageDrawable(null);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            fac_name.setText(factory.getWfName());
            // A count of 12 reads "12人已报名", and a salary of min 3000 and max 5000 reads
            // "3000-5000元".
            sign_up_count.setText(factory.getCountNum()+"人已报名");
            salary_range.setText(factory.getWfSalaryMin()+"-"+factory.getWfSalaryMax()+"元");



            // A view keeps only the last listener set, so clicks use this one. It passes the
            // factory's id as "fid" and its name as "fname"; the captured final factory is the one
            // bound in this call.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, DetailActivity.class);
                    intent.putExtra("fid",factory.getWfId());
                    intent.putExtra("fname",factory.getWfName());
                    context.startActivity(intent);
                }
            });
        }
    }
}
