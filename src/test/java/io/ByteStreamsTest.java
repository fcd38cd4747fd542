/*
 * Checks that ByteStreams.toByteArray copies a stream that ends inside its first buffer and one
 * that spans several buffers filled by capped reads. It also checks that NULL_OUTPUT_STREAM
 * accepts in-range writes but rejects bad ranges and a null array.
 */
package io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

public class ByteStreamsTest {

  /**
   * Values are (i * 31 + 7) cut to a byte, e.g. 7, 38, 69 for i = 0, 1, 2. They repeat only every
   * 256 bytes, so most lost or shifted bytes change the compared array.
   */
  static byte[] pattern(int length) {
    byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = (byte) (i * 31 + 7);
    }
    return bytes;
  }

  @Test
  public void toByteArrayReadsAStreamEndingInsideTheFirstBuffer() throws IOException {
    byte[] data = pattern(100);
    assertArrayEquals(data, ByteStreams.toByteArray(new ByteArrayInputStream(data)));
  }

  @Test
  public void toByteArrayReadsAStreamSpanningSeveralGrownBuffers() throws IOException {
    // 128 + 512 + 2048 + 8192 bytes fill four buffers; the rest lands in a fifth. The stream hands
    // out at most 1000 bytes a read, so buffers are filled in several reads.
    byte[] data = pattern(20000);
    InputStream in = new ByteArrayInputStream(data) {
      @Override
      public synchronized int read(byte[] b, int off, int len) {
        return super.read(b, off, Math.min(len, 1000));
      }
    };
    assertArrayEquals(data, ByteStreams.toByteArray(in));
  }

  @Test
  public void nullOutputStreamDiscardsButChecksItsArguments() throws IOException {
    byte[] b = new byte[10];
    ByteStreams.NULL_OUTPUT_STREAM.write(b, 2, 8);
    // Offset 10 with length 0 ends exactly at the array's end, so it is accepted, while 3 + 8 = 11
    // further down overshoots the 10-byte array.
    ByteStreams.NULL_OUTPUT_STREAM.write(b, 10, 0);

    assertThrows(IndexOutOfBoundsException.class, () -> ByteStreams.NULL_OUTPUT_STREAM.write(b, -1, 2));
    assertThrows(IndexOutOfBoundsException.class, () -> ByteStreams.NULL_OUTPUT_STREAM.write(b, 3, 8));
    assertThrows(IndexOutOfBoundsException.class, () -> ByteStreams.NULL_OUTPUT_STREAM.write(b, 3, -1));
    assertThrows(NullPointerException.class, () -> ByteStreams.NULL_OUTPUT_STREAM.write(null, 0, 0));
  }
}
