/*
 * Keeps text changes in an ArrayList used as a stack, so pop returns the newest change first. It
 * sets no size limit of its own.
 */
package com.DraviVio.android.programmerkeyboard;

import java.util.ArrayList;

/**
 * A stack of text changes: the last one pushed is the first one popped.
 */
public class UndoBuffer {

    /**
     * One edit: at offset start, oldtext was replaced by newtext. The fields are public and are
     * not checked.
     */
    public static class TextChange {
        public int start;
        public CharSequence oldtext;
        public CharSequence newtext;
    }

    private final ArrayList<TextChange> mChanges = new ArrayList<TextChange>();

    public void push(TextChange change) {
        mChanges.add(change);
    }

    /**
     * Returns null when the buffer is empty.
     */
    public TextChange pop() {
        return mChanges.isEmpty() ? null : mChanges.remove(mChanges.size() - 1);
    }

    public void removeAll() {
        mChanges.clear();
    }

    public int length() {
        return mChanges.size();
    }
}
