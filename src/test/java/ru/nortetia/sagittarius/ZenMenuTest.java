/*
 * Drives ZenActivity's bottom navigation and toolbar menu. Each tab click is followed by draining
 * the main looper, so fragment transactions are applied before attachment is checked. Menu items
 * are fired through clickMenu. Activities they ask for are read back from the shadow as intents,
 * because Robolectric records them instead of starting them. The timer intent is then built into
 * an activity to check its first screen.
 */
package ru.nortetia.sagittarius;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.MailTo;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.nortetia.sagittarius.fragments.FTimer;
import ru.nortetia.sagittarius.fragments.FTimerTest;

@RunWith(RobolectricTestRunner.class)
public class ZenMenuTest {

    @Test
    public void bottomNavigationAttachesEachTab() {
        ZenActivity zen = Robolectric.setupActivity(ZenActivity.class);
        zen.findViewById(R.id.navigation_alarm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(zen.alarmFragment.isAdded());
        zen.findViewById(R.id.navigation_note).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(zen.infoFragment.isAdded());
        // Only the selected tab's fragment stays attached; the previous one is removed on
        // switching.
        assertTrue(!zen.alarmFragment.isAdded());
        zen.findViewById(R.id.navigation_today).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(zen.todayFragment.isAdded());
        // The today fragment must be the one in the navigation host container, not merely attached
        // somewhere.
        assertEquals(zen.todayFragment, zen.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_activity_zen));
    }

    @Test
    public void timerMenuOpensFreeCountdown() {
        ZenActivity zen = Robolectric.setupActivity(ZenActivity.class);
        clickMenu(zen, -102);
        Intent intent = shadowOf(zen).getNextStartedActivity();
        assertEquals(FragmentActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Timer", intent.getStringExtra("formName"));
        assertEquals("Free", intent.getStringExtra("mode"));
        // The timer makes media players for its sounds on start-up. Registering their media info
        // first lets the shadow players accept those sources.
        FTimerTest.registerSounds();
        FragmentActivity timer = Robolectric.buildActivity(FragmentActivity.class, intent).setup().get();
        assertTrue(timer.getFragmentManager().findFragmentById(R.id.fragment_frame) instanceof FTimer);
        // A free countdown opens at ten minutes.
        assertEquals("10:00", ((TextView) timer.findViewById(R.id.time)).getText().toString());
    }

    @Test
    public void supportMenuSendsMail() {
        ZenActivity zen = Robolectric.setupActivity(ZenActivity.class);
        clickMenu(zen, -104);
        Intent intent = shadowOf(zen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        // The mailto data is parsed so that the address and the subject are checked separately;
        // the subject must match support_header.
        MailTo mail = MailTo.parse(intent.getData().toString());
        assertEquals("support@mail.example", mail.getTo());
        assertEquals(zen.getString(R.string.support_header), mail.getSubject());
    }

    private static void clickMenu(ZenActivity zen, int id) {
        // the action bar fills the toolbar menu from a posted task
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = zen.findViewById(R.id.toolbar);
        // Asserting the item first makes an absent id fail here, since performIdentifierAction
        // just returns false for it.
        assertNotNull(toolbar.getMenu().findItem(id));
        toolbar.getMenu().performIdentifierAction(id, 0);
        // Draining again lets whatever the item posted run before the caller reads the started
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
