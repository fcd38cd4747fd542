package app.math;

import java.math.RoundingMode;

/**
 * Static helpers that round a finite double to an integral value under a java.math.RoundingMode.
 */
public abstract class DoubleRounding {

	// Factorials of the multiples of 16, from 0! up to 160!.
	public static final double[] FACTORIAL_LIKE_VALUES =
			new double[]{
					1.0,
					2.0922789888e13,
					2.631308369336935e35,
					1.2413915592536073e61,
					1.2688693218588417e89,
					7.156945704626381e118,
					9.916779348709496e149,
					1.974506857221074e182,
					3.856204823625804e215,
					5.5502938327393044e249,
					4.7147236359920616e284
			};

	public static final double LOG_OF_TWO = Math.log(2.0);

	/**
	 * Returns {@code true} if {@code x} is a mathematical integer.
	 *
	 * <p>This is equivalent to, but not necessarily implemented as, the expression {@code
	 * !Double.isNaN(x) && !Double.isInfinite(x) && x == Math.rint(x)}.
	 */
	public static boolean isMathematicalInteger(
			double x) {
		// A finite nonzero double is an integer exactly when its lowest set significand bit has
		// weight of at least 1. So 52 minus the trailing zeros must not exceed the exponent. For
		// 3.0 the exponent is 1 and there are 51 trailing zeros: 1 <= 1, so true. For 0.5 the
		// exponent is -1 and there are 52 trailing zeros: 0 <= -1, so false. Zero is tested first
		// because its mantissa is 0, whose 64 trailing zeros would otherwise give false.
		return DoubleBits.isFinite(x)
				&& (x == 0.0 || 52 - Long.numberOfTrailingZeros(DoubleBits.getNormalMantissa(x)) <= Math.getExponent(x));
	}

	/**
	 * Returns {@code x}, rounded to a {@code double} representing a mathematical integer using the
	 * specified rounding {@code mode}.
	 *
	 * @throws ArithmeticException if {@code x} is infinite or NaN
	 * @throws ArithmeticException if {@code mode} is {@link RoundingMode#UNNECESSARY} and {@code x}
	 *                             is not a mathematical integer
	 */
	public static double round(double x, RoundingMode mode) {
		// Checked before the switch so every mode, including DOWN, rejects NaN and infinities.
		if (!DoubleBits.isFinite(x)) {
			throw new ArithmeticException("input is infinite or NaN");
		}

		switch (mode) {
			case UNNECESSARY:
				RoundingChecks.checkRoundingUnnecessary(isMathematicalInteger(x));
				return x;
			case FLOOR:
				// A non-integer has magnitude below 2^52, so the long cast is exact and only
				// truncates toward zero. That is the floor of 2.5; a negative one then subtracts 1,
				// so -2.5 truncates to -2 and becomes -3.
				if (isMathematicalInteger(x)) {
					return x;
				} else {
					return ((long) x) - (x < 0.0 ? 1 : 0);
				}
			case CEILING:

				// The mirror of FLOOR: truncating gives the ceiling of -2.5, and a positive
				// non-integer adds 1 to it, so 2.5 becomes 3.
				if (isMathematicalInteger(x)) {
					return x;
				} else {
					return ((long) x) + (x > 0.0 ? 1 : 0);
				}
			case DOWN:

				if (isMathematicalInteger(x)) {
					return x;
				} else {
					return (long) x;
				}

			case UP:
				if (isMathematicalInteger(x)) {
					return x;
				} else {
					// Truncates toward zero, then steps one unit away from it: 2.5 gives 3 and
					// -2.5 gives -3.
					return ((long) x) + (x > 0.0 ? 1 : -1);
				}

			case HALF_EVEN:
				// Math.rint already breaks ties toward the even neighbour.
				return Math.rint(x);

			case HALF_UP: {
				double z = Math.rint(x);
				// A difference of exactly 0.5 means x was a tie that rint sent to the even side.
				// Adding half of x's own sign lands on the neighbour farther from zero, exactly,
				// because x ends in .5. So 2.5 gives 3.0 and -2.5 gives -3.0.
				if (Math.abs(x - z) == 0.5) {
					return x + Math.copySign(0.5, x);
				} else {
					return z;
				}
			}

			case HALF_DOWN: {
				double z = Math.rint(x);
				if (Math.abs(x - z) == 0.5) {
					return x - Math.copySign(0.5, x);
				} else {
					return z;
				}
			}
			default:
				throw new AssertionError();
		}
	}

	/**
	 * Returns {@code x} rounded with the specified rounding {@code mode}, as a {@code long}.
	 *
	 * @throws ArithmeticException if the result is not representable as a {@code long}, or if {@code
	 *                             x} is infinite or NaN
	 */
	public static long roundToLong(double x, RoundingMode mode) {
		double z = round(x, mode);

		// 9.223372036854776E18 is exactly 2^63, so the test accepts z from -2^63 up to, but not
		// including, 2^63. Both sides are always evaluated because the operator is & rather than
		// &&. NaN cannot reach here because round throws first.
		boolean inRange = -9.223372036854776E18 - z < 1.0 & z < 9.223372036854776E18;
		RoundingChecks.checkInRangeForRoundingInputs(inRange, x, mode);
		// In range means the cast cannot saturate at Long.MIN_VALUE or Long.MAX_VALUE.
		return (long) z;
	}
}
