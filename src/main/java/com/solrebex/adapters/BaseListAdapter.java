package com.solrebex.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for list adapters whose content is replaced as a whole through set(). No layout resource is
 * passed to the superclass, so subclasses must override getView().
 */
public abstract class BaseListAdapter<T> extends ArrayAdapter<T> {

    /**
     * Constructor.
     *
     * @param context Context
     * @param items   List
     */
    public BaseListAdapter(Context context,
                           List<T> items) {
        super(context, 0);
        set(items);
    }

    /**
     * Constructor.
     *
     * @param context Context
     */
    public BaseListAdapter(Context context) {
        super(context, 0);
    }

    /**
     * Replaces the current list, notifying about the data set change
     * only once after all items were added.
     *
     * @param items List
     */
    public void set(List<T> items) {
        // notifyDataSetChanged() below also resets notify-on-change to true, so later single add()
        // or remove() calls notify again. The items list must not be null.
        setNotifyOnChange(false);
        clear();
        for (T item : items) {
            this.add(item);
        }
        notifyDataSetChanged();
    }

    /**
     * Returns a list of all items in the adapter.
     *
     * @return List<T>
     */
    public List<T> getAllItems() {
        // Returns a new list, so changes to it do not affect the adapter's contents.
        List<T> list = new ArrayList<T>();
        int count = getCount();
        for (int i = 0; i < count; i++) {
            list.add(getItem(i));
        }
        return list;
    }
}
