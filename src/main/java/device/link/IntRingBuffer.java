/*
 * Fixed-capacity FIFO of ints in a circular array. head is the next write slot, tail the next read
 * slot, and size the count; both indices wrap to 0 at capacity. Notifications are one-shot:
 * setAutoNotify(true) arms notifyPending, and the next add or addAll sends one notification and
 * disarms it.
 */
package device.link;

import java.util.Observable;

public class IntRingBuffer extends Observable {
    private int[] buffer;
    private int capacity;
    private int size;
    private int head;
    private int tail;
    private boolean notifyPending;
    
    public IntRingBuffer(int capacity) {
        this.capacity = capacity;
        this.buffer   = new int[capacity];
        
        this.reset();
        this.notifyPending = false;
    }
    

    private void flushNotification() {
        if (!this.notifyPending) {
            return;
        }
        this.notifyPending = false;
        setChanged();
        notifyObservers();
    }
    
    /**
     * Appends a value; it is dropped if the buffer is full.
     */
    private void enqueue(int b) {
        // A full buffer drops the new value rather than overwriting the oldest; capacity 3 holding
        // 1, 2, 3 ignores a fourth add.
        if (this.size == this.capacity) {
            return;
        }
        this.buffer[this.head] = b;
        if (++this.head == this.capacity) {
            this.head = 0;
        }
        ++this.size;
    }

    public synchronized void reset() {
        this.head =
        this.tail =
        this.size = 0;
    }
    
    public int size() {
        return this.size;
    }

    public synchronized int pop() {
        if (this.size == 0) {
            // Integer.MIN_VALUE signals empty, which a stored MIN_VALUE would also return.
            return Integer.MIN_VALUE;
        }
        int b = this.buffer[this.tail];
        
        --this.size;
        if (++this.tail == this.capacity) {
            this.tail = 0;
        }
        return b;
    }
    
    public synchronized int[] drain() {
        if (this.size == 0) {
            return null;
        }
        int[] data = new int[this.size];
        // Pops in FIFO order; the nested synchronized pop is allowed because the lock is
        // reentrant.
        for (int i = 0; i < data.length; i++) {
            data[i] = pop();
        }
        return data;
    }
    
    public synchronized void setAutoNotify(boolean autoNotify) {
        this.notifyPending = autoNotify;
        // Arming with data already queued notifies at once and disarms; passing false only
        // disarms.
        if (autoNotify && (this.size > 0)) {
            flushNotification();
        }
    }
    
    public synchronized void add(int b) {
        enqueue(b);
        // Notifies even when the value was dropped because the buffer was full.
        flushNotification();
    }
    
    public synchronized void addAll(int[] data) {
        if (data == null) {
            return;
        }
        if (data.length == 0) {
            return;
        }
        for (int i = 0; i < data.length; i++) {
            enqueue(data[i]);
        }
        flushNotification();
    }
}
