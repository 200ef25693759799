/*
 * Contract for items with an ID and grouping label that order against T.
 */
package com.solrebex.components;

public interface ListItemGroup<T> extends Comparable<T> {
    public String getItemID();

    public String getGroupingLabel();

    public int compareTo(T another);
}
