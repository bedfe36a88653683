package com.dormevio.android.rtp;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * First-in first-out queue. Iterating reads the items in order without removing them; use
 * DequeueEnumerator to take them out while iterating.
 */
public class DotNetQueue<T> implements Iterable<T> {
    private final ArrayDeque<T> items;

    public DotNetQueue() {
        this.items = new ArrayDeque<>();
    }

    /**
     * Copies the items, not the queue, so the two queues change independently.
     */
    public DotNetQueue(DotNetQueue<T> queue) {
        this.items = new ArrayDeque<>(queue.items);
    }

    public void enqueue(T item) {
        this.items.addLast(item);
    }

    /**
     * An empty queue throws NoSuchElementException.
     */
    public T dequeue() {
        return this.items.removeFirst();
    }

    /**
     * The first item, left in the queue; null when empty.
     */
    public T peek() {
        return this.items.peekFirst();
    }

    public int size() {
        return this.items.size();
    }

    public void clear() {
        this.items.clear();
    }

    @Override
    public Iterator<T> iterator() {
        return this.items.iterator();
    }
}
