// Stand-in for androidx.navigation's NavController, which cannot be used here: the served androidx versions take androidx types, this app uses the support library 28.
package androidx.navigation;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows one destination fragment at a time in a host view. The graph is the xml resource named by
 * the host's tag; each fragment element is a destination, the first one the start.
 */
public class NavController {

    public interface OnDestinationChangedListener {
        void onDestinationChanged(NavController controller, int destinationId);
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    private final FragmentActivity activity;
    private final int hostId;
    // destination id -> fragment class name, in graph order
    private final Map<Integer, String> names = new LinkedHashMap<>();
    private final List<OnDestinationChangedListener> listeners = new ArrayList<>();
    private int current;

    NavController(FragmentActivity activity, View host) {
        this.activity = activity;
        this.hostId = host.getId();
        Resources res = activity.getResources();
        XmlResourceParser parser = res.getXml(res.getIdentifier((String) host.getTag(), "xml", res.getResourcePackageName(hostId)));
        try {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && "fragment".equals(parser.getName())) {
                    int id = parser.getAttributeResourceValue(ANDROID, "id", 0);
                    names.put(id, parser.getAttributeValue(ANDROID, "name"));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the navigation graph", e);
        } finally {
            parser.close();
        }
        // After a recreation the fragment manager has already put back the shown destination.
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(hostId);
        if (shown != null) {
            current = Integer.parseInt(shown.getTag());
        } else {
            navigate(names.keySet().iterator().next());
        }
    }

    public void navigate(int destinationId) {
        String name = names.get(destinationId);
        if (name == null) {
            throw new IllegalArgumentException("Unknown destination " + destinationId);
        }
        if (destinationId == current) {
            return;
        }
        activity.getSupportFragmentManager().beginTransaction()
                .replace(hostId, Fragment.instantiate(activity, name), String.valueOf(destinationId))
                .commit();
        current = destinationId;
        for (OnDestinationChangedListener listener : listeners) {
            listener.onDestinationChanged(this, current);
        }
    }

    // the listener is told the current destination at once
    public void addOnDestinationChangedListener(OnDestinationChangedListener listener) {
        listeners.add(listener);
        listener.onDestinationChanged(this, current);
    }
}
