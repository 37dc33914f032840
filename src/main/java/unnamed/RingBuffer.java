/*
 * Fixed-capacity FIFO queue over an Object array, plus a read cursor that cycles over the queued
 * items without removing them.
 */
package unnamed;

public final class RingBuffer {
   private Object[] buffer;
   private int head;
   private int tail;
   private int cursor;
   public int size;

   public RingBuffer(int capacity) {
      if (capacity >= 1) {
         this.buffer = new Object[capacity];
      } else {
         throw new RuntimeException();
      }
   }

   /**
    * Takes the array as an already full queue with head and tail both 0, so enqueue throws until
    * something is dequeued.
    */
   public RingBuffer(Object[] contents) {
      if (contents == null) {
         throw new RuntimeException();
      } else {
         this.buffer = contents;
         this.size = contents.length;
      }
   }

   public final void enqueue(Object value) {
      int nextTail = (this.tail + 1) % this.buffer.length;
      if (this.size < this.buffer.length) {
         this.buffer[this.tail] = value;
         this.tail = nextTail;
         ++this.size;
      } else {
         throw new RuntimeException();
      }
   }

   public final Object dequeue() {
      int nextHead = (this.head + 1) % this.buffer.length;
      if (this.size > 0) {
         Object value = this.buffer[this.head];
         // Clearing the slot drops the buffer's reference to the removed object.
         this.buffer[this.head] = null;
         this.head = nextHead;
         --this.size;
         return value;
      } else {
         throw new RuntimeException();
      }
   }

   public final Object peekAt(int index) {
      // index counts from the head, with no check against size.
      return this.buffer[(index + this.head) % this.buffer.length];
   }

   public final void clear() {
      while(this.size > 0) {
         this.dequeue();
      }

      this.size = 0;
      this.cursor = 0;
      this.tail = 0;
      this.head = 0;
   }

   /**
    * Returns the item at the cursor, then advances it and wraps to 0 past the last queued item, so
    * 3 items yield positions 0, 1, 2, 0.
    */
   public final Object next() {
      Object value = this.buffer[(this.head + this.cursor) % this.buffer.length];
      this.cursor = (this.cursor + 1) % this.buffer.length;
      if (this.cursor > this.size - 1) {
         this.cursor = 0;
      }

      return value;
   }
}
