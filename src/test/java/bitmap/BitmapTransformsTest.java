/*
 * Checks the two bitmap transforms and who owns the source bitmap afterwards. BitmapEncoder
 * consumes and recycles it, while ResourcesTransformer only wraps it and leaves recycling to the
 * returned resource. bitmapResource's recycle really recycles the bitmap, so isRecycled shows
 * which side let it go.
 */
package bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.robolectric.RuntimeEnvironment;

import load.Options;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import resource.Resource;

@RunWith(RobolectricTestRunner.class)
public class BitmapTransformsTest {

  /** A bitmap resource, as the caller of a transform hands one in. */
  static Resource bitmapResource(Bitmap bitmap) {
    return new Resource() {
      @Override
      public Object get() {
        return bitmap;
      }

      @Override
      public void recycle() {
        bitmap.recycle();
      }
    };
  }

  static Bitmap redBitmap() {
    Bitmap bitmap = Bitmap.createBitmap(12, 7, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    return bitmap;
  }

  @Test
  public void encoderCompressesToDecodableBytesAndRecyclesTheSource() {
    BitmapEncoder jpeg = new BitmapEncoder();
    // The no-argument encoder defaults to JPEG at quality 100.
    assertEquals(Bitmap.CompressFormat.JPEG, jpeg.format);
    assertEquals(100, jpeg.quality);

    for (BitmapEncoder encoder : new BitmapEncoder[] {jpeg, new BitmapEncoder(Bitmap.CompressFormat.PNG, 50)}) {
      Bitmap source = redBitmap();
      byte[] bytes = (byte[]) encoder.transform(bitmapResource(source), new Options()).get();

      // inJustDecodeBounds reads only the header sizes, so the check proves the bytes decode to
      // 12x7 without allocating pixels.
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      assertEquals(12, bounds.outWidth);
      assertEquals(7, bounds.outHeight);
      // A PNG starts with 0x89 'P', a JPEG with 0xFF 0xD8.
      int[] magic = encoder.format == Bitmap.CompressFormat.PNG ? new int[] {0x89, 'P'} : new int[] {0xFF, 0xD8};
      // Masking with 0xFF turns the signed byte into 0..255, so 0xFF compares equal.
      assertEquals(magic[0], bytes[0] & 0xFF);
      assertEquals(magic[1], bytes[1] & 0xFF);
      // The input is recycled once compressed, so a caller must not reuse it.
      assertTrue(source.isRecycled());
    }
  }

  @Test
  public void resourcesTransformerWrapsTheBitmapAsADrawable() {
    Resources resources = RuntimeEnvironment.getApplication().getResources();
    Bitmap source = redBitmap();

    Resource drawable = new ResourcesTransformer(resources).transform(bitmapResource(source), new Options());

    BitmapDrawable shown = (BitmapDrawable) drawable.get();
    // The drawable shows the very same Bitmap, not a copy, and the bitmap stays alive until the
    // wrapper is recycled.
    assertSame(source, shown.getBitmap());
    assertFalse(source.isRecycled());
    drawable.recycle();
    assertTrue(source.isRecycled());
  }

  @Test
  public void resourcesTransformerRefusesNullResources() {
    // A null Resources is rejected at construction, not at transform time.
    assertThrows(NullPointerException.class, () -> new ResourcesTransformer(null));
  }
}
