/*
 * Throws ArithmeticException when a rounding precondition is false: one check for UNNECESSARY mode
 * that still had to round, one for a rounded value out of range that names the input and the mode.
 */
package app.math;

import java.math.RoundingMode;

public abstract class RoundingChecks {

	public static void checkRoundingUnnecessary(boolean condition) {
		if (!condition) {
			throw new ArithmeticException("mode was UNNECESSARY, but rounding was necessary");
		}
	}

	public static void checkInRangeForRoundingInputs(boolean condition, double input, RoundingMode mode) {
		if (!condition) {
			throw new ArithmeticException(
					"rounded value is out of range for input " + input + " and rounding mode " + mode);
		}
	}
}
