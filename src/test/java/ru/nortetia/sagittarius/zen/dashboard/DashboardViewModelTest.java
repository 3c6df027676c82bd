/*
 * Checks that DashboardViewModel's text LiveData hands its one value to an observer.
 */
package ru.nortetia.sagittarius.zen.dashboard;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardViewModelTest {

    @Test
    public void observerGetsTheText() {
        List<String> seen = new ArrayList<>();
        // observeForever needs no lifecycle owner and delivers the current value at once, so seen
        // is filled synchronously.
        new DashboardViewModel().getText().observeForever(seen::add);
        assertEquals(List.of("This is dashboard fragment"), seen);
    }
}
