/*
 * Groups items into one row with a size cap set at construction, plus an optional title.
 * canAddItem ignores its argument and only compares the current size with the cap. addItem does
 * not check the cap, so callers ask canAddItem first.
 */
package com.solrebex.adapters;

import java.util.ArrayList;
import java.util.List;

/**
*  Generic List item for list of items
*/
public class ListItems<T> {
    private List<T> mItems;
    private int mMax;
    private String mTitle;

    public ListItems(int max, String title) {
        mMax = max;
        mTitle = title;
        mItems = new ArrayList<T>(max);
    }

    public ListItems(int max) {
        this(max, null);
    }

    public boolean canAddItem(T item) {
        return mItems.size() < mMax;
    }

    public boolean addItem(T item) {
        return mItems.add(item);
    }

    public List<T> getItems() {
        return mItems;
    }

    /**
     * Casts each element to the caller's chosen type without a check, so a type mismatch appears
     * only where the caller uses an element.
     */
    protected <M> List<M> getModels() {
        List<M> items = new ArrayList<M>();
        for (T item : getItems()) {
            items.add((M) item);
        }
        return items;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public int size() {
        return mItems.size();
    }

    public boolean isFull() {
        return mItems.size() == mMax;
    }

    /**
     * An index past the end returns null instead of throwing.
     */
    public T get(int pos) {
        return (mItems != null && pos < mItems.size()) ? mItems.get(pos) : null;
    }
}
