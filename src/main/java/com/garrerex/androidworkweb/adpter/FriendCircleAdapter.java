/*
 * Renders posts in a RecyclerView: author, factory name, text, date, an optional official reply,
 * up to nine pictures in three rows, the comments, and a summary of who praised the post. The
 * context must be a BaseActivity. The constructor casts it, and the holder uses it to reach the
 * application for the current user's id and name, and to call getparms and postdata to send
 * requests. Praise and comment requests go through postdata with the handler given to the
 * constructor. They are tagged with constants from BaseFactoryAllFragment so the handler's owner
 * can tell which reply arrived.
 */
package com.garrerex.androidworkweb.adpter;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.activity.BaseActivity;
import com.garrerex.androidworkweb.entity.Comment;
import com.garrerex.androidworkweb.entity.FriendCircle;
import com.garrerex.androidworkweb.entity.Praise;
import com.garrerex.androidworkweb.fragment.BaseFactoryAllFragment;
import com.garrerex.androidworkweb.utils.Common;
import com.garrerex.androidworkweb.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class FriendCircleAdapter extends RecyclerView.Adapter {
    /**
     * Receives the replies to the praise and comment requests; it is only passed on to postdata,
     * never read here.
     */
    private final Handler handler;
    private BaseActivity context;
    private ArrayList<FriendCircle> fArrayList;
    private final Gson gson;

    public FriendCircleAdapter(Context context, ArrayList<FriendCircle> fArrayList, Handler handler) {
        // Cast without a check, so passing any other Context throws ClassCastException here.
        this.context = (BaseActivity) context;
        this.fArrayList = fArrayList;
        this.handler = handler;
        gson = new Gson();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.friendcircle_layout_item, parent, false);
        return new FriendCircleHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FriendCircleHolder friendCircleHolder = (FriendCircleHolder) holder;
        friendCircleHolder.setdate(position);
    }

    @Override
    public int getItemCount() {
        return fArrayList.size();
    }


    class FriendCircleHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView zan_list;
        private ImageView zan;
        private TextView guanfang_replay;
        private EditText comment_edit;
        /**
         * The post bound last. The click listeners read this field at click time, so they act on
         * whatever post the holder shows when clicked.
         */
        private FriendCircle friendCircle;

        public FriendCircleHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void setdate(int position) {
            TextView user_name = (TextView) itemView.findViewById(R.id.user_name);
            ImageView user_image = (ImageView) itemView.findViewById(R.id.user_image);
            TextView msg = (TextView) itemView.findViewById(R.id.msg);
            LinearLayout imag_layout1 = (LinearLayout) itemView.findViewById(R.id.imag_layout1);
            LinearLayout imag_layout2 = (LinearLayout) itemView.findViewById(R.id.imag_layout2);
            LinearLayout imag_layout3 = (LinearLayout) itemView.findViewById(R.id.imag_layout3);
            TextView creat_time = (TextView) itemView.findViewById(R.id.creat_time);
            Button comment_btn = (Button) itemView.findViewById(R.id.comment_btn);
            TextView fc_name = (TextView) itemView.findViewById(R.id.fc_name);
            zan = (ImageView) itemView.findViewById(R.id.zan);
            comment_edit = (EditText) itemView.findViewById(R.id.comment_edit);
            guanfang_replay = (TextView) itemView.findViewById(R.id.guanfang_replay);
            LinearLayout discuss_layout = (LinearLayout) itemView.findViewById(R.id.discuss_layout);
            zan_list = (TextView) itemView.findViewById(R.id.zan_list);


            friendCircle = fArrayList.get(position);

            fc_name.setText(friendCircle.getWfName());
            user_name.setText(friendCircle.getWcName());
            msg.setText(friendCircle.getFcContent());
            // createtime holds epoch milliseconds as a string, formatted as a date with "发表"
            // appended. A non-numeric value makes parseLong throw during the bind.
            creat_time.setText(DateUtils.formatDateTime(context, Long.parseLong(friendCircle.getCreatetime()),
                    DateUtils.FORMAT_SHOW_DATE) + "发表");

            if (friendCircle.getWfDesc() != null) {
                // Cleared when there is no reply, so a reused row does not show another post's
                // reply.
                guanfang_replay.setText("官方回复：" + friendCircle.getWfDesc());
            } else {
                guanfang_replay.setText("");
            }

            if(!TextUtils.isEmpty(friendCircle.getWcHeadUrl())){
                Glide.with(context).load(friendCircle.getWcHeadUrl()).into(user_image);
            }


            if (friendCircle.getFcheadImg() != null) {
                //处理图片路径
                String fcheadImg = friendCircle.getFcheadImg();
                // The first and last characters are cut off before splitting, so "[a.jpg,b.jpg]"
                // gives the two paths a.jpg and b.jpg.
                String substring = fcheadImg.substring(1, fcheadImg.length() - 1);
                LogUtil.printinfo(substring);
                String[] split = substring.split(",");
                ArrayList<String> Imagelist = new ArrayList<String>();
                for (int i = 0; i < split.length; i++) {
                    String image = split[i];
                    Imagelist.add(image);
                }
                //处理显示布局
                if (Imagelist.size() >= 0) {
                    // Each row holds up to three pictures. One to three paths show only the first
                    // row, four to six the first two rows, and more than six all three.
                    if (Imagelist.size() == 0) {
                        imag_layout1.setVisibility(View.GONE);
                        imag_layout2.setVisibility(View.GONE);
                        imag_layout3.setVisibility(View.GONE);
                    } else if (Imagelist.size() <= 3) {
                        imag_layout2.setVisibility(View.GONE);
                        imag_layout3.setVisibility(View.GONE);
                        imag_layout1.setVisibility(View.VISIBLE);

                    } else if (Imagelist.size() <= 6) {
                        imag_layout1.setVisibility(View.VISIBLE);
                        imag_layout2.setVisibility(View.VISIBLE);
                        imag_layout3.setVisibility(View.GONE);
                    } else {
                        imag_layout1.setVisibility(View.VISIBLE);
                        imag_layout2.setVisibility(View.VISIBLE);
                        imag_layout3.setVisibility(View.VISIBLE);
                    }
                }

                //加载图片
                for (int i = 0; i < Imagelist.size(); i++) {
                    // Path i goes to child i % 3 of row i / 3, so path 4 lands in the second child
                    // of the second row. Paths past the ninth are skipped.
                    if (i < 3) {
                        ImageView image = (ImageView) imag_layout1.getChildAt(i);
                        Glide.with(context)
                                .load(Imagelist.get(i))
                                .into(image);

                    } else if (i < 6) {
                        ImageView image = (ImageView) imag_layout2.getChildAt(i - 3);
                        Glide.with(context)
                                .load(Imagelist.get(i))
                                .into(image);
                    } else if (i < 9) {
                        ImageView image = (ImageView) imag_layout3.getChildAt(i - 6);
                        Glide.with(context)
                                .load(Imagelist.get(i))
                                .into(image);
                    }
                }
                // Image views past this post's images drop what a recycled row showed before.
                for (int i = Imagelist.size(); i < 9; i++) {
                    // For four paths this clears indexes 4 to 8: the second and third children of
                    // the second row and all of the third row.
                    ImageView image = (ImageView) (i < 3 ? imag_layout1 : i < 6 ? imag_layout2 : imag_layout3).getChildAt(i % 3);
                    Glide.clear(image);
                    image.setImageDrawable(null);
                }
            } else {
                imag_layout1.setVisibility(View.GONE);
                imag_layout2.setVisibility(View.GONE);
                imag_layout3.setVisibility(View.GONE);
            }

            //处理评论内容
            ArrayList<Comment> discussmsg = friendCircle.getCommentList();
            // Comment lines from an earlier bind are removed first. Each comment then becomes one
            // 12sp TextView reading "name:content", with 2-pixel gaps above and below.
            discuss_layout.removeAllViews();
            if (discussmsg != null) {
                for (int i = 0; i < discussmsg.size(); i++) {
                    Comment comment = discussmsg.get(i);
                    TextView textView = new TextView(context);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layoutParams.bottomMargin = 2;
                    layoutParams.topMargin = 2;
                    textView.setLayoutParams(layoutParams);
                    textView.setTextSize(12);
                    textView.setText(comment.getWcName() + ":" + comment.getReplayContent());
                    discuss_layout.addView(textView);
                }
            }
            //处理点赞
            ArrayList<Praise> praiseList = friendCircle.getPraiseList();
            String tempstr = "";
            // A recycled row starts unpraised; the loop marks it again if the user is listed.
            zan.setImageResource(R.mipmap.like);
            zan.setEnabled(true);
            // Any praise entry whose name equals the current user's name switches the icon to
            // praised and disables it, so it takes no further clicks.
            for (int i = 0; i < praiseList.size(); i++) {
                String wcName = praiseList.get(i).getWcName();
                if (wcName.equals(context.getappliction().getUsername(context))) {
                    zan.setImageResource(R.mipmap.zan_creat);
                    zan.setEnabled(false);
                }

                if (i < 5) {
                    // Names are prepended, so only the first five are shown and in reverse order.
                    // Praises by A then B give "B,A,", displayed as "B,A,等2人觉得很赞".
                    tempstr = wcName + "," + tempstr;
                }
            }
            if (praiseList.size() > 0) {
                zan_list.setText(tempstr + "等" + praiseList.size() + "人觉得很赞");
            } else {
                zan_list.setText("");
            }

            //添加评论
            comment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Nothing is sent when islogin returns false, and the typed text stays in the
                    // box.
                    if(context.getappliction().islogin(context)){
                        commitsugest(comment_edit.getText().toString());
                    }
                }
            });
            zan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A user counts as logged in here when the application returns a non-empty
                    // user id; otherwise a toast asks them to log in.
                    if (TextUtils.isEmpty(context.getappliction().getUserId(context))) {
                        Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show();
                    } else {
                        // The icon switches to praised at once, before any reply arrives. The
                        // request carries the user's id as wc_id and the post as wm_id.
                        zan.setImageResource(R.mipmap.zan_creat);
                        HashMap<String, String> parms = context.getparms();
                        parms.put("wc_id", context.getappliction().getUserId(context));
                        parms.put("wm_id", friendCircle.getWmId());
                        context.postdata(handler, Common.createZan, parms, BaseFactoryAllFragment.SUCCES_ZAN);
                    }
                }
            });
        }

        /**
         * Sends the reply text with the user's id and name and the post's wm_id; the result comes
         * back to the handler with code 1.
         */
        private void commitsugest(String sugest) {
            //清空编辑框
            comment_edit.setText("");
            HashMap<String, String> parms = context.getparms();
            parms.put("wc_id", context.getappliction().getUserId(context));
            parms.put("wc_name", context.getappliction().getUsername(context));
            parms.put("replay_content", sugest);
            parms.put("wm_id", friendCircle.getWmId());
            context.postdata(handler, Common.replayNote, parms, BaseFactoryAllFragment.SUCCES_COMMONT);
        }
    }
}
