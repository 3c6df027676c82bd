/*
 * Launches ZenActivity through create, start and resume, then checks the first screen: the action
 * bar title, a bottom navigation of three items with the today tab selected, and a today fragment
 * already made.
 */
package ru.nortetia.sagittarius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.design.widget.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZenActivityTest {

    @Test
    public void startShowsTitleNavigationAndTodayTab() {
        ZenActivity activity = Robolectric.setupActivity(ZenActivity.class);
        assertEquals("Zen-Master", activity.getSupportActionBar().getTitle().toString());
        BottomNavigationView nav = activity.findViewById(R.id.nav_view);
        assertEquals(3, nav.getMenu().size());
        assertEquals(R.id.navigation_today, nav.getSelectedItemId());
        assertNotNull(activity.todayFragment);
    }
}
