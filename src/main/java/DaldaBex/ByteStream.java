package DaldaBex;

import java.io.ByteArrayOutputStream;

// A growing byte buffer; getBytes() copies without draining.
class ByteStream extends ByteArrayOutputStream {

  void appendText(String text) {
    for (int i = 0; i < text.length(); i++) write(text.charAt(i));
  }

  void append(char c) {
    write(c);
  }

  // writes the decimal digits of value
  void append(int value) {
    appendText(Integer.toString(value));
  }

  void append(byte[] data, int offset, int length) {
    write(data, offset, length);
  }

  byte[] getBytes() {
    return toByteArray();
  }

  void clear() {
    reset();
  }

  byte[] getBuffer() {
    return buf;
  }

  int getLength() {
    return count;
  }
}
