/*
 * Forwards its null check to base.Arguments, so both throw the same NullPointerException.
 */
package util;

import base.Arguments;

public abstract class Preconditions {

  /** Returns {@code reference}, or throws NullPointerException when it is null. */
  public static <T> T checkNotNull(T reference) {
    return Arguments.checkNotNull(reference);
  }
}
