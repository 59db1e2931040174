/*
 * Lists the people the user invited, one my_recmoned_friend row each, showing phone, name, reward
 * amount and review state. The status text comes from a five-way mapping of the type code. The
 * description beside it is shown only when a type code is present, and rows with no code get both
 * fields blank.
 */
package com.garrerex.androidworkweb.adpter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.Inviter;

import java.util.ArrayList;

public class InviterAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference, so the row count is its size each time RecyclerView asks.
     */
    private final ArrayList<Inviter> list;
    private final Context context;

    public InviterAdapter(Context context, ArrayList<Inviter> list) {
        this.list = list;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.my_recmoned_friend, parent, false);

        return new InviterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Only InviterViewHolder instances are created in onCreateViewHolder, so this cast holds.
        InviterViewHolder viewHolder= (InviterViewHolder) holder;
        viewHolder.setdate(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }


    private class InviterViewHolder extends RecyclerView.ViewHolder {
        private View itemView;

        public InviterViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void setdate(int position) {
            TextView phone = (TextView) itemView.findViewById(R.id.phone);
            TextView rec_name = (TextView) itemView.findViewById(R.id.rec_name);
            TextView money = (TextView) itemView.findViewById(R.id.money);
            TextView status_info = (TextView) itemView.findViewById(R.id.status_info);
            TextView status = (TextView) itemView.findViewById(R.id.status);

            // Each text field is set, or blanked, on every bind, because the holder's views are
            // reused for other invitees.
            Inviter inviter = list.get(position);

            phone.setText(inviter.getWcPhone());
            rec_name.setText(inviter.getWrName());
            if(inviter.getWfMoney()!=null){
                // An amount of "50" shows as "50元"; with no amount, the row shows none.
                money.setText(inviter.getWfMoney()+"元");
            }else {
                money.setText("");
            }
            if(inviter.getWfType()!=null){
                // 010 待审核  020 审核中  030 待打款  040 已打款  050 审核未通过
                switch (inviter.getWfType()){
                    case "010":
                        status.setText("待审核");
                        break;
                    case "020":
                        status.setText("审核中");
                        break;
                    case "030":
                        status.setText("待打款");
                        break;
                    case "040":
                        status.setText("已打款");
                        break;
                    case "050":
                        status.setText("审核未通过");
                        break;
                }

                status_info.setText(inviter.getWfDesc());
            }else {
                status.setText("");
                status_info.setText("");
            }
        }
    }
}
