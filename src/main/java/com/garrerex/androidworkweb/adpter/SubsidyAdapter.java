/*
 * Lists subsidy records, one sub_item_layout row each, showing factory, amount, start date and
 * review state. A record in state 020 with a positive countDown starts a CountDownTimer. Once a
 * second, the timer writes the days, hours, minutes and seconds left until the record's effective
 * end time into the row. Each holder keeps its timer in a field and cancels it at the start of
 * every bind, so a rebound row never runs two.
 */
package com.garrerex.androidworkweb.adpter;

import android.content.Context;
import android.os.CountDownTimer;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.entity.SubsidyFac;

import java.util.ArrayList;

public class SubsidyAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final ArrayList<SubsidyFac> list;

    public SubsidyAdapter(Context context, ArrayList<SubsidyFac> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.sub_item_layout, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MyViewHolder myViewHolder= (MyViewHolder) holder;
        myViewHolder.setdate(position);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        /**
         * The last timer this holder started; it is cancelled at the top of each bind before a new
         * one may replace it.
         */
        private CountDownTimer myCountDownTimer;

        public MyViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
        }

        public void setdate(int postion) {
//在这里获得控件
            SubsidyFac subsidy = list.get(postion);
            TextView fac_name = (TextView) itemView.findViewById(R.id.fac_name);
            TextView subsidy_type = (TextView) itemView.findViewById(R.id.subsidy_type);            //返费类型
            TextView view = (TextView) itemView.findViewById(R.id.subsidy_exam);
            TextView entry_time = (TextView) itemView.findViewById(R.id.entry_time);
            TextView money = (TextView) itemView.findViewById(R.id.money);
            TextView status = (TextView) itemView.findViewById(R.id.status);
            TextView status_info = (TextView) itemView.findViewById(R.id.status_info);
            TextView count_down= (TextView) itemView.findViewById(R.id.count_down);
            // A reused row drops the countdown of the record it showed before.
            if (myCountDownTimer != null) {
                myCountDownTimer.cancel();
            }
            count_down.setText("");

            switch (subsidy.getWsStat()){
                case "010":
                    status.setText("待审核");
                    break;
                case "020":
                    status.setText("审核中");
                    String countDown = subsidy.getCountDown();
                    // countDown is a numeric string, and only values above zero start a timer;
                    // non-numeric text makes parseInt throw during the bind.
                    int i = Integer.parseInt(countDown);
                    if(i>0){
                        // The remaining time runs from now to the record's effective end, both in
                        // epoch milliseconds.
                        long time = subsidy.getEffectivetimeend()-System.currentTimeMillis();
                        myCountDownTimer = new MyCountDownTimer(count_down,
                                time , 1000);
                        myCountDownTimer.start();
                    }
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
            subsidy_type.setText("·返费");
            // An amount of 200 shows as "200元". The entry date below is the effective start,
            // formatted as a date only.
            money.setText(subsidy.getWsMoneyIn()+"元");
            fac_name.setText(subsidy.getWfName());
            String dateTime = DateUtils.formatDateTime(context, subsidy.getEffectivetimestart(),
                    DateUtils.FORMAT_SHOW_DATE);
            entry_time.setText(dateTime);


        }
        /**
         * Writes the remaining time into the TextView it was given on each tick; it does nothing
         * when the count ends.
         */
        class MyCountDownTimer extends CountDownTimer{
            private TextView v;
            public MyCountDownTimer(long millisInFuture, long countDownInterval) {
                super(millisInFuture, countDownInterval);

            }

            public MyCountDownTimer(TextView v, long millisInFuture, long countDownInterval) {
                super(millisInFuture,countDownInterval);
                this.v=v;
            }

            @Override
            public void onTick(long millisUntilFinished) {
                // Each remainder strips off the larger unit. For 90061000 ms this gives 1 day,
                // then 3661000 left giving 1 hour, then 61000 giving 1 minute, then 1000 giving 1
                // second, so the row reads "距离返现还有1天1时1分1秒".
                long afterDays = millisUntilFinished % (1000 * 60 * 60 * 24);
                      long afterHours = afterDays % (1000 * 60 * 60);
                long afterMinutes = afterHours % (1000 * 60);
                v.setText("距离返现还有"+millisUntilFinished / (1000 * 60 * 60 * 24)+"天"+afterDays/(1000*60*60)+"时"
                        +afterHours/(1000*60)+"分"+afterMinutes/1000+"秒");
            }

            @Override
            public void onFinish() {
            }
        }
    }

}
