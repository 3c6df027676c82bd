/*
 * Exercises the countdown fragment FTimer inside a FragmentActivity opened as a free timer. Each
 * test must call open() first. It registers media info for the two sounds, records every shadow
 * player in creation order, builds the activity through resume and keeps its controller and
 * fragment. click() and tick() drain the main looper and return the time label, tick() after a
 * real sleep. Lifecycle steps go through the controller to test hiding, destroying and the
 * notification shown while hidden.
 */
package ru.nortetia.sagittarius.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.nortetia.sagittarius.FragmentActivity;
import ru.nortetia.sagittarius.R;

@RunWith(RobolectricTestRunner.class)
public class FTimerTest {

    // finish sound first, waking chime second, as FTimer.onCreate makes them
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    /**
     * Kept so that tests can drive pause, stop, start, resume and destroy on the same activity.
     */
    private ActivityController<FragmentActivity> controller;
    private FTimer timer;

    /**
     * Public so that other tests opening the timer can register its sounds. A length of 100 ms
     * with no preparation delay lets a started clip complete within the second idled in
     * soundAtZero.
     */
    public static void registerSounds() {
        Context context = RuntimeEnvironment.getApplication();
        for (int raw : new int[] {R.raw.finish, R.raw.waking}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                    Uri.parse("android.resource://ru.nortetia.zen.free/" + raw)), new ShadowMediaPlayer.MediaInfo(100, 0));
        }
    }

    private void open() {
        registerSounds();
        // The create listener is set before the activity is built so that both players the
        // fragment makes are caught.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FragmentActivity.class)
                .putExtra("formName", "Timer").putExtra("mode", "Free");
        controller = Robolectric.buildActivity(FragmentActivity.class, intent).setup();
        timer = (FTimer) controller.get().getFragmentManager().findFragmentById(R.id.fragment_frame);
    }

    private String click(int id) {
        controller.get().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) controller.get().findViewById(R.id.time)).getText().toString();
    }

    /**
     * The sleep is wall-clock time, not looper time; the expected labels need real seconds to pass
     * before the looper is drained.
     */
    private String tick(long millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) controller.get().findViewById(R.id.time)).getText().toString();
    }

    @Test
    public void countdownStartsStopsAndMovesByMinutes() throws Exception {
        open();
        // A free timer starts at 10:00, the 600 seconds asserted after destroy below.
        assertEquals("10:00", tick(0));
        click(R.id.timer_button_start);
        // Starting plays the first recorded player, the finish sound.
        assertEquals(State.STARTED, players.get(0).getState());
        // running: exactly one minute off and on
        assertEquals("9:00", click(R.id.timer_button_minus));
        assertEquals("10:00", click(R.id.timer_button_plus));
        // 1.3 s of real time counts down exactly one second.
        assertEquals("9:59", tick(1300));
        click(R.id.timer_button_stop);
        // Once stopped, the same wait leaves the label unchanged.
        assertEquals("9:59", tick(1300));
        // stopped: the part minute goes first, plus rounds up to the next minute
        assertEquals("9:00", click(R.id.timer_button_minus));
        assertEquals("10:00", click(R.id.timer_button_plus));
        // With one minute left, minus does not go below 1:00.
        timer.currentTime = 60;
        assertEquals("1:00", click(R.id.timer_button_minus));
    }

    @Test
    public void restartWithinASecondKeepsOneTick() throws Exception {
        open();
        click(R.id.timer_button_start);
        click(R.id.timer_button_stop);
        click(R.id.timer_button_start);
        // The expected 9:59 means start, stop and start within one second leave a single
        // countdown, counting one second in 1.3 s.
        assertEquals("9:59", tick(1300));
    }

    @Test
    public void closingTheScreenEndsTheCountdownAndReleasesTheSounds() throws Exception {
        open();
        click(R.id.timer_button_start);
        // The screen is closed right after start; the sleep then gives a running countdown time to
        // tick.
        controller.pause().stop().destroy();
        Thread.sleep(1300);
        // currentTime still at 600 shows nothing was counted after destroy. END is the shadow
        // state after release, checked for both players.
        assertEquals(600, timer.currentTime);
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.END, players.get(1).getState());
    }

    @Test
    public void soundAtZero() throws Exception {
        open();
        // One second left, so the first tick reaches zero.
        timer.currentTime = 1;
        click(R.id.timer_button_start);
        // One second of looper time lets the 100 ms start sound reach PLAYBACK_COMPLETED before
        // zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(State.PLAYBACK_COMPLETED, players.get(0).getState());
        assertEquals("0:00", tick(1500));
        // At 0:00 the finish sound is started again and start mode is switched off.
        assertEquals(State.STARTED, players.get(0).getState());
        assertFalse(timer.startMode);
    }

    @Test
    public void wakingChimeNotificationAndOk() throws Exception {
        open();
        // The tool icon opens a list popup in its own window. find() searches the window roots
        // newest first, and item 0 opens the setup dialog.
        click(R.id.toolIcon);
        ListView menu = find(WindowManagerGlobal.getInstance().getWindowViews(), ListView.class);
        menu.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog setup = ShadowAlertDialog.getLatestAlertDialog();
        CheckBox waking = find(List.of(setup.getWindow().getDecorView()), CheckBox.class);
        assertFalse(waking.isChecked());
        // Ticking the waking box and confirming sets the fragment's waking value to the 420
        // asserted below.
        waking.setChecked(true);
        setup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(420, timer.timer.waking);

        click(R.id.timer_button_start);
        // Called directly so the chime need not wait for the waking time; the second recorded
        // player is the chime.
        timer.runWakingTimer(false);
        assertEquals(State.STARTED, players.get(1).getState());

        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Hiding a started timer posts notification -1000 with the expected text, and showing the
        // screen again cancels it.
        controller.pause().stop();
        Notification notice = shadowOf(nm).getNotification(-1000);
        assertEquals("Выполнение практики", notice.extras.getString(Notification.EXTRA_TEXT));
        controller.start().resume();
        assertNull(shadowOf(nm).getNotification(-1000));

        // OK ends start mode and finishes the activity.
        click(R.id.ok_button);
        assertFalse(timer.startMode);
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void finishWhileHiddenBringsTimerBack() throws Exception {
        open();
        timer.currentTime = 1;
        click(R.id.timer_button_start);
        // The timer is hidden with one second left, so its notification is up when zero is
        // reached.
        controller.pause().stop();
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(-1000));
        // Reaching zero while hidden starts the timer form again with the update flag and cancels
        // the notification.
        tick(1500);
        Intent back = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("Timer", back.getStringExtra("formName"));
        assertTrue(back.getBooleanExtra("update", false));
        assertNull(shadowOf(nm).getNotification(-1000));
        // An activity built from that intent finishes during create.
        assertTrue(Robolectric.buildActivity(FragmentActivity.class, back).create().get().isFinishing());
    }

    /**
     * Depth-first search for the first view of the given type, or null if none matches. Roots are
     * scanned from last to first, so the newest window, such as a popup or dialog, is searched
     * first.
     */
    private static <T extends View> T find(List<View> roots, Class<T> type) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            View view = roots.get(i);
            if (type.isInstance(view)) return type.cast(view);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                List<View> children = new ArrayList<>();
                for (int j = 0; j < group.getChildCount(); j++) children.add(group.getChildAt(j));
                T found = find(children, type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
