/*
 * Checks DoubleRounding against every RoundingMode on ties and non-ties of both signs, plus the
 * edges of the long range. Ties show the split: HALF_EVEN and HALF_DOWN send ±2.5 to ±2, HALF_UP
 * sends them to ±3. It also checks DoubleBits.getNormalMantissa on normal, subnormal and
 * non-finite input.
 */
package app.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.math.RoundingMode;

import org.junit.Test;

public class DoubleRoundingTest {

	@Test
	public void roundAndRoundToLongFollowEachModeOnPositiveAndNegativeHalves() {
		// {mode, 2.5, -2.5, 2.3, -2.7}
		Object[][] expected = {
				{RoundingMode.FLOOR, 2L, -3L, 2L, -3L},
				{RoundingMode.CEILING, 3L, -2L, 3L, -2L},
				{RoundingMode.DOWN, 2L, -2L, 2L, -2L},
				{RoundingMode.UP, 3L, -3L, 3L, -3L},
				{RoundingMode.HALF_EVEN, 2L, -2L, 2L, -3L},
				{RoundingMode.HALF_UP, 3L, -3L, 2L, -3L},
				{RoundingMode.HALF_DOWN, 2L, -2L, 2L, -3L},
		};
		// Each cell is checked twice: as a long from roundToLong and as a double from round, which
		// must equal it exactly with delta 0.
		double[] inputs = {2.5, -2.5, 2.3, -2.7};
		for (Object[] row : expected) {
			for (int i = 0; i < inputs.length; i++) {
				assertEquals(row[0] + " " + inputs[i], row[i + 1],
						DoubleRounding.roundToLong(inputs[i], (RoundingMode) row[0]));
				assertEquals(row[0] + " " + inputs[i], ((Long) row[i + 1]).doubleValue(),
						DoubleRounding.round(inputs[i], (RoundingMode) row[0]), 0.0);
			}
		}
		assertEquals(-7L, DoubleRounding.roundToLong(-7.0, RoundingMode.UNNECESSARY));
		// -2^63 is exactly Long.MIN_VALUE, so even UNNECESSARY accepts it.
		assertEquals(Long.MIN_VALUE, DoubleRounding.roundToLong(-0x1p63, RoundingMode.UNNECESSARY));
		assertTrue(DoubleRounding.isMathematicalInteger(0x1p60));
		assertFalse(DoubleRounding.isMathematicalInteger(0.5));
	}

	@Test
	public void roundToLongRefusesWhatItCannotRound() {
		assertThrows(ArithmeticException.class, () -> DoubleRounding.roundToLong(Double.NaN, RoundingMode.DOWN));
		assertThrows(ArithmeticException.class,
				() -> DoubleRounding.roundToLong(Double.NEGATIVE_INFINITY, RoundingMode.FLOOR));
		assertThrows(ArithmeticException.class, () -> DoubleRounding.roundToLong(2.5, RoundingMode.UNNECESSARY));
		// 2^63 is one past Long.MAX_VALUE, so no mode can fit it.
		assertThrows(ArithmeticException.class, () -> DoubleRounding.roundToLong(0x1p63, RoundingMode.DOWN));
		// Near 2^63 adjacent doubles are 2^(63-52) = 2048 apart, so this is the next double below
		// -2^63, just out of range.
		assertThrows(ArithmeticException.class, () -> DoubleRounding.roundToLong(-0x1p63 - 2048, RoundingMode.UP));
	}

	@Test
	public void normalMantissaOfNormalAndSubnormalValues() {
		// 1.5 = 1.1b x 2^0: the implicit bit 52 and the first fraction bit.
		assertEquals(0x18000000000000L, DoubleBits.getNormalMantissa(1.5));
		// The smallest subnormal stores fraction 1, shifted left by one.
		assertEquals(2L, DoubleBits.getNormalMantissa(Double.MIN_VALUE));
		// Infinity and NaN have no mantissa to normalize, so both are refused.
		assertThrows(IllegalArgumentException.class, () -> DoubleBits.getNormalMantissa(Double.POSITIVE_INFINITY));
		assertThrows(IllegalArgumentException.class, () -> DoubleBits.getNormalMantissa(Double.NaN));
	}
}
