/*
 * Base for screens that share one set of app-bar views with the screen that opened them.
 * setChildFragment copies the public view fields from parent to child, so every screen restyles
 * the same header. It then adds the child on top of the current screen inside fragment_frame and
 * puts it on the back stack, so Back removes it. Subclasses supply a tag, their view and a refresh
 * step.
 */
package ru.nortetia.sagittarius.fragments;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.nortetia.sagittarius.R;

public abstract class CFragment extends Fragment {
    public AppBarLayout appBar = null;
    public ImageView navIcon = null;
    public ImageView toolIcon = null;
    public ImageView alarmIcon = null;
    public TextView toolHeader = null;
    public EditText appTitle = null;
    public TextView appComment = null;

    public interface OnSaveListener {
        void onSave(int id, boolean isNew);
    }

    public abstract String getFragmentTag();

    @Override
    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState);

    public abstract void refreshFragment();

    /**
     * The header references are copied before the commit because a child's onCreateView may use
     * them as soon as it runs. Using add rather than replace leaves the parent's view in place
     * underneath, and the null back-stack name means the entry is unnamed.
     */
    public void setChildFragment(CFragment fragment) {
        fragment.appBar = this.appBar;
        fragment.navIcon = this.navIcon;
        fragment.toolIcon = this.toolIcon;
        fragment.alarmIcon = this.alarmIcon;
        fragment.toolHeader = this.toolHeader;
        fragment.appTitle = this.appTitle;
        fragment.appComment = this.appComment;
        FragmentManager fm = this.getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.fragment_frame, fragment, fragment.getFragmentTag());
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Returns the framework's identifier for this fragment; for a fragment added into a container
     * this is the container's ID.
     */
    int getFragmentID() {
        return this.getId();
    }
}
