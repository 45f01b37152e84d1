/*
 * Checks that a CharArray created with capacity 4 grows to hold slices appended from non-zero
 * offsets, and that its offset, remain and capacity fields agree.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class CharArrayTest {

	@Test
	public void growsOverAppendsFromNonZeroOffsets() {
		CharArray array = new CharArray(4);
		array.append("xxab".toCharArray(), 2, 2);
		array.append("0123456".toCharArray(), 1, 5);
		array.append("--cd".toCharArray(), 2, 2);
		// The slices hold 2 + 5 + 2 = 9 characters, and "0123456" from index 1 for 5 gives
		// "12345".
		assertEquals(9, array.offset);
		assertEquals("ab12345cd", new String(array.chars, 0, array.offset));
		assertEquals(array.capacity - 9, array.remain);
		assertEquals(array.capacity, array.chars.length);
	}
}
