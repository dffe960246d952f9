/*
 * Expands backslash escapes character by character: \n, \r, \t, \", \\ and three octal digits each
 * become one character, while an unknown escape keeps both its backslash and the character. It
 * follows the same state machine as the byte-level unescaper, but works on Java chars and does no
 * double-byte tracking.
 */
package oz.script.builtin;

class CharStringUnescaper implements StringTransform { 

	public String apply(String src) {		
		final int csMDL = -1;  // plain text
		final int csBSL = 0;   // after a back slash
		final int csOCT1 = 1;  // one octal digit read
		final int csOCT2 = 2;  // two octal digits read

		int state = csMDL;
		int l = 0;
		int c = 0;
		char b = '?';

		char[] src_c = 	src.toCharArray();
		char[] dest_c = new char[src_c.length  + 1];

		for (int i = 0; i < src_c.length; i ++) {
			switch (src_c[i]) {
				case '"': //"
					switch (state) {
						case csMDL:
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csBSL:
							dest_c[l++] = '"';
							break;
						case csOCT1:
						case csOCT2:
							dest_c[l++] = b;
							dest_c[l++] = src_c[i]; //emit.
							break;
					}
					state = csMDL;
					break;
				case '0': case '1': case '2': case '3': case '4': //digits.
				case '5': case '6': case '7': case '8': case '9': 
					switch (state) {
						case csMDL:
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csBSL:
							// Octal digits are weighted 64, 8 and 1, so \101 gives 'A' (65) and
							// \012 gives a newline.
							b = (char)((src_c[i] - 48) * 64);
							state = csOCT1;
							break;
						case csOCT1:
							b += (char)((src_c[i] - 48) * 8);
							state = csOCT2;
							break;
						case csOCT2:
							b += (char)(src_c[i] - 48);
							dest_c[l++] = b;
							state = csMDL;
							break;
					}
					break;
				case '\\': //0x5c(back slash)
					switch (state) {
						case csMDL:
							state = csBSL;
							break;
						case csBSL:
							dest_c[l++] = '\\';
							state = csMDL;
							break;
						case csOCT1:
						case csOCT2:
							// A backslash inside an unfinished octal escape emits the partial
							// value and opens a new escape, so \1\t gives char 64 followed by a
							// tab.
							dest_c[l++] = b;
							state = csBSL;
							break;
					}
					break;
				case 'n': 
					switch (state) {
						case csMDL:
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csBSL:
							dest_c[l++] = '\n';
							break;
						case csOCT1:
						case csOCT2:
							dest_c[l++] = b;
							dest_c[l++] = src_c[i]; //emit.
							break;
					}
					state = csMDL;
					break;
				case 'r': 
					switch (state) {
						case csMDL:
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csBSL:
							dest_c[l++] = '\r';
							break;
						case csOCT1:
						case csOCT2:
						case 3:
							dest_c[l++] = b;
							break;
					}
					state = csMDL;
					break;
				case 't': 
					switch (state) {
						case csMDL:
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csBSL:
							dest_c[l++] = '\t';
							break;
						case csOCT1:
						case csOCT2:
							dest_c[l++] = b;
							dest_c[l++] = src_c[i]; //emit.
							break;
					}
					state = csMDL;
					break;
				default:
					switch (state) {
						case csMDL:
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csBSL:
							dest_c[l++] = '\\';
							dest_c[l++] = src_c[i]; //emit.
							break;
						case csOCT1:
						case csOCT2:
							// Any other character that ends an unfinished octal escape is replaced
							// by the partial value, so \12x gives char 80 and no x.
							dest_c[l++] = b;
							break;
					}
					state = csMDL;
					break;
			}
		}
		// A lone backslash or a partial octal escape at the end of the input produces no
		// character.
		return new String(dest_c, 0, l);
	}
}
