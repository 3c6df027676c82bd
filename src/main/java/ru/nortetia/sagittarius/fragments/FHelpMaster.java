/*
 * Shows the app description as swipeable pages in a ViewPager, with tab labels, titles and texts
 * taken from parallel string-array resources. The mode argument picks the starting page: Task,
 * Check, Note and Course map to pages 1 to 4, and any other value maps to page 0. Like the other
 * screens, it restyles the shared app bar on creation and on refresh. Its nav icon closes the host
 * activity, showing a close glyph when the host is NotificationActivity and a back arrow
 * otherwise.
 */
package ru.nortetia.sagittarius.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.nortetia.sagittarius.NotificationActivity;
import ru.nortetia.sagittarius.R;

public class FHelpMaster extends CFragment {
    String mode = "";

    public static FHelpMaster newInstance(String mode) {
        FHelpMaster fragment = new FHelpMaster();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to Start when the key is missing or holds null, so the switch below never
        // sees null.
        mode = getArguments().getString("mode", "Start");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                         Bundle savedInstanceState) {
        updateHeader();
        View v = inflater.inflate(R.layout.fragment_help_form, container, false);
        ViewPager viewPager = v.findViewById(R.id.pager);
        // Pages are inflated with the application context, while the adapter reads its string
        // arrays through this fragment's resources.
        HelpPagerAdapter pa = new HelpPagerAdapter(getActivity().getApplicationContext());
        viewPager.setAdapter(pa);
        // Matching is exact and case-sensitive, so any unrecognised mode, including Start, opens
        // the first page.
        switch(mode) {
            case "Task":
                viewPager.setCurrentItem(1);
                break;
            case "Check":
                viewPager.setCurrentItem(2);
                break;
            case "Note":
                viewPager.setCurrentItem(3);
                break;
            case "Course":
                viewPager.setCurrentItem(4);
                break;
            default:
                viewPager.setCurrentItem(0);
        }
        return v;
    }

    @Override
    public void refreshFragment() {
        updateHeader();
    }

    @Override
    public String getFragmentTag() {
        return "HelpMaster";
    }

    public void updateHeader() {
        this.appTitle.setVisibility(View.INVISIBLE);
        this.appComment.setVisibility(View.INVISIBLE);
        this.toolIcon.setVisibility(View.INVISIBLE);
        final float scale = getResources().getDisplayMetrics().density;
        int heightAppBar = (int) (56 * scale + 0.5f);
        ViewGroup.LayoutParams lp = appBar.getLayoutParams();
        lp.height = heightAppBar;
        appBar.setLayoutParams(lp);
        appBar.setBackgroundColor(getResources().getColor(R.color.turquoise_blue));
        // Exact class comparison, so a subclass of NotificationActivity would get the back arrow.
        if(getActivity().getClass() == NotificationActivity.class) {
            this.navIcon.setImageResource(R.mipmap.ico_nav_close);
        } else {
            this.navIcon.setImageResource(R.mipmap.ico_nav_back);
        }
        this.toolHeader.setText("Описание приложения");
        // Either icon finishes the whole activity rather than popping a back-stack entry.
        this.navIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    /**
     * The page count comes from help_title alone. help_tab and help_text are read at the same
     * positions, so each needs at least as many entries as help_title.
     */
    public class HelpPagerAdapter extends PagerAdapter {
        private Context mContext;
        private String     arrTabs[];
        private String     arrTitle[];
        private String     arrText[];

        public HelpPagerAdapter(Context context) {
            mContext = context;

            Resources res = FHelpMaster.this.getResources();
            arrTabs = res.getStringArray(R.array.help_tab);
            arrTitle = res.getStringArray(R.array.help_title);
            arrText = res.getStringArray(R.array.help_text);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_help_page, collection, false);
            collection.addView(layout);
            TextView th = layout.findViewById(R.id.help_title);
            th.setText(arrTitle[position]);
            TextView tt = layout.findViewById(R.id.help_text);
            tt.setText(arrText[position]);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }

        @Override
        public int getCount() {
            return arrTitle.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * Tab labels come from help_tab at the page's position.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            return arrTabs[position];
        }

    }
}
