/*
 * Reads a whole input stream into one byte array by filling a queue of chunks that grow in size,
 * then joining them in assembleBytes. A discarding output stream is also provided. readBytes stops
 * at 2147483639 bytes and throws OutOfMemoryError if the stream holds more.
 */
package io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;

import base.Arguments;

import app.math.MathUtils;

public abstract class ByteStreams {

  public static byte[] assembleBytes(Queue<byte[]> bufs, int totalLen) {
    if (bufs.isEmpty()) {
      return new byte[0];
    } else {
      byte[] result = bufs.remove();
      if (result.length == totalLen) {
        return result;
      } else {
        int remaining = totalLen - result.length;
        result = Arrays.copyOf(result, totalLen);

        int len;
        // The last chunk is usually only partly filled, so min trims each copy to the bytes still
        // owed. For example, with totalLen 300 and chunks of 128 and 512, the second chunk gives
        // 172 bytes.
        for (int start = totalLen - remaining; remaining > 0; remaining -= len) {
          byte[] buf = bufs.remove();
          len = Math.min(remaining, buf.length);
          System.arraycopy(buf, 0, result, start, len);
          start += len;
        }

        return result;
      }
    }
  }

  public static byte[] toByteArray(InputStream in) throws IOException {
    Arguments.checkNotNull(in);
    return readBytes(in, new ArrayDeque<>(20), 0);
  }

  public static byte[] readBytes(InputStream in, Queue<byte[]> bufs, int totalLen) throws IOException {
    // The first chunk is twice the highest set bit of totalLen, clamped to 128..8192, so a
    // totalLen of 0 gives 128.
    int bufSize = Math.min(8192, Math.max(128, Integer.highestOneBit(totalLen) * 2));

    while (totalLen < 2147483639) {
      int toRead = Math.min(bufSize, 2147483639 - totalLen);
      byte[] buf = new byte[toRead];
      bufs.add(buf);

      int read;
      for (int offset = 0; offset < buf.length; offset += read) {
        read = in.read(buf, offset, buf.length - offset);
        if (read == -1) {
          return assembleBytes(bufs, totalLen);
        }

        totalLen += read;
      }

      // Chunks grow fourfold below 4096 and twofold after that, as in 128, 512, 2048, 8192, 16384,
      // and saturatedMultiply keeps the size from overflowing.
      if (bufSize < 4096) {
        bufSize = MathUtils.saturatedMultiply(bufSize, 4);
      } else {
        bufSize = MathUtils.saturatedMultiply(bufSize, 2);
      }
    }

    // One extra read tells a stream of exactly the cap size apart from one that is larger.
    if (in.read() != -1) {
      throw new OutOfMemoryError("input is too large to fit in a byte array");
    } else {
      return assembleBytes(bufs, 2147483639);
    }
  }

  public static final OutputStream NULL_OUTPUT_STREAM = new OutputStream() {
    /** Discards the specified byte. */
    @Override
    public void write(int b) {
      // Do nothing.
    }

    /** Discards the specified byte array. */
    @Override
    public void write(byte[] b) {
      Arguments.checkNotNull(b);
    }

    /** Discards the specified byte array. */
    @Override
    public void write(byte[] b, int off, int len) {
      Arguments.checkNotNull(b);
      // Bytes are dropped, and only the array and the off/len range are checked through Arguments.
      Arguments.checkPositionIndexes(off, off + len, b.length);
    }

    @Override
    public String toString() {
      return "ByteStreams.nullOutputStream()";
    }
  };

}
