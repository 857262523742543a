/*
 * Tests ScopedIntStack, which holds key–value pairs in nested frames: lookups by position across
 * frames, search by value, pops limited to the top frame, and growth past its first array.
 */
package com.solmero.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScopedIntStackTest {

    private final ScopedIntStack stack = new ScopedIntStack();

    /** Two pairs in the bottom frame, three in the one above. */
    private void fill() {
        stack.push(1, 10);
        stack.push(2, 20);
        stack.pushFrame();
        stack.push(3, 30);
        stack.push(4, 10);
        stack.push(5, 50);
    }

    @Test
    public void looksUpPairsAcrossFrames() {
        fill();
        assertEquals(2, stack.frameCount());
        assertEquals(3, stack.topCount());
        // Lookups count pairs from the bottom, across frames: position 1 is key 2, position 3 is
        // key 4, position 4 holds 50, and position 5 is past the end, so it gives -1.
        assertEquals(2, stack.lookupKey(1));
        assertEquals(4, stack.lookupKey(3));
        assertEquals(50, stack.lookupValue(4));
        assertEquals(-1, stack.lookupKey(5));
        assertEquals(-1, stack.lookupValue(-1));
        // Two pairs hold 10, and the search is expected to give the later one, key 4.
        assertEquals(4, stack.findKeyOf(10));
        assertEquals(2, stack.findKeyOf(20));
        assertEquals(-1, stack.findKeyOf(3));
        // countFirst(1) gives the 2 pairs of the bottom frame, 7 gives all 5, and -1 gives 0.
        assertEquals(2, stack.countFirst(1));
        assertEquals(5, stack.countFirst(7));
        assertEquals(0, stack.countFirst(-1));
    }

    @Test
    public void popsOnlyTheTopFrameAndKeepsTheBottomOne() {
        fill();
        stack.pushFrame();
        // The new top frame is empty, so pop fails instead of reaching into the frame below.
        assertFalse(stack.pop());
        stack.popFrame();
        assertTrue(stack.pop());
        assertEquals(2, stack.topCount());
        assertEquals(10, stack.lookupValue(3));
        // The second popFrame leaves the bottom frame, and its pairs (1,10) and (2,20), in place.
        stack.popFrame();
        stack.popFrame();
        assertEquals(1, stack.frameCount());
        assertEquals(2, stack.topCount());
        assertEquals(20, stack.lookupValue(1));
    }

    @Test
    public void growsPastItsFirstArray() {
        // Forty pairs force the storage to grow, and every pair must survive the growth.
        for (int i = 0; i < 40; i++)
            stack.push(i, i * 100);
        assertEquals(40, stack.topCount());
        for (int i = 0; i < 40; i++)
            assertEquals(i * 100, stack.lookupValue(i));
        assertEquals(39, stack.findKeyOf(3900));
    }
}
