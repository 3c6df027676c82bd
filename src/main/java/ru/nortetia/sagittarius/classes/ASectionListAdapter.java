/*
 * Flattens sections into one row sequence for a ListView, where each section gives a header row
 * followed by its item rows. Subclasses supply section counts, header strings, item entities and
 * item views. The base class maps a flat position to a section and index by walking the sections
 * in order. It returns view type 0 for headers and the section number plus one for items, and it
 * inflates header rows itself. A subclass that returns a click listener from headerMenuLst gets a
 * header layout with a menu button.
 */
package ru.nortetia.sagittarius.classes;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ru.nortetia.sagittarius.R;

public abstract class ASectionListAdapter extends BaseAdapter {
    protected final LayoutInflater mInflater;

    protected ASectionListAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    abstract public void updateListItem(int position);
    abstract public int getSectionCount();
    abstract public int getItemsInSection(int number);
    abstract public String getHeaderInSection(int number);
    abstract public ADataEntity getItemEntity(int section, int number);
    abstract public View getItemView(ADataEntity data, View convertView, ViewGroup parent);


    @Override
    public int getViewTypeCount() { // Количество разных типов видов
        // One type for headers plus one per section, matching the range 0 to sectionCount returned
        // by getItemViewType.
        return getSectionCount() + 1;
    }

    @Override
    public int getItemViewType(int position) { // Возвращает тип существующего объекта
        // Walks the rows in order, counting one header and then that section's items. With
        // sections of 2 and 1 items, position 0 is a header (type 0), positions 1 and 2 are type
        // 1, position 3 is a header and position 4 is type 2; positions past the end return -1.
        int item = 0;
        for (int sect = 0; sect < getSectionCount(); sect++) {
            if (item == position) {
                return 0;
            }
            item++;
            for (int i = 0; i < getItemsInSection(sect); i++) {
                if (item == position) {
                    return sect + 1;
                }
                item++;
            }
        }
        return -1;
    }

    @Override
    public int getCount() { // Количество пунктов списка, которое можно обработать
        // Starts at the section count to include one header row per section.
        int count = getSectionCount();
        for (int i = 0; i < getSectionCount(); i++) {
            count += getItemsInSection(i);
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        int item = 0;
        for (int sect = 0; sect < getSectionCount(); sect++) {
            if (item == position) {
                return getHeaderInSection(sect);
            }
            item++;
            for (int i = 0; i < getItemsInSection(sect); i++) {
                if (item == position) {
                    return getItemEntity(sect, i);
                }
                item++;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);
        if (rowType == 0) {
            // Only the header at position 0 is marked first, so it alone skips the extra top
            // padding.
            return getHeaderView((String) getItem(position), convertView, parent, position == 0);
        } else {
            return getItemView((ADataEntity) getItem(position), convertView, parent);
        }
    }


    public View.OnClickListener headerMenuLst(String header, View headerView) {
        // Вернуть пусто - стандартное поведение (нет функциональной кнопки)
        return null;
    }

    public View getHeaderView(String header, View convertView, ViewGroup parent, boolean first) {
        View headerView;
        // An empty header string gets its own layout with no title text.
        if (header.isEmpty()) {
            headerView = mInflater.inflate(R.layout.null_header_task_list, parent, false);
        } else {
            // This first call only tests whether a listener exists; the listener that gets
            // attached comes from a second call made with the menu button.
            View.OnClickListener lst = headerMenuLst(header, convertView);
            if (lst == null) {
                headerView = mInflater.inflate(R.layout.header_task_list, parent, false);
            } else {
                headerView = mInflater.inflate(R.layout.header_task_list_menu, parent, false);
                ImageView menuButton = headerView.findViewById(R.id.menuButton);
                menuButton.setOnClickListener(headerMenuLst(header, menuButton));
            }
            TextView headView = headerView.findViewById(R.id.header);
            headView.setText(header);
            if (!first) {
                final float densityMultiplier = mInflater.getContext().getResources().getDisplayMetrics().density;
                int fromDp = 20;
                // Converts 20 dp to pixels with rounding; at density 2.0 this gives (int) 40.5 =
                // 40 px of top padding above this header.
                int height = (int) (fromDp * densityMultiplier + 0.5f);
                headerView.setPadding(0, height, 0, 0);
            }
        }
        return headerView;
    }
}
