/*
 * A bounded queue of TileRange lists passes batches from producers to consumers, with null marking
 * the end. close sets the closed flag and fills the free slots with empty lists. A consumer
 * blocked in take then receives an empty list and returns null. Once the queue is closed and
 * drained, take returns null at once.
 */
package cn.dradavo.mapzone.download.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class TileQueue {

    private  LinkedBlockingQueue<List<TileRange>> queue;
    private final int capacity;
    private boolean closed;

    public TileQueue(int capacity) {
        this.capacity = capacity;

        queue = new LinkedBlockingQueue<List<TileRange>>(capacity);

        closed = false;
    }

    /**
     * Never blocks; returns false when the queue is full.
     */
    public boolean offer(List<TileRange> rangeList) {
        return this.queue.offer(rangeList);
    }

    public void close() {
        this.closed = true;

        try {
            int distance = this.capacity - queue.size();
            for (int i = 0; i < distance; i++) {
                this.queue.put(new ArrayList<TileRange>(1));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public List<TileRange> take() {
        if (this.closed&&this.queue.isEmpty()) {
            return null;
        }

        List<TileRange> ranges = new ArrayList<>(1);
        try {
            ranges = this.queue.take();
            if(ranges.isEmpty()){
                return null;
            }

        } catch (InterruptedException e) {
            // After an interrupt, take returns the empty placeholder list rather than null.
            e.printStackTrace();
        }

        return ranges;
    }
}
