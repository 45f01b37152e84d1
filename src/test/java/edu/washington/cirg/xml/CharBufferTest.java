/*
 * Appends strings and a char slice to a CharBuffer of initial size 4 and checks its position and
 * contents after it grows.
 */
package edu.washington.cirg.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CharBufferTest {

  @Test
  public void growsPastItsFirstSize() {
    CharBuffer buffer = new CharBuffer(4);
    buffer.append("abc").append("defgh").append("--xyz".toCharArray(), 2, 3);
    buffer.append("0123456789".repeat(30));
    // The appended lengths are 3 + 5 + 3 + 300 = 311.
    assertEquals(311, buffer.position());
    // The whole array equals the 311 characters, so array() returns exactly the used length.
    assertEquals("abcdefghxyz" + "0123456789".repeat(30), new String(buffer.array()));
  }
}
