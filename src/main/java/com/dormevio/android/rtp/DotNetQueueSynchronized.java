package com.dormevio.android.rtp;

/**
 * DotNetQueue whose calls are serialised, so one thread can enqueue while another dequeues.
 */
public class DotNetQueueSynchronized<T> {
    private final DotNetQueue<T> queue = new DotNetQueue<>();

    public synchronized void enqueue(T item) {
        this.queue.enqueue(item);
    }

    /**
     * An empty queue throws NoSuchElementException.
     */
    public synchronized T dequeue() {
        return this.queue.dequeue();
    }

    public synchronized int getCount() {
        return this.queue.size();
    }
}
