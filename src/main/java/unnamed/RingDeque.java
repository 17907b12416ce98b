/*
 * Synchronized, growable ring buffer of non-null objects. addLast writes at tail and advances it,
 * addFirst moves head back one slot, and removeFirst and peekFirst read at head. head == tail
 * means empty. One slot is kept free so that a full buffer never looks empty: grow doubles the
 * array before any insert that would fill it and unwraps the contents to start at index 0.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class RingDeque {

    /**
     * Backing ring buffer of a resizable double ended queue (deque).
     * Objects can be added at both ends and removed from the front without
     * moving elements inside this deque.
     * This Deque grows automatically but never shrinks
     * automatically.
     */
    private Object[] items;
    private int head;
    private int tail;

    private RingDeque(int initialCapacity) {
        if (initialCapacity < 2) {
            throw new IllegalArgumentException("initialCapacity should be >= 2");
        }
        items = new Object[initialCapacity];
    }

    public RingDeque() {
        this(25);
    }

    public synchronized final void addLast(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }

        grow();

        items[tail] = obj;
        // Wraps tail to 0 after the last index. grow has already run, so tail cannot land on head
        // here.
        if (tail == items.length - 1) {
            tail = 0;
        } else {
            tail++;
        }
    }

    public synchronized final void addFirst(Object obj) {
        if (obj == null) {
            throw new NullPointerException();
        }

        grow();

        head--;
        if (head < 0) {
            // Stepping back from index 0 wraps to the last slot. For example, length 25 and head 0
            // give head 24.
            head = items.length + head;
        }
        items[head] = obj;
    }

    public synchronized final Object removeFirst() {
        if (head == tail) {
            throw new NoSuchElementException();
        }

        Object removed = items[head];
        items[head] = null;

        if (head == items.length - 1) {
            head = 0;
        } else {
            head++;
        }

        return removed;
    }

    public synchronized final Object peekFirst() {
        if (head == tail) {
            throw new NoSuchElementException();
        }

        return items[head];
    }

    public synchronized final void clear() {
        head = 0;
        tail = 0;

        for (int i = 0; i < items.length; i++) {
            items[i] = null;
        }
    }

    public synchronized final int size() {
        // The difference is negative when the contents wrap. For example, length 25, head 20 and
        // tail 5 give 5 - 20 = -15, so the size is 25 - 15 = 10.
        int size = tail - head;
        if (size < 0) {
            return items.length + size;
        }
        return size;
    }

    public synchronized final boolean isEmpty() {
        return (head == tail);
    }

    private void grow() {
        if (head == (tail + 1) % items.length) {
            Object[] oldItems = items;
            items = new Object[items.length * 2];

            // In this branch head is 0, so the contents already run from 0 to tail, and tail stays
            // valid in the doubled array.
            if (tail == oldItems.length - 1) {
                System.arraycopy(oldItems, head, items, 0, tail);
            } else {
                System.arraycopy(oldItems, head, items, 0, oldItems.length - head);
                System.arraycopy(oldItems, 0, items, oldItems.length - head, tail);
                // The contents now run contiguously from 0. For example, old length 4, head 2 and
                // tail 1 copy slots 2-3 and then slot 0, giving tail 3.
                tail = oldItems.length - head + tail;
            }

            head = 0;
        }
    }
}
