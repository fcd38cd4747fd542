/*
 * Offers one guard that throws IllegalArgumentException with the given message when a condition is
 * false.
 */
package checks;

public abstract class Arguments {

	/** Throws IllegalArgumentException with {@code message} when {@code expression} is false. */
	public static void checkArgument(boolean expression, String message) {
		if (!expression) {
			throw new IllegalArgumentException(message);
		}
	}
}
