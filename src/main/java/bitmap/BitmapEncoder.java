/*
 * Turns a bitmap resource into a byte-array resource by compressing it with a chosen format and
 * quality, and the no-argument constructor picks JPEG at quality 100.
 */
package bitmap;

import android.graphics.Bitmap;

import load.Options;

import java.io.ByteArrayOutputStream;

import resource.Resource;

import bytes.BytesResource;

/**
 * A {@link ResourceTransformer} that compresses a
 * {@link android.graphics.Bitmap} resource into a byte array resource.
 */
public class BitmapEncoder implements ResourceTransformer {
  public final Bitmap.CompressFormat format;
  public final int quality;

  public BitmapEncoder(Bitmap.CompressFormat format, int quality) {
    this.format = format;
    this.quality = quality;
  }

  public BitmapEncoder() {
    this(Bitmap.CompressFormat.JPEG, 100);
  }

  @Override
  public Resource transform(Resource resource, Options options) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Bitmap bitmap = (Bitmap) resource.get();
    bitmap.compress(this.format, this.quality, out);
    // The input resource is recycled as soon as its pixels are compressed, so callers must not
    // touch it after transform returns.
    resource.recycle();
    return new BytesResource(out.toByteArray());
  }
}
