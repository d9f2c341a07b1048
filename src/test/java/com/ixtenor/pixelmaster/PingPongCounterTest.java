/*
 * Checks PingPongCounter.advance in its three modes by stepping a counter and comparing each value
 * it reaches with the expected sequence.
 */
package com.ixtenor.pixelmaster;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PingPongCounterTest {
	/**
	 * Calls advance with speed and threshold 1 and records value after each call, so the array
	 * holds the counter's path, not what advance returns.
	 */
	static int[] run(PingPongCounter c, int min, int max, int mode, int steps) {
		int[] values = new int[steps];
		for (int i = 0; i < steps; i++) {
			c.advance(min, max, 1, 1, mode);
			values[i] = c.value;
		}
		return values;
	}

	@Test
	public void modeZeroWrapsToTheMinimum() {
		PingPongCounter c = new PingPongCounter();
		c.value = 4;
		// Starting at 4 in 4..6, the path 5, 6, 4, 5 shows mode 0 going from the maximum straight
		// back to the minimum.
		org.junit.Assert.assertArrayEquals(new int[] {5, 6, 4, 5}, run(c, 4, 6, 0, 4));
		// The threshold sets the pace: speed 2, threshold 6 steps every third call.
		PingPongCounter slow = new PingPongCounter();
		assertEquals(0, slow.advance(0, 9, 2, 6, 0));
		slow.advance(0, 9, 2, 6, 0);
		assertEquals(0, slow.value);
		slow.advance(0, 9, 2, 6, 0);
		assertEquals(1, slow.value);
	}

	@Test
	public void modeOneBouncesBetweenTheBounds() {
		PingPongCounter c = new PingPongCounter();
		// From 0 in 0..2 the counter climbs to 2, turns, falls to 0 and climbs again.
		org.junit.Assert.assertArrayEquals(new int[] {1, 2, 1, 0, 1, 2}, run(c, 0, 2, 1, 6));
	}

	@Test
	public void modeTwoStopsAtTheMaximum() {
		PingPongCounter c = new PingPongCounter();
		org.junit.Assert.assertArrayEquals(new int[] {1, 2, 2, 2}, run(c, 0, 2, 2, 4));
		// An out-of-range value is kept below the range and clamped above it.
		c.value = 9;
		// Value 9 lies above 0..2: the call returns 1 and the value is clamped to 2.
		assertEquals(1, c.advance(0, 2, 1, 1, 2));
		assertEquals(2, c.value);
		PingPongCounter below = new PingPongCounter();
		below.value = -3;
		// With speed 0 and value -3 the call returns 0 and leaves the value below the range.
		assertEquals(0, below.advance(0, 2, 0, 1, 2));
		assertEquals(-3, below.value);
	}
}
