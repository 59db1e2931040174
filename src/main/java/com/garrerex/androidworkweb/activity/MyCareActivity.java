/*
 * Lists the entries the user follows, read from the local mycare table, and opens DetailActivity
 * for the tapped entry. initdata copies each row's fid and fname into a Mycare object, closes the
 * cursor and gives the finished list to MycareAdapter, which then never changes. The database
 * handle stays open in a field for the activity's life and is closed in onDestroy.
 */
package com.garrerex.androidworkweb.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrerex.androidworkweb.R;
import com.garrerex.androidworkweb.db.DbHelper;

import java.util.ArrayList;

public class MyCareActivity extends BaseActivity {

    /**
     * Opened in initdata and closed in onDestroy, so it lives as long as the activity.
     */
    private SQLiteDatabase database;
    private RecyclerView recycle_list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_care);
        displaybackbtn();
        // initview must come first so that recycle_list is set before initdata attaches the
        // adapter.
        initview();
        initdata();
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    private void initdata() {
        ArrayList<Mycare> mycares=new ArrayList<>();
        //创建数据库
        DbHelper dbHelper = new DbHelper(this, "city.s3db", null, 1);
        database = dbHelper.getWritableDatabase();
        // With every selection argument null, the query returns all columns and all rows of
        // mycare.
        Cursor cursor = database.query("mycare", null, null, null, null, null, null, null);
        while (cursor.moveToNext()) {
            // getColumnIndex gives -1 for an absent column, so the table needs fid and fname
            // columns for these reads to work.
            String fid = cursor.getString(cursor.getColumnIndex("fid"));
            String fname = cursor.getString(cursor.getColumnIndex("fname"));
            Mycare mycare=new Mycare();
            mycare.setFid(fid);
            mycare.setFname(fname);
            mycares.add(mycare);
        }
        // Closed once all rows are copied; the Mycare list holds plain strings, so nothing reads
        // the cursor after this point.
        cursor.close();
        recycle_list.setLayoutManager(new LinearLayoutManager(this));
        recycle_list.setAdapter(new MycareAdapter(mycares));


    }

    private void initview() {
        //设置标题栏名称
        getSupportActionBar().setTitle("我的关注");
        recycle_list = (RecyclerView) findViewById(R.id.recycle_list);
    }
    /**
     * An inner, not static, class, so its holders can reach the activity's getcontext and
     * startActivity.
     */
    class MycareAdapter extends RecyclerView.Adapter{
        private final ArrayList<Mycare> list;

        public MycareAdapter(ArrayList<Mycare> list) {
            this.list = list;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View inflate = LayoutInflater.from(getcontext()).inflate(R.layout.mycare_layout, parent, false);
            return new MycareViewHolder(inflate);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MycareViewHolder mycareViewHolder = (MycareViewHolder) holder;
            // Every bind goes through setdate, which redoes the text and the click listener for
            // the new position.
            mycareViewHolder.setdate(position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        class MycareViewHolder extends RecyclerView.ViewHolder {

            private View itemView;

            public MycareViewHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
            }

            public void setdate(final int position) {
                final Mycare mycare = list.get(position);
                TextView fname= (TextView) itemView.findViewById(R.id.my_care_text);
                fname.setText(mycare.getFname());
                // A fresh listener is set on each bind and replaces the one from the row's
                // previous position, so a recycled view always opens the item it now shows.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getcontext(), DetailActivity.class);
                        // DetailActivity receives both the id and the display name, under the keys
                        // fid and fname.
                        intent.putExtra("fid",mycare.fid);
                        intent.putExtra("fname",mycare.fname);
                        startActivity(intent);
                    }
                });
            }
        }
    }
    /**
     * Holds one mycare row; the adapter reads the fields directly as well as through the getters.
     */
    class Mycare{
        String fid;
        String fname;

        public String getFid() {
            return fid;
        }

        public void setFid(String fid) {
            this.fid = fid;
        }

        public String getFname() {
            return fname;
        }

        public void setFname(String fname) {
            this.fname = fname;
        }
    }
}
