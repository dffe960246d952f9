/*
 * Implements a growable char buffer with an explicit length, used for writing strings or char
 * arrays, reading and setting single chars, extracting ranges and dropping a prefix. Capacity
 * starts at 32 and, when a write would overflow it, grows to the larger of double the current size
 * and the size needed. clear and setLength change only the length, so chars beyond it stay in the
 * array.
 */
package oz.dm.meta;

public class OZStringBuffer {
	private char value[]; 
	/**
	 * Number of valid chars; value.length is the capacity.
	 */
	private int length;

	public OZStringBuffer() {
		this.value = new char[32];		
	}
	
	/**
	 * Negative lengths are ignored. Growing pads with '\0', e.g. length 3 set to 5 adds two '\0'
	 * chars; shrinking only lowers the count.
	 */
	public void setLength(int newLength) {
		if(newLength < 0) return;
		
		if (newLength > value.length) {
			char[] newValue = new char[max(value.length << 1, newLength)];
	        System.arraycopy(value, 0, newValue, 0, length);
	        value = newValue;
		}
		if(length < newLength) {
			while(length < newLength) {
				value[length] = '\0';
				length++;	
			}
		}
		length = newLength;
	}	
	
	public int size() {
	    return length;
	}
	public void write(String str)
	{
		write(str, 0, str.length());
	}

	public void append(String str)
	{
		write(str, 0, str.length());
	}

	public void write(String str, int offset)
	{
		// Writes from offset to the end of str.
		write(str, offset, str.length() - offset);
	}
	public void write(String str, int offset, int length) {
		// Returns early only for a zero length with a non-negative offset; all other argument
		// checking is left to getChars or arraycopy.
		if ((offset >= 0) && (length >= 0) && (offset + length >= 0) && (length == 0))
			return;

		int newCount = this.length + length;
		// Growth example: capacity 32, length 30, writing 5 chars gives newCount 35, so the new
		// capacity is max(64, 35) = 64.
		if (newCount > value.length) {
			char[] newValue = new char[max(value.length << 1, newCount)];
			System.arraycopy(value, 0, newValue, 0, this.length);
			value = newValue;
		}
		str.getChars(offset, offset + length, this.value, this.length);
		this.length = newCount;
	}

	public void write(char ch[], int offset, int length) {
		if ((offset >= 0) && (length >= 0) && (offset + length >= 0) && (length == 0))
			return;

		int newCount = this.length + length;
		if (newCount > value.length) {
			char[] newValue = new char[max(value.length << 1, newCount)];
			System.arraycopy(value, 0, newValue, 0, this.length);
			value = newValue;
		}
		System.arraycopy(ch, offset, this.value, this.length, length);
		this.length = newCount;

	}
	
	@Override
	public String toString() {
		return new String(value, 0, length);
	}

	public void clear() {
		length = 0;
	}
	
	public void writeChar(char c) {
		int newCount = this.length + 1;
		if (newCount > value.length) {
			char[] newValue = new char[max(value.length << 1, newCount)];
			System.arraycopy(value, 0, newValue, 0, this.length);
			value = newValue;
		}
		value[this.length] = c;
		this.length = newCount;
	}
	public char getChar(int index){
			// Checked only against the capacity, so indexes between length and capacity return
			// stale or '\0' chars.
			return value[index];
	}
	
	public void setChar(int index, char c){
		value[index] = c;
	}
	
	public String toStringRange(int start, int end){
		// The end is exclusive, e.g. "abcdef" with (2, 4) gives "cd"; the result is empty when end
		// exceeds length or is not after start.
		if(end > length || end <= start) return "";
		
		return new String(this.value, start, end-start);
	}
	public void trimLeft(int count) {
		// A count at or above length empties the buffer; otherwise the rest is copied to the front
		// of a new array of the same capacity, e.g. length 10 and count 3 leaves 7 chars.
		if(count > this.length)
			count = this.length;
		if(count == this.length) {
			this.length = 0;
			return ;
		}
		char rest[] = new char[this.value.length];
	    System.arraycopy(this.value, count, rest, 0, this.length-count);
	    this.value = rest;
	    this.length = this.length-count;
	}

	private static int max(int a, int b) {
		return (a > b) ? a : b;
	}
}
