import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CharArray {
	private static Log log = LogFactory.getLog(CharArray.class);
	
	char[] chars;
	int offset;
	int capacity;
	int remain;
	
	/**
	 * Starts empty, so the offset is zero and the whole capacity remains.
	 */
	public CharArray (int size) {
		capacity = size;
		offset = 0;
		remain = size;
		chars = new char[size];
	}
	
	/**
	 * Copies length chars from chars[offset] to the end of the array, growing it first when the
	 * chars do not fit in what remains.
	 */
	public void append(char[] chars, int offset, int length) {
		if (remain < length) {
			capacity = Math.max(capacity * 2, this.offset + length);
			this.chars = java.util.Arrays.copyOf(this.chars, capacity);
			remain = capacity - this.offset;
		}
		System.arraycopy(chars, offset, this.chars, this.offset, length);
		this.offset += length;
		remain -= length;
	}

}
