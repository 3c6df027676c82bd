// Stand-in for androidx.navigation's Navigation, which cannot be used here: the served androidx versions take androidx types, this app uses the support library 28.
package androidx.navigation;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

public final class Navigation {

    // one controller per host view, kept on the view under its own id
    public static NavController findNavController(Activity activity, int viewId) {
        View host = activity.findViewById(viewId);
        if (host == null) {
            throw new IllegalArgumentException("No host view " + viewId);
        }
        NavController controller = (NavController) host.getTag(viewId);
        if (controller == null) {
            controller = new NavController((FragmentActivity) activity, host);
            host.setTag(viewId, controller);
        }
        return controller;
    }
}
