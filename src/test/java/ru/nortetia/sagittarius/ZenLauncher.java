/*
 * Every screen goes through screen(), which drains the main looper so pending fragment work is
 * done. It then lays the decor view out at 1080 by 1920 pixels, draws it into a bitmap and writes
 * a PNG named after the screen. Native graphics mode makes that drawing produce real pixels. Tabs
 * are switched by clicking their navigation items. The editor is requested by an intent that
 * Robolectric only records, so the test builds the editor activity from that intent itself.
 */
package ru.nortetia.sagittarius;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): launches ZenActivity from the manifest under Robolectric, opens each
 * bottom-navigation tab and the add-task editor, and writes each screen to target/screens/*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZenLauncher {

    @Test
    public void launch() throws Exception {
        ZenActivity zen = Robolectric.setupActivity(ZenActivity.class);
        screen(zen, "today");
        int[] tabs = {R.id.navigation_alarm, R.id.navigation_note};
        String[] names = {"alarm", "notes"};
        for (int i = 0; i < tabs.length; i++) {
            zen.findViewById(tabs[i]).performClick();
            screen(zen, names[i]);
        }
        zen.findViewById(R.id.navigation_today).performClick();
        // The switch back to today must finish before its add button can be found; otherwise
        // findViewById returns null.
        shadowOf(Looper.getMainLooper()).idle();
        zen.findViewById(R.id.btn_add_task).performClick();
        Intent editor = shadowOf(zen).getNextStartedActivity();
        screen(Robolectric.buildActivity(FragmentActivity.class, editor).setup().get(), "add_task");
    }

    private static void screen(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
