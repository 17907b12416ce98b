/*
 * Synchronized double-ended queue of non-null objects kept in a circular array, where head indexes
 * the first element and tail the slot just past the last. Both add methods call grow first, so
 * there is always a free slot to write into, and head == tail means empty. One slot always stays
 * unused, so the empty and full states stay distinct.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class RingBuffer
{
	private Object[] elements;
	private int head;
	private int tail;

	/**
	 * Capacity below 2 is rejected. The default of 25 slots holds 24 elements; the 25th add
	 * doubles the array.
	 */
	private RingBuffer(int initialCapacity)
	{
		if(initialCapacity < 2)
		{
			throw new IllegalArgumentException("initialCapacity should be >= 2");
		} 
		else
		{
			elements = new Object[initialCapacity];
		}
	}

	public RingBuffer()
	{
		this(25);
	}

	public final synchronized void addLast(Object obj)
	{
		if(obj == null)
        {
			throw new NullPointerException();
		} 
		else
		{
			this.grow();
			elements[this.tail] = obj;
			if(this.tail == this.elements.length - 1)
			{
				this.tail = 0;
			} 
			else
			{
				++this.tail;
			}
		}
	}

	public final synchronized void addFirst(Object obj)
	{
		if(obj == null)
		{
			throw new NullPointerException();
		} 
		else
		{
			grow();
			// Steps head back one slot with wraparound, e.g. head 0 in 25 slots becomes 24.
			head = (head - 1 + elements.length) % elements.length;
			elements[head] = obj;
		}
	}

	public final synchronized Object removeFirst()
	{
		if(head == tail)
		{
			throw new NoSuchElementException();
		} 
		else
		{
			Object obj = elements[head];
			elements[head] = null;
			if(head == elements.length - 1)
			{
				head = 0;
			} 
			else
			{
				++head;
			}

			return obj;
		}
	}

	public final synchronized Object removeLast()
	{
		if(head == tail)
		{
			throw new NoSuchElementException();
		} 
		else
		{
			// tail points past the last element, so it is moved back before the slot is read.
			tail = (tail - 1 + elements.length) % elements.length;
			Object obj = elements[tail];
			elements[tail] = null;
			return obj;
		}
	}

	public final synchronized Object peekFirst()
	{
		if(head == tail)
        {
			throw new NoSuchElementException();
		} 
		else
		{
			return this.elements[head];
		}
	}

	public final synchronized void clear()
	{
		head = 0;
		tail = 0;
        
		for(int i = 0; i < elements.length; ++i)
        {
			elements[i] = null;
		}

	}

	public final synchronized int size()
	{
        int size;
		// When tail is behind head the count wraps: head 20, tail 3 and length 25 give 3 - 20 + 25
		// = 8.
		if((size = tail - head) < 0)
		{
			size += elements.length;
		}
        
		return size;
	}

	public final synchronized boolean isEmpty()
	{
		if(head == tail)
        {
			return true;
		} 
		else
		{
			return false;
		}
	}

	// When full, doubles the capacity and moves the contents to start at index 0
	private void grow()
	{
		// The array is full when one more add would make tail meet head. If tail is the last
		// index, head must be 0, so one copy of tail elements is enough. Otherwise the run from
		// head to the end is copied first, then the wrapped part from index 0.
		if(head == (tail + 1) % elements.length)
        {
			Object[] newElements = new Object[elements.length * 2];
			if(tail == elements.length - 1)
            {
				System.arraycopy(elements, head, newElements, 0, tail);
			} 
			else
            {
				System.arraycopy(elements, head, newElements, 0, elements.length - head);
				System.arraycopy(elements, 0, newElements, elements.length - head, tail);
				// e.g. length 4, head 2, tail 1: two elements are copied from index 2, then one
				// from index 0, so tail becomes 4 - 2 + 1 = 3.
				tail = elements.length - head + tail;
			}

			head = 0;
			elements = newElements;
		}
	}
}
