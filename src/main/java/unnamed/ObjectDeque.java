/*
 * Keeps objects in a growable ring buffer whose methods are all synchronized; objects can be added
 * at either end but are removed only from the front. head indexes the first element and tail the
 * slot after the last one, and head == tail means empty. One slot therefore always stays free, so
 * n slots hold n - 1 objects. Both add methods call ensureCapacity before writing.
 */
package unnamed;

import java.util.NoSuchElementException;

public final class ObjectDeque {
   private Object[] elements;
   private int head;
   private int tail;

   private ObjectDeque(int initialCapacity) {
      this.elements = new Object[initialCapacity];
   }

   public ObjectDeque() {
      this(25);
   }

   public final synchronized void addLast(Object obj) {
      if(obj == null) {
         throw new NullPointerException();
      } else {
         this.ensureCapacity();
         this.elements[this.tail] = obj;
         if(this.tail == this.elements.length - 1) {
            this.tail = 0;
         } else {
            ++this.tail;
         }

      }
   }

   public final synchronized void addFirst(Object obj) {
      if(obj == null) {
         throw new NullPointerException();
      } else {
         this.ensureCapacity();

         // ensureCapacity has made head - 1 a free slot, so the wrapped head never overwrites an
         // element.
         --this.head;
         if(this.head < 0) {
            this.head = this.elements.length + this.head;
         }

         this.elements[this.head] = obj;
      }
   }

   public final synchronized Object removeFirst() {
      if(this.head == this.tail) {
         throw new NoSuchElementException();
      } else {
         Object obj = this.elements[this.head];
         this.elements[this.head] = null;
         if(this.head == this.elements.length - 1) {
            this.head = 0;
         } else {
            ++this.head;
         }

         return obj;
      }
   }

   public final synchronized Object peekFirst() {
      if(this.head == this.tail) {
         throw new NoSuchElementException();
      } else {
         return this.elements[this.head];
      }
   }

   public final synchronized void clear() {
      this.head = 0;
      this.tail = 0;

      for(int i = 0; i < this.elements.length; ++i) {
         this.elements[i] = null;
      }

   }

   public final synchronized int size() {
      int count = this.tail - this.head;
      if(count < 0) {
         // Wrapped contents give a negative difference; e.g. with 25 slots, head 20 and tail 3
         // give 3 - 20 + 25 = 8.
         count = this.elements.length + count;
      }

      return count;
   }

   public final synchronized boolean isEmpty() {
      return this.head == this.tail;
   }

   // doubles the ring buffer when it is full, moving the contents to the start
   private void ensureCapacity() {
      if(this.head == (this.tail + 1) % this.elements.length) {
         Object[] grown = new Object[this.elements.length << 1];
         // When the buffer is full and tail is the last index, head must be 0, so the elements
         // already sit in order.
         if(this.tail == this.elements.length - 1) {
            System.arraycopy(this.elements, this.head, grown, 0, this.tail);
         } else {
            System.arraycopy(this.elements, this.head, grown, 0, this.elements.length - this.head);
            // Otherwise the run from head to the end is copied first and the run from 0 to tail
            // after it; e.g. with 25 slots, head 10 and tail 9, 15 and then 9 objects are copied
            // and tail becomes 24.
            System.arraycopy(this.elements, 0, grown, this.elements.length - this.head, this.tail);
            this.tail = this.elements.length - this.head + this.tail;
         }

         this.head = 0;
         this.elements = grown;
      }

   }
}
