// Stands in for the host's output buffer (not the host): keeps the last bytes written.
package de.vertico.commons.io;

import java.io.OutputStream;

public class CircularByteArrayOutputStream extends OutputStream {

  private final byte[] buffer;
  private long count;

  public CircularByteArrayOutputStream(final int size) {
    buffer = new byte[size];
  }

  @Override
  public synchronized void write(final int b) {
    buffer[(int) (count++ % buffer.length)] = (byte) b;
  }

  public synchronized byte[] toByteArray() {
    final int length = (int) Math.min(count, buffer.length);
    final byte[] bytes = new byte[length];
    for (int i = 0; i < length; i++) {
      bytes[i] = buffer[(int) ((count - length + i) % buffer.length)];
    }
    return bytes;
  }
}
