package com.garrerex.androidworkweb;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.garrerex.androidworkweb.activity.MainActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class SmokeTest extends AppTestBase {
    @Test
    public void firstPage() {
        MainActivity main = startMain();
        RecyclerView list = main.findViewById(R.id.factorylist);
        waitUntil("factories", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        for (int i = 0; i < 4; i++) {
            selectTab(main, i);
        }
        selectTab(main, 0);
        System.out.println("rows " + list.getChildCount());
        TextView name = list.getChildAt(0).findViewById(R.id.fac_name);
        assertEquals(server.factories.get(0).get("wfName").getAsString(), name.getText().toString());
    }
}
