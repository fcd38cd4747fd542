/*
 * Wraps a byte array as a Resource; get returns the stored array itself, not a copy, so every
 * caller shares its contents.
 */
package bytes;

import resource.Resource;

/**
 * A {@link Resource} holding a byte array.
 */
public class BytesResource implements Resource {
  private final byte[] bytes;

  public BytesResource(byte[] bytes) {
    this.bytes = bytes;
  }

  @Override
  public byte[] get() {
    return bytes;
  }

  @Override
  public void recycle() {
    // Nothing to let go: the array is left to the garbage collector.
  }
}
