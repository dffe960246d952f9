/*
 * Splits a string into tokens on any of the given delimiter characters, all at once in the
 * constructor, then hands them out in order through a cursor that resetIndex rewinds. Unlike
 * java.util.StringTokenizer, adjacent and trailing delimiters yield empty tokens, so n delimiter
 * matches give n+1 tokens.
 */
package com.ralreto.util;

/**
 * 문자열을 파싱한다.<br>
 * StringTokenizer양식을 배열로서 반환하는 고속version
 */
public class OZStringTokenizer {
	
	private String[] tokens = null;

	/**
	 * Stays -1 only until the constructor's resetIndex sets it to 0.
	 */
	private int tokenIndex = -1;
	
	public OZStringTokenizer(String str, String delim) {
		splitTokens(str, delim.toCharArray());
	}
	
	public int countTokens() {
		return tokens.length;
	}
	
	public boolean hasMoreTokens() {
		return tokenIndex < tokens.length;
	}
	
	/**
	 * Callers must check hasMoreTokens first, since the post-increment reads past the array
	 * otherwise.
	 */
	public String nextToken() {
		return tokens[tokenIndex++]; 
	}
	
	public void resetIndex() {
		tokenIndex = 0;
	}
	
	private void splitTokens(String str, char[] delim) {

		// Starts at 1 because n delimiters split the string into n+1 pieces, e.g. "a::b" gives
		// "a", "" and "b".
		int count = 1;
		
		for (int i = 0; i < str.length(); i++) {
			for (int k = 0; k < delim.length; k++) {				
				if (str.charAt(i) == delim[k]) {
					count++;
				}
			}
		}
		
		tokens = new String[count];
		int startIndex = 0;
		int tokenIndex = 0;
		for (int i = 0; i < str.length(); i++) {
			for (int k = 0; k < delim.length; k++) {				
				if (str.charAt(i) == delim[k]) {
					if (startIndex < i) {
						tokens[tokenIndex] = str.substring(startIndex, i);
					} else {
						tokens[tokenIndex] = "";
					}
					tokenIndex++;
					startIndex = i + 1;
				}
			}
		}
		
		// Stores the text after the last delimiter, or "" when the string ends with one, e.g.
		// "sa:" ends with an empty token.
		if (tokenIndex < tokens.length) {
			if (startIndex < str.length()) {
				tokens[tokenIndex] = str.substring(startIndex);
			} else {
				tokens[tokenIndex] = "";
			}
		}
		
		resetIndex(); 
	}
	
	
	public static void main(String args[]) {
		
		{
			// 구분자가 1개인 경우
			String str = "Sybase:203.0.113.67:4100::sa"; 
			
			System.out.println(str);
			OZStringTokenizer st = new OZStringTokenizer(str, ":");
			while (st.hasMoreTokens()) {
				System.out.println(">> " + st.nextToken());			
			}
			System.out.println();
		}
		
		{
			// 문자열이 구분자로 끝나는 경우
			String str = "Sybase:203.0.113.67:4100::sa:"; 
			
			System.out.println(str);
			OZStringTokenizer st = new OZStringTokenizer(str, ":");
			while (st.hasMoreTokens()) {
				System.out.println(">> " + st.nextToken());			
			}
			System.out.println();
		}
		
		{
			// 구분자가 여러개 경우		
			String str = "Sybase:203.0.113.67;4100::sa:;"; 
			
			System.out.println(str);
			OZStringTokenizer st = new OZStringTokenizer(str, ":;");
			while (st.hasMoreTokens()) {
				System.out.println(">> " + st.nextToken());			
			}

			System.out.println();			
			
			// Rewinds the cursor so the same tokens are read again without re-parsing.
			st.resetIndex();
			while (st.hasMoreTokens()) {
				System.out.println(">> " + st.nextToken());			
			}			
			System.out.println();	
		}		
	}	
}
