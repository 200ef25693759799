/*
 * Keeps one PatternEntry per distinct dash pattern in a singly linked list, newest first, so each
 * pattern's texture is created once and then reused. getOrCreate searches linearly with find and,
 * on a miss, inserts a copy at the head; entries are never removed.
 */
package com.obnolin.gl20renderer;

class PatternCache {

    private PatternEntry head = null;

    public PatternCache() {

    }

    PatternEntry getOrCreate(final boolean[] pattern, final int length) {

        PatternEntry result = find(pattern, length);

        if (result != null) {

            return result;

        }

        return insert(pattern, length);

    }

    private PatternEntry insert(final boolean[] pattern, final int length) {

        // The copy keeps later changes to the caller's array from altering a cached key; length
        // must not exceed pattern.length.
        boolean[] copyPattern = copyPattern(pattern, length);

        PatternEntry newEntry = new PatternEntry(copyPattern, length);

        newEntry.next = head;

        head = newEntry;

        return head;
    }

    private boolean[] copyPattern(boolean[] boolean1, int length) {

        boolean[] boolean2 = new boolean[length];

        for (int i = 0; i < length; i++) {

            boolean2[i] = boolean1[i];

        }

        return boolean2;

    }

    private PatternEntry find(final boolean[] pattern, final int length) {

        PatternEntry cacheEntry = head;

        while (cacheEntry != null) {

            if (cacheEntry.matches(pattern, length)) {

                return cacheEntry;

            }

            cacheEntry = cacheEntry.next;

        }

        return null;

    }

}
