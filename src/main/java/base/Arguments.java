/*
 * Holds two argument checks that either return or throw at once; the null check hands the
 * reference back so it can be used inline.
 */
package base;

public abstract class Arguments {

  /** Returns {@code reference}, or throws NullPointerException when it is null. */
  public static <T> T checkNotNull(T reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }

  /**
   * Throws IndexOutOfBoundsException unless {@code 0 <= start <= end <= size}.
   */
  public static void checkPositionIndexes(int start, int end, int size) {
    // An empty range passes: start 3, end 3, size 3 is accepted, while end 4 fails.
    if (start < 0 || end < start || end > size) {
      throw new IndexOutOfBoundsException(
          "start " + start + ", end " + end + " out of range for size " + size);
    }
  }
}
