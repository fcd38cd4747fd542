/*
 * Defines the value-plus-release contract shared by every transform input and output.
 */
package resource;

/**
 * A value handed to and returned by a transform; {@link #recycle()} lets it go once it is no
 * longer used.
 */
public interface Resource {
  Object get();

  void recycle();
}
