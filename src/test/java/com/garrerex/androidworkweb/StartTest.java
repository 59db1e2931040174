package com.garrerex.androidworkweb;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.garrerex.androidworkweb.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start job: on a clean clone the first screen lists the seeded factories, and each tab opens and can be switched to and from. */
public class StartTest extends AppTestBase {
    @Test
    public void firstScreenListsFactoriesAndEveryTabSwitches() throws Exception {
        MainActivity main = startMain();
        assertEquals(seedNames(10), rowTexts(firstPage(main), R.id.fac_name));

        int[] tabViews = {R.id.factorylist, R.id.factory_all_vp, R.id.my_agent_btn, R.id.user_head};
        for (int round = 0; round < 3; round++) {
            for (int tab = 0; tab < 4; tab++) {
                selectTab(main, tab);
                assertTrue("tab " + tab + " shown", main.findViewById(tabViews[tab]).isShown());
                if (tab == 1) {
                    ViewPager circlePages = main.findViewById(R.id.factory_all_vp);
                    waitUntil("the circle's pages", () -> circlePages.getChildCount() > 0);
                }
            }
        }

        // a login made while another tab is shown: the Me tab shows it when shown again
        selectTab(main, 2);
        loggedIn("张三");
        selectTab(main, 3);
        assertEquals("张三", text(main, R.id.username));
        selectTab(main, 0);
        assertEquals(10, itemCount(main.findViewById(R.id.factorylist)));

        // turned while on 补贴: rebuilt, it shows the first tab's screen alone
        ActivityController<MainActivity> turned = Robolectric.buildActivity(MainActivity.class).setup();
        selectTab(turned.get(), 2);
        turned.recreate();
        idle();
        ViewGroup container = turned.get().findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        assertTrue(container.findViewById(R.id.factorylist).isShown());
    }
}
