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
	
	public void append(char[] chars, int offset, int length) {
		if ((remain) < (length - offset)) {
			
		}
		
	}

}
