package com.solmero.plugin;

/**
 * A scoped mapping of integers with a stack-like interface.
 * <p/>
 * Data can be cleared without reallocating memory.
 */
final class ScopedIntStack {

	// Stack of frames holding integer pairs. Each frame is laid out as
	// [count, k1, v1, ..., kn, vn, count].
	private int[] data;
	// Number of ints in use.
	private int size;
	// Total number of elements.
	private int count;
	// Number of scope frames.
	private int frames;

	/**
	 * Frames and pairs share this one array, which grows in ensureCapacity as needed.
	 */
	public ScopedIntStack() {
		data = new int[32];
	}

	/**
	 * Returns the key paired with value. The topmost match wins, and -1 means no match.
	 */
	public final int findKeyOf(int value) {
		return find(value, false);
	}

	// Searches from the top; when byKey is true a key is matched and its value returned,
	// otherwise a value is matched and its key returned.
	private final int find(int wanted, boolean byKey) {
		if (size == 0)
			return -1;

		int t = size - 1;
		int nFrame = frames;
		while (nFrame != 0) {
			// data[t] is the trailing count of the current frame. After this frame's pairs have
			// been walked, t lands on the trailing count of the frame below.
			int nSlot = data[t];
			t -= 2;
			while (nSlot != 0) {
				if (byKey) {
					if (data[t] == wanted)
						return data[t + 1];
				} else {
					if (data[t + 1] == wanted)
						return data[t];
				}
				t -= 2;
				--nSlot;
			}
			--nFrame;
		}

		return -1;
	}

	/**
	 * Counts items in the bottom frames, starting from index 0, capped at the number of frames.
	 * For frames of 2 and 3 items, countFirst(1) gives 2.
	 */
	public final int countFirst(int nBottomFrames) {
		if (size == 0 || nBottomFrames < 0)
			return 0;
		int nFrames = nBottomFrames > frames ? frames : nBottomFrames;
		int count = 0;
		int t = 0;
		while (nFrames != 0) {
			int nSlot = data[t];
			count += nSlot;
			t += 2 + nSlot * 2;
			--nFrames;
		}
		return count;
	}

	/**
	 * Clear all items and scope frames from the stack.
	 */
	public final void clear() {
		// The array is kept, so refilling does not reallocate. This is the only way to drop the
		// bottom frame.
		size = 0;
		count = 0;
		frames = 0;
	}

	public final void push(int key, int value) {
		// Special case: push() before pushFrame().
		if (frames == 0)
			pushFrame();
		// Two more ints are needed because the old trailing count is overwritten by the key, and
		// the value and new count follow it.
		ensureCapacity(2);

		int t = size - 1;
		int slots = data[t];

		// Update the count at the start of the frame.
		data[t - 1 - slots * 2] = slots + 1;

		// Store the new pair followed by the new count.
		data[t] = key;
		data[t + 1] = value;
		data[t + 2] = slots + 1;

		size += 2;
		count++;
	}

	public final int topCount() {
		return size == 0 ? 0 : data[size - 1];
	}

	public final int lookupKey(int index) {
		return getAt(index, true);
	}

	public final int lookupValue(int index) {
		return getAt(index, false);
	}

	/**
	 * Pop the top item off the stack.
	 * 
	 * @return FALSE if the stack is empty or the top frame has no items, TRUE otherwise.
	 */
	public final boolean pop() {
		if (size == 0)
			return false;
		int t = size - 1;
		// Only the top frame is popped from; an empty top frame returns false instead of reaching
		// into the frame below.
		int slots = data[t];
		if (slots == 0)
			return false;
		--slots;
		// Write the new count at the new top and at the frame start.
		data[t - 2] = slots;
		// This is the old frame start. With slots = 0 after decrementing, it is t - 3.
		data[t - 2 - (slots * 2 + 1)] = slots;
		size -= 2;
		--count;
		return true;
	}

	/**
	 * Returns the number of scope frames.
	 */
	public final int frameCount() {
		return frames;
	}

	/*
	 * FRAMES
	 */

	/**
	 * Push a scope frame onto the top of the stack.
	 */
	public final void pushFrame() {
		ensureCapacity(2);
		// An empty frame: both counts are zero.
		final int t = size;
		data[t] = 0;
		data[t + 1] = 0;
		size += 2;
		++frames;
	}

	/**
	 * Pop the top scope frame off the stack, unless it is the bottom frame.
	 */
	public final void popFrame() {
		if (size != 0) {
			int t = size - 1;
			int len = data[t];

			// The frame starting at index 0 is never removed.
			if (t - 1 - (len * 2) != 0) {
				// The frame's items are discarded with it.
				size -= len * 2 + 2;
				count -= len;
				--frames;
			}
		}
	}

	private void ensureCapacity(int free) {
		int dataLeft = data.length - size;
		if (dataLeft <= free) {
			// For example, with a length of 32 and a size of 31, dataLeft is 1 and the new length
			// is 66.
			int[] newData = new int[(dataLeft + data.length) * 2];
			System.arraycopy(data, 0, newData, 0, size);
			data = newData;
		}
	}

	private final int getAt(int index, boolean key) {
		if (size == 0 || index < 0)
			return -1;
		int nFrames = frames;
		int t = 0;
		while (nFrames != 0) {
			int nSlot = data[t];
			// Indexes run from the bottom frame upward across frames. With frames of 2 and 3
			// items, index 3 is the second item of the upper frame.
			if (index < nSlot) {
				int o = t + 1 + index * 2;
				if (!key)
					++o; // The value
				return data[o];
			}
			index -= nSlot;
			t += 2 + nSlot * 2;
			--nFrames;
		}
		return -1;
	}

}
