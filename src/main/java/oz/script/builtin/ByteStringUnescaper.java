/*
 * Expands backslash escapes in a string at the byte level, using the platform default charset for
 * the conversion both ways. A byte from the listed lead set marks the next byte as the second half
 * of a double-byte character, which is copied as is even if it equals a backslash, digit or quote.
 * The escapes \n, \r, \t, \", \\ and three octal digits each become one byte, while an unknown
 * escape keeps its backslash.
 */
package oz.script.builtin;

class ByteStringUnescaper implements StringTransform { 

	public String apply(String src) {		
		final int csLEAD = -2; // previous byte was a double-byte lead byte
		final int csMDL = -1;  // plain text
		final int csBSL = 0;   // after a back slash
		final int csOCT1 = 1;  // one octal digit read
		final int csOCT2 = 2;  // two octal digits read

		int state = csMDL;
		int l = 0;
		int c = 0;
		// Holds the octal value under construction, with digits weighted 64, 8 and 1, so \101
		// yields 65. The sum is held in a byte and wraps past 127.
		byte b = (byte)'?';

		byte[] src_b = 	src.getBytes();
		// Each escape consumes at least as many bytes as it emits, so the output fits in an array
		// of the input's length.
		byte[] dest_b = new byte[src_b.length];

		for (int i = 0; i < src_b.length; i ++) {
			switch (src_b[i]) {
				case -127: case -125: case -124: case -121: //lead bytes.
				case -119: case -118: case -117: case -116: case -115:
				case -114: case -113: case -112: case -111: case -110:
				case -109: case -108: case -107: case -106: case -105:
				case -104: case -103: case -102: case -101: case -100:
				case -99: case -98: case -97:
				case -32: case -31: case -30: case -29: case -28:
				case -27: case -26: case -25: case -24: case -23:
				case -22: case -19: case -18:
					dest_b[l++] = src_b[i]; //emit.
					// A lead-set byte right after a lead byte is taken as the trailing half and
					// returns the state to plain text.
					state = (state == csLEAD) ? csMDL : csLEAD;
					break;
				case 34: //"
					switch (state) {
						case csLEAD:
						case csMDL:
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csBSL:
							dest_b[l++] = 34;
							break;
						case csOCT1:
						case csOCT2:
							dest_b[l++] = b;
							dest_b[l++] = src_b[i]; //emit.
							break;
					}
					state = csMDL;
					break;
				case 48: case 49: case 50: case 51: case 52: //digits.
				case 53: case 54: case 55: case 56: case 57: 
					switch (state) {
						case csLEAD:
							dest_b[l++] = src_b[i]; //emit.
							state = csMDL;
							break;
						case csMDL:
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csBSL:
							b = (byte)((src_b[i] - 48) * 64);
							state = csOCT1;
							break;
						case csOCT1:
							b += (byte)((src_b[i] - 48) * 8);
							state = csOCT2;
							break;
						case csOCT2:
							b += (byte)(src_b[i] - 48);
							dest_b[l++] = b;
							state = csMDL;
							break;
					}
					break;
				case 92: //back slash.
					switch (state) {
						case csLEAD:
							dest_b[l++] = src_b[i]; //emit.
							state = csMDL;
							break;
						case csMDL:
							state = csBSL;
							break;
						case csBSL:
							dest_b[l++] = 92;
							state = csMDL;
							break;
						case csOCT1:
						case csOCT2:
							// A backslash inside an unfinished octal escape emits the partial
							// value and starts a new escape, so \1\n gives byte 64 followed by a
							// newline.
							dest_b[l++] = b;
							state = csBSL;
							break;
					}
					break;
				case 110: //n
					switch (state) {
						case csLEAD:
						case csMDL:
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csBSL:
							dest_b[l++] = 10;
							break;
						case csOCT1:
						case csOCT2:
							dest_b[l++] = b;
							dest_b[l++] = src_b[i]; //emit.
							break;
					}
					state = csMDL;
					break;
				case 114: //r
					switch (state) {
						case csLEAD:
						case csMDL:
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csBSL:
							dest_b[l++] = 13;
							break;
						case csOCT1:
						case csOCT2:
						case 3:
							dest_b[l++] = b;
							break;
					}
					state = csMDL;
					break;
				case 116: //t
					switch (state) {
						case csLEAD:
						case csMDL:
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csBSL:
							dest_b[l++] = 9;
							break;
						case csOCT1:
						case csOCT2:
							dest_b[l++] = b;
							dest_b[l++] = src_b[i]; //emit.
							break;
					}
					state = csMDL;
					break;
				default:
					switch (state) {
						case csLEAD:
						case csMDL:
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csBSL:
							dest_b[l++] = 92;
							dest_b[l++] = src_b[i]; //emit.
							break;
						case csOCT1:
						case csOCT2:
							dest_b[l++] = b;
							break;
					}
					state = csMDL;
					break;
			}
		}
		// A backslash or a partial octal escape at the very end of the input emits nothing.
		return new String(dest_b, 0, l);
	}
}
