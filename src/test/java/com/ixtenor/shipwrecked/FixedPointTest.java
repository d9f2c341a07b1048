/*
 * Checks the static fixed-point helpers of ShipwreckedCanvas, where 8192 is 1.0. It covers
 * multiply, divide with its zero-divisor cases, an approximate length and normalization, and sine
 * and cosine on an angle scale where 51446 is a full turn.
 */
package com.ixtenor.shipwrecked;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FixedPointTest {
	@Test
	public void multiplyAndDivideUseThirteenFractionBits() {
		// 3.0 times 0.5 is 1.5, which is 12288 at 8192 per unit.
		assertEquals(12288, ShipwreckedCanvas.multiplyFixed(8192 * 3, 4096));
		assertEquals(-16384, ShipwreckedCanvas.multiplyFixed(-8192, 16384));
		// Large operands are widened before the product.
		assertEquals(1 << 25, ShipwreckedCanvas.multiplyFixed(1 << 19, 1 << 19));
		assertEquals(12288, ShipwreckedCanvas.divideFixed(24576, 16384));
		// A zero divisor gives 0 for a zero numerator, otherwise plus or minus Integer.MAX_VALUE
		// by the numerator's sign.
		assertEquals(0, ShipwreckedCanvas.divideFixed(0, 0));
		assertEquals(Integer.MAX_VALUE, ShipwreckedCanvas.divideFixed(5, 0));
		assertEquals(-Integer.MAX_VALUE, ShipwreckedCanvas.divideFixed(-5, 0));
	}

	@Test
	public void lengthAndNormalizeApproximate() {
		assertEquals(5, ShipwreckedCanvas.hypotApprox(3, -4));
		int[] v = {3 << 13, 4 << 13};
		ShipwreckedCanvas.normalizeVector(v);
		// (3, 4) scaled to length 8192 is about (4915, 6554), that is 0.6 and 0.8.
		assertTrue(Math.abs(v[0] - 4915) < 300 && Math.abs(v[1] - 6554) < 300);
		int[] zero = {0, 0};
		ShipwreckedCanvas.normalizeVector(zero);
		assertEquals(0, zero[0] + zero[1]);
	}

	@Test
	public void sineAndCosineFollowTheQuarterTurns() {
		// 51446 is a full turn, 12861 a quarter.
		assertEquals(0, ShipwreckedCanvas.sinFixed(0));
		assertTrue(Math.abs(ShipwreckedCanvas.sinFixed(12861) - 8192) < 40);
		assertTrue(Math.abs(ShipwreckedCanvas.sinFixed(38584) + 8192) < 40);
		assertTrue(Math.abs(ShipwreckedCanvas.sinFixed(-12861) + 8192) < 40);
		assertTrue(Math.abs(ShipwreckedCanvas.cosFixed(0) - 8192) < 40);
		for (int a = 0; a < 51446; a += 1000) {
			// The angle a maps to radians through 2π / 51446, and the sine is scaled by 8192.
			double expected = Math.sin(a * 2 * Math.PI / 51446) * 8192;
			assertTrue("angle " + a, Math.abs(ShipwreckedCanvas.sinFixed(a) - expected) < 60);
		}
	}
}
