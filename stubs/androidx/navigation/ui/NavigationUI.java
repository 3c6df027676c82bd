// Stand-in for androidx.navigation.ui's NavigationUI, which cannot be used here: the served androidx versions take androidx types, this app uses the support library 28.
package androidx.navigation.ui;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import androidx.navigation.NavController;

public final class NavigationUI {

    // Up arrow only away from the top-level destinations
    public static void setupActionBarWithNavController(final AppCompatActivity activity, NavController navController,
                                                       final AppBarConfiguration configuration) {
        navController.addOnDestinationChangedListener((controller, destinationId) -> {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(!configuration.getTopLevelDestinations().contains(destinationId));
        });
    }

    // menu item ids are destination ids
    public static void setupWithNavController(final BottomNavigationView view, final NavController navController) {
        view.setOnNavigationItemSelectedListener(item -> {
            try {
                navController.navigate(item.getItemId());
                return true;
            } catch (IllegalArgumentException e) {
                return false;
            }
        });
        navController.addOnDestinationChangedListener((controller, destinationId) -> {
            MenuItem item = view.getMenu().findItem(destinationId);
            if (item != null) {
                item.setChecked(true);
            }
        });
    }
}
