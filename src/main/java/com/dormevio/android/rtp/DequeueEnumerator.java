package com.dormevio.android.rtp;

import java.util.Iterator;

/**
 * Iterates a queue by dequeuing: every item returned is gone from the queue, so a second pass
 * finds it empty.
 */
public class DequeueEnumerator<T> implements Iterator<T> {
    private final DotNetQueue<T> queue;

    public DequeueEnumerator(DotNetQueue<T> queue) {
        this.queue = queue;
    }

    @Override
    public boolean hasNext() {
        return this.queue.size() > 0;
    }

    @Override
    public T next() {
        return this.queue.dequeue();
    }
}
