package app.math;

import checks.Arguments;

/**
 * Bit-level helpers over IEEE 754 doubles.
 */
public abstract class DoubleBits {

	/**
	 * Returns the significand bits of {@code d} as an integer: for normal values with the implicit
	 * leading bit added, for zero and subnormal values shifted left by one.
	 */
	public static long getNormalMantissa(double d) {
		Arguments.checkArgument(isFinite(d), "not a normal value");
		// Math.getExponent returns Double.MIN_EXPONENT - 1 (-1023) for zero and subnormals.
		int exponent = Math.getExponent(d);
		long bits = Double.doubleToRawLongBits(d);
		// Keeps only the 52 stored fraction bits.
		bits &= 0xfffffffffffffL;
		// Subnormals have an effective exponent of -1022 but report -1023. Shifting left one bit
		// keeps bit weights aligned with the reported exponent. Normal values get the implicit
		// leading 1 at bit 52.
		return (exponent == Double.MIN_EXPONENT - 1) ? bits << 1 : bits | 0x10000000000000L;
	}

	/**
	 * Returns {@code true} if the parameter is finite (not infinity or NaN).
	 */
	public static boolean isFinite(double d) {
		// Infinities and NaN report Double.MAX_EXPONENT + 1, which fails this test.
		return Math.getExponent(d) <= Double.MAX_EXPONENT;
	}
}
