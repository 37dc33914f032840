/*
 * Fixed-capacity stack of ints that throws RuntimeException on overflow, on pop or peek when
 * empty, and on an itemAt index outside the array.
 */
package unnamed;

public final class IntStack {
	public int count;
	private int[] items;

	public IntStack(int capacity) {
		if (capacity < 1)
			throw new RuntimeException();
		this.items = new int[capacity];
	}

	public final void push(int value) {
		if (count < this.items.length)
			this.items[this.count++] = value;
		else
			throw new RuntimeException();
	}

	public final int pop() {
		if (this.count > 0)
			return this.items[--this.count];
		else
			throw new RuntimeException();
	}

	public final int peek() {
		if (this.count > 0)
			return this.items[this.count - 1];
		else
			throw new RuntimeException();
	}

	/**
	 * Bounds are checked against capacity, not count, so slots above count return values left by
	 * earlier pushes.
	 */
	public final int itemAt(int index) {
		if (index >= 0 && index < this.items.length)
			return this.items[index];
		else
			throw new RuntimeException();
	}

	/**
	 * Values stay in the array; only count resets.
	 */
	public final void clear() {
		this.count = 0;
	}
}
