/*
 * Multiplies two ints in long arithmetic, so 65536 * 65536 clamps to Integer.MAX_VALUE instead of
 * wrapping to 0.
 */
package app.math;

public abstract class MathUtils {

	/**
	 * Returns {@code a * b}, held within Integer.MIN_VALUE..Integer.MAX_VALUE instead of
	 * overflowing.
	 */
	public static int saturatedMultiply(int a, int b) {
		long product = (long) a * b;
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, product));
	}
}
