/*
 * Turns the topic-list screen into an editor for topics, with a close icon in place of navigation
 * and a different app-bar and status-bar color. addViewItems adds one row per topic, with dividers
 * between them, and ends with an add-new row whose id is 0. saveListItem then either creates a
 * topic and rebuilds the rows or renames and saves an existing topic. The inflater, container and
 * layout are cached on each build so a later save can redraw the same layout.
 */
package ru.nortetia.sagittarius.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import ru.nortetia.sagittarius.R;
import ru.nortetia.sagittarius.classes.CTopic;

public class FTopicEdit extends FTopicList {

    public static FTopicEdit newInstance(int _id_profile,String lst) {
        FTopicEdit fragment = new FTopicEdit();
        Bundle bundle = new Bundle();
        bundle.putInt("profile", _id_profile);
        bundle.putString("listener", lst);
        fragment.setArguments(bundle);
        return fragment;
    }

    public FTopicEdit() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned after super.onCreate, so any value the parent's onCreate gave these fields is
        // replaced with -1.
        menuTag=-1;
        selectedMode=-1;
    }


    @Override
    void addViewItems(LayoutInflater inflater, final ViewGroup container, LinearLayout ws) {

        mInflater=inflater;
        mContainer=container;
        mws=ws;

        appBar.setBackgroundColor(getResources().getColor(R.color.purply_pink));
        navIcon.setImageResource(R.mipmap.ico_nav_close);
        navIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fragment is removed at once, and only then is the listener asked to refresh
                // its header.
                getActivity().getFragmentManager().popBackStackImmediate();
                okListener.updateHeader();
            }

        });


        // setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their status
        // bar unchanged.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window w = getActivity().getWindow();
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            w.setStatusBarColor(getResources().getColor(R.color.status_bar_back2));
        }



        arrImage=null;
        for (int i=0;i<list.size();i++)
        {
            CTopic t=list.getList().get(i);
            ws.addView(addViewItem3(inflater,container,t.title,t._id));
            addDiv(inflater,container,ws);
        }
        // Id 0 marks this row as the request to create a topic, as saveListItem checks.
        ws.addView(addViewItem3(inflater,container,"Добавить новую категорию",0));

    }



    @Override
    void saveListItem( String title, int id){

        // An empty title on the add row is ignored; a non-empty one adds the topic and rebuilds
        // every row so it appears above the add row.
        if (id==0)
        {
            if (title.length()>0) {
                list.addTopic(title);
                mws.removeAllViews();
                addViewItems(mInflater,mContainer,mws);
            }
        } else
        for (int i=0;i<list.size();i++)
        {
            CTopic t=list.getList().get(i);
            if (t._id==id)
            {
                t.title=title;
                t.saveMe();
            }

        }

    }

    @Override
    String headerText() {
        return "Список категорий";
    }

    @Override
    String okButtonText() {
        return "Закрыть";
    }

    @Override
    boolean save() {
        // Always reports success, since each edit is already saved when saveListItem runs.
        return true;
    }

    @Override
    public  String getFragmentTag() {
        return "TopicEdit";
    }
}
