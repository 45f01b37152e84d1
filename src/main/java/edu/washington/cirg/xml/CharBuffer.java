package edu.washington.cirg.xml;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Very simple minded implementation of a buffer that automatically grows as needed.
 */
public class CharBuffer {
  /** CharBuffer logger */
  private static Log log = LogFactory.getLog(CharBuffer.class);
  
  /** Default initial size of the buffer */
  private static final int DEFAULT_SIZE = 256;
  
  /** Buffer used to store the chars */
  private java.nio.CharBuffer buf;
  
  /** Buffer increases by this much on it's next allocation */
  private int allocsize = DEFAULT_SIZE;
  
  /**
   * Constructs a new instance of a CharBuffer using the supplied size for the initial buffer 
   * allocation.
   * 
   * @param initialsize Initial size of the buffer
   */
  public CharBuffer(int initialsize) {
    // A negative size makes allocate throw IllegalArgumentException. A size of 0 is accepted, and
    // the first non-empty append then grows the buffer.
    buf = java.nio.CharBuffer.allocate(initialsize);
  }
  
  /**
   * Constructs a new CharBuffer using the default initial allocation.
   */
  public CharBuffer() {
    this(DEFAULT_SIZE);
  }
  
  /**
   * Get a copy of the portion of the buffer that currently contains data.
   * @return A copy of the portion of the buffer that currently contains data.
   */
  public char[] array() {
    char[] ret = new char[buf.position()];
    // Only the first position() chars hold data, so the rest of the backing array is left out of
    // the copy.
    System.arraycopy(buf.array(), 0, ret, 0, buf.position());
    return ret;
  }
  
  /**
   * Number of characters currently stored in the buffer.
   * @return Number of characters currently stored in the buffer
   */
  public int position() {
    return buf.position();
  }
  
  /**
   * Appends the supplied text to this buffer.
   * @param s String to append to this buffer
   * @return This buffer
   */
  public CharBuffer append(String s) {
    // A null string throws NullPointerException here.
    return append(s.toCharArray(), 0, s.length());
  }
  
  /**
   * Appends the supplied text to this buffer.
   * @param text Text to append to this buffer
   * @param start Starting offset in the text array
   * @param len Number characters to append to this buffer
   * @return This buffer
   */
  public CharBuffer append(char[] text, int start, int len) {
    // A single growth may not be enough, so grow until the text fits. Example: appending 1000
    // chars to an empty 256 buffer grows it to 512, then to 1024.
    while(buf.remaining() < len) {
      buf = realloc();
    }
    buf.put(text, start, len);
    return this;
  }

  /**
   * Reallocates the buffer to the next size.
   * @return A new CharBuffer
   */
  private java.nio.CharBuffer realloc() {
    // Grow by the current increment, which doubles after every reallocation
    int newsize = buf.capacity() + allocsize;
    allocsize *= 2;
    java.nio.CharBuffer newbuf = java.nio.CharBuffer.allocate(newsize);
    // Only the filled part is copied. The put leaves newbuf's position after the copied data, so
    // later appends continue from there.
    newbuf.put(buf.array(), 0, buf.position());
    return newbuf;
  }
}
