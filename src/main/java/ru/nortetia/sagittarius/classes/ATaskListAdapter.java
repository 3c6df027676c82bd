/*
 * Base adapter that serves rows from the task list in taskList, which subclasses must assign
 * before the list asks for its count or items; each row id is just its position.
 */
package ru.nortetia.sagittarius.classes;

import android.view.LayoutInflater;
import android.widget.BaseAdapter;

public abstract class ATaskListAdapter  extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected LTask taskList;

    protected ATaskListAdapter(LayoutInflater inflater){
        mInflater = inflater;
    }

    @Override
    public int getCount() {
        return taskList.size();
    }

    @Override
    public CTask getItem(int position) {
        return taskList.getList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
