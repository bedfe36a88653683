package com.dormevio.android.rtp;

import java.util.ArrayDeque;

/**
 * Last-in first-out stack whose calls are serialised on the stack itself, so callers may also
 * lock it to group several calls.
 */
public class DotNetStackSynchronized<T> {
    private final ArrayDeque<T> items;

    public DotNetStackSynchronized(int capacity) {
        this.items = new ArrayDeque<>(capacity);
    }

    public synchronized void push(T item) {
        this.items.push(item);
    }

    /**
     * An empty stack throws InvalidOperationException.
     */
    public synchronized T pop() {
        if (this.items.isEmpty()) {
            throw new InvalidOperationException("Stack Empty");
        }
        return this.items.pop();
    }

    public synchronized int getCount() {
        return this.items.size();
    }

    public synchronized void clear() {
        this.items.clear();
    }
}
