/*
 * Wraps a bitmap Resource so callers get a drawable for the given Resources, and obtain is the
 * only way to build one. Each get call creates a fresh BitmapDrawable around the same Bitmap, so
 * all drawables share its pixels. get throws ClassCastException if the wrapped resource does not
 * hold a Bitmap.
 */
package drawable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import resource.Resource;

/**
 * A {@link Resource} that shows a {@link Bitmap} resource as a {@link BitmapDrawable} on the
 * given {@link Resources}; recycling it recycles the bitmap resource.
 */
public final class BitmapResources implements Resource {
  private final Resources resources;
  private final Resource bitmapResource;

  private BitmapResources(Resources resources, Resource bitmapResource) {
    this.resources = resources;
    this.bitmapResource = bitmapResource;
  }

  public static Resource obtain(Resources resources, Resource bitmapResource) {
    return new BitmapResources(resources, bitmapResource);
  }

  @Override
  public BitmapDrawable get() {
    return new BitmapDrawable(resources, (Bitmap) bitmapResource.get());
  }

  @Override
  public void recycle() {
    bitmapResource.recycle();
  }
}
