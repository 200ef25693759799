/*
 * Collects the icons that layers want drawn into a reusable pool of entries, can sort them by
 * screen position, and hands them out one at a time through a cursor. A pass runs reset, then
 * addPoint or addQuad for each item, then sort, then setCursor(0), then hasNext and next in a
 * loop. Entries are overwritten in place between passes, so a new Entry is only allocated when a
 * pass holds more items than any earlier pass.
 */
package com.obnolin.mapkit.layers;

import com.obnolin.mapkit.FIAnnotation;

import fim.rendering.CacheItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class AnnotationQueue
{
    /**
     * The active ordering chosen by setSortMode; null leaves entries in the order they were added.
     */
    private Comparator<Entry>   comparator;
    
    /**
     * When its descending flag is true, each comparator compares the adjusted coordinates passed
     * to addPoint or addQuad; otherwise it compares the computed centers. setDescending sets the
     * flag on all four comparators together.
     */
    private EntryComparator     sortYDescending =
        new EntryComparator()
    {
        @Override
        public int compare(Entry lhs, Entry rhs)
        {
            return descending ? rhs.tieBreakY - lhs.tieBreakY : rhs.centerY - lhs.centerY;
        }
    };
    
    private EntryComparator     sortYAscending  =
        new EntryComparator()
    {
        @Override
        public int compare(Entry lhs, Entry rhs)
        {
            return descending ? lhs.tieBreakY - rhs.tieBreakY : lhs.centerY - rhs.centerY;
        }
    };
    
    private EntryComparator     sortXDescending =
        new EntryComparator()
    {
        @Override
        public int compare(Entry lhs, Entry rhs)
        {
            return descending ? rhs.tieBreakX - lhs.tieBreakX : rhs.centerX - lhs.centerX;
        }
    };
    
    private EntryComparator     sortXAscending  =
        new EntryComparator()
    {
        @Override
        public int compare(Entry lhs, Entry rhs)
        {
            return descending ? lhs.tieBreakX - rhs.tieBreakX : lhs.centerX - rhs.centerX;
        }
    };
    
    /**
     * The number of live entries; slots from size up to capacity keep data from an earlier pass
     * until they are reused.
     */
    private int                 size;
    /**
     * The number of Entry objects allocated in entries; it only grows, by one for each add call
     * that finds the pool full.
     */
    private int                 capacity;
    /**
     * setCursor does not bound this, so each call to next must be guarded by hasNext.
     */
    private int                 cursor;
    private ArrayList<Entry>    entries;

    abstract class EntryComparator implements Comparator<Entry>
    {
        boolean descending = false;
    }

    AnnotationQueue()
    {
        size = 0;
        capacity = 0;
        cursor = 0;
        entries = new ArrayList<Entry>();
        setSortMode(0);
    }
    
    void setDescending(boolean isDescending)
    {
        sortYDescending.descending = isDescending;
        sortYAscending.descending = isDescending;
        sortXDescending.descending = isDescending;
        sortXAscending.descending = isDescending;
    }

    // 1: y descending, 2: y ascending, 4: x descending, 8: x ascending, anything else: unsorted
    void setSortMode(int mode)
    {
        if (mode == 1)
        {
            comparator = sortYDescending;
        }
        else if (mode == 2)
        {
            comparator = sortYAscending;
        }
        else if (mode == 4)
        {
            comparator = sortXDescending;
        }
        else if (mode == 8)
        {
            comparator = sortXAscending;
        }
        else
        {
            comparator = null;
        }
    }

    void sort()
    {
        if (comparator != null)
        {
            // subList is a view, so only the live prefix is sorted, in place in the backing list;
            // Collections.sort is stable, so entries with equal keys keep the order they were
            // added in.
            Collections.sort(entries.subList(0, size), comparator);
        }
    }

    boolean hasNext()
    {
        return cursor < size;
    }

    Entry next()
    {
        return entries.get(cursor++);
    }

    void setCursor(int index)
    {
        cursor = index;
    }

    void reset()
    {
        // Only the count is cleared; the Entry objects stay for reuse, and sort and next do not
        // reach them while size is 0.
        size = 0;
    }

    void addPoint(int x, int y, int alpha, CacheItem icon, FIAnnotation annotation, int adjustedX, int adjustedY)
    {
        // The pool is full when every allocated entry is live, so one is appended; otherwise the
        // entry at index size, left from an earlier pass, is reused.
        if (size == capacity)
        {
            entries.add(new Entry());
            capacity++;
        }

        Entry entry = entries.get(size++);
        entry.isPoint = true;
        entry.pointX = x;
        entry.pointY = y;
        entry.alpha = alpha;
        entry.icon = icon;
        entry.annotation = annotation;
        entry.tieBreakX = adjustedX;
        entry.tieBreakY = adjustedY;
        entry.computeCenter();
    }

    void addQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int alpha, CacheItem icon, FIAnnotation annotation, int adjustedX, int adjustedY)
    {
        if (size == capacity)
        {
            entries.add(new Entry());
            capacity++;
        }

        Entry entry = entries.get(size++);
        // The corners keep the order they were given in and are passed to drawItemTransformed in
        // that order.
        entry.isPoint = false;
        entry.corner1X = x1;
        entry.corner1Y = y1;
        entry.corner2X = x2;
        entry.corner2Y = y2;
        entry.corner3X = x3;
        entry.corner3Y = y3;
        entry.corner4X = x4;
        entry.corner4Y = y4;
        entry.alpha = alpha;
        entry.icon = icon;
        entry.annotation = annotation;
        entry.tieBreakX = adjustedX;
        entry.tieBreakY = adjustedY;
        entry.computeCenter();
    }

    class Entry
    {
        boolean         isPoint;
        int             pointX;
        int             pointY;
        int             corner1X;
        int             corner1Y;
        int             corner2X;
        int             corner2Y;
        int             corner3X;
        int             corner3Y;
        int             corner4X;
        int             corner4Y;
        FIAnnotation    annotation;
        CacheItem       icon;
        int             alpha;
        int             centerX;
        int             centerY;
        int             tieBreakX;
        int             tieBreakY;
        
        /**
         * This must run after the coordinates are written, because the comparators and hitTest
         * read centerX and centerY.
         */
        void computeCenter()
        {
            if (isPoint)
            {
                centerX = pointX;
                centerY = pointY;
            }
            else
            {
                // Shifting the sum right by 2 averages the corners, rounding toward negative
                // infinity: x values 0, 10, 11, 0 sum to 21 and give 5, while a sum of -5 gives
                // -2.
                centerX = (corner1X + corner2X + corner3X + corner4X) >> 2;
                centerY = (corner1Y + corner2Y + corner3Y + corner4Y) >> 2;
            }
        }

        boolean hitTest(int x, int y)
        {
            // The hit area is a circle around the center whose radius is half the icon's diagonal,
            // compared as squared distances: a 20 by 10 icon gives 10² + 5² = 125, so a tap 10
            // right and 5 down of the center still hits.
            double width            = icon.getWidth() / 2.0;
            double height           = icon.getHeight() / 2.0;
            double hitDistance      = (centerX - x) * (centerX - x) + (centerY - y) * (centerY - y);
            double boxDistance      = width * width + height * height;

            return hitDistance <= boxDistance;
        }
    }
}
