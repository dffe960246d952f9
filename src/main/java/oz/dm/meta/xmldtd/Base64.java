package oz.dm.meta.xmldtd;

public final class Base64 {


   private static final char[] encodeTable = new char[64];    // Array for encoding
	
   /**
    * Indexed directly by char value; isData checks the bound first so chars at or above 255 are
    * never used as indexes.
    */
   private static final byte[] decodeTable = new byte[255];   // Array for decoding
	
   static {                                            // Initialize encoding and decoding arrays

      // Initialize the decoding table to
      // invalid positions
      for (int i = 0; i < 255; i++) {
         // -1 marks characters outside the alphabet; isData relies on this value.
         decodeTable[i] = -1;
      }

      /*
       ** Character         Binary Value           Decimal Value
       **     A                  000000                   0
       **     B           ...    000001                   1
       **     C           ...    000010                   2
       **     D                  000011                   3
       **     ...                   ...                  ...
       **     W                  010110                   22
       **     X                  010111                   23
       **     Y                  011000                   24
       **     Z                  011001                   25
       */
      for (int i = 'Z'; i >= 'A'; i--) {
         decodeTable[i] = (byte) (i - 'A');
      }

      /*
       ** Character         Binary Value           Decimal Value
       **     a                  011010                   26
       **     b           ...    011011                   27
       **     c           ...    011100                   28
       **     d                  011101                   29
       **     ...                   ...                  ...
       **     w                  110000                   48
       **     x                  110001                   49
       **     y                  110010                   50
       **     z                  110011                   51
       */
      for (int i = 'z'; i >= 'a'; i--) {
         decodeTable[i] = (byte) (i - 'a' + 26);
      }

      /*
       ** Character         Binary Value           Decimal Value
       **     0                  110100                   52
       **     1           ...    110101                   53
       **     2           ...    110110                   54
       **     3                  110111                   55
       **     ...                   ...                  ...
       **     7                  111011                   59
       **     8                  111100                   60
       **     9                  111101                   61
       */
      for (int i = '9'; i >= '0'; i--) {
         decodeTable[i] = (byte) (i - '0' + 52);
      }

      // Add special characters to the decoding table
      decodeTable['+'] = 62;
      decodeTable['/'] = 63;

      /*
       ** Binary Value      Decimal Value     Character
       **     000000             0                A
       **     000001             1                B
       **     000010             2                C
       **     000011             3                D
       **     ...               ...              ...
       **     010110             22               W
       **     010111             23               X
       **     011000             24               Y
       **     011001             25               Z
       */
      for (int i = 0; i <= 25; i++) {
         encodeTable[i] = (char) ('A' + i);
      }

      /*
       ** Binary Value      Decimal Value     Character
       **     011010             26               a
       **     011011             27               b
       **     011100             28               c
       **     011101             29               d
       **     ...               ...              ...
       **     110000             48               w
       **     110001             49               x
       **     110010             50               y
       **     110011             51               z
       */
      for (int i = 26, j = 0; i <= 51; i++, j++) {
         encodeTable[i] = (char) ('a' + j);
      }

      /*
       ** Binary Value      Decimal Value     Character
       **     110100             52              0
       **     110101             53              1
       **     110110             54              2
       **     110111             55              3
       **     ...               ...              ...
       **     111011             59              7
       **     111100             60              8
       **     111101             61              9
       */
      for (int i = 52, j = 0; i <= 61; i++, j++) {
         encodeTable[i] = (char) ('0' + j);
      }

      // Special characters
      encodeTable[62] = '+';
      encodeTable[63] = '/';
   }

   protected static boolean isWhiteSpace(char c) {
      return (c == ' ' || c == '\r' || c == '\n' || c == '\t');
   }

   protected static boolean isPad(char c) {
      return (c == '=');
   }

   protected static boolean isData(char c) {
      return (c < decodeTable.length && decodeTable[c] != -1);
   }

   protected static boolean isBase64(char c) {
      return (isWhiteSpace(c) || isPad(c) || isData(c));
   }

   /**
    * Encodes a byte array into base64 String format.
    *
    * @param    array  An array containing binary data
    *
    * @return   A base64-encoded String of the supplied data
    */
   public static String encode(byte[] array) {

      if (array == null) {
         return null;
      }
		
      int bitCount = array.length * 8;

      // If empty byte-array
      if (bitCount == 0) {
         return "";
      }

		
      // Conversion occurs on 24-bit bases
      int endL = (bitCount % 24);
      // Each full 3-byte group yields 4 characters; a trailing 1 or 2 bytes (endL 8 or 16) takes
      // one more padded group, so l counts output groups, e.g. 5 bytes gives 40 bits, 1 full
      // triplet, endL 16, l = 2, 8 characters.
      int fullTriplets = (bitCount / 24);
      int l = (bitCount / 24);
      if (endL != 0) {
          l++;
      }
		
   
      // Number of lines to be printed
      int lines = (l - 1) / 19 + 1; 
      
      // The output holds exactly l groups of 4 characters with no line breaks inserted, even
      // though lines is derived in groups of 19.
      char[] outArray = new char[l * 4];

      byte b1, b2, b3;
      byte v8, v4, v2;

      byte u1, u2;
      int c = 0, d = 0; // Counters
      int encoded = 0; // Complete 3-byte groups encoded so far

      int i, ii;

      // The outer loop stops one line short, and the loop below finishes the remaining full
      // triplets; the trailing partial group is handled after both.
      for (ii = 0; ii < lines - 1; ii++) {

         for (i = 0; i < 19; i++) {
				
            b1 = array[d++];
            b2 = array[d++];
            b3 = array[d++];

            u1 = (byte) (b2 & 0xf);
            u2 = (byte) (b1 & 0x3);

            // Java bytes are signed, so >>> on a negative byte shifts the sign-extended int; the
            // XOR clears the high bits copied in, e.g. b1 = 0xFF gives 0x3F, a valid index below
            // 64.
            v2 = (byte) ((b1 & 0x80) == 0 ? b1 >>> 2 : (b1 >>> 2) ^ 0xc0);
            v4 = (byte) ((b2 & 0x80) == 0 ? b2 >>> 4 : (b2 >>> 4) ^ 0xf0);
            v8 = (byte) ((b3 & 0x80) == 0 ? b3 >>> 6 : (b3 >>> 6) ^ 0xfc);

            outArray[c++] = encodeTable[v2];
            // The second character combines the low 2 bits of b1 (as bits 4-5) with the high 4
            // bits of b2.
            outArray[c++] = encodeTable[v4 | (u2 << 4)];
            // The third character combines the low 4 bits of b2 (as bits 2-5) with the high 2 bits
            // of b3.
            outArray[c++] = encodeTable[(u1 << 2) | v8];
            outArray[c++] = encodeTable[b3 & 0x3f];

            encoded++;
         }
      }
   
      for (; encoded < fullTriplets; encoded++) {
         b1 = array[d++];
         b2 = array[d++];
         b3 = array[d++];

         u1 = (byte) (b2 & 0xf);
         u2 = (byte) (b1 & 0x3);

         v2 = (byte) ((b1 & 0x80) == 0 ? b1 >>> 2 : (b1 >>> 2) ^ 0xc0);
         v4 = (byte) ((b2 & 0x80) == 0 ? b2 >>> 4 : (b2 >>> 4) ^ 0xf0);
         v8 = (byte) ((b3 & 0x80) == 0 ? b3 >>> 6 : (b3 >>> 6) ^ 0xfc);

         outArray[c++] = encodeTable[v2];
         outArray[c++] = encodeTable[v4 | (u2 << 4)];
         outArray[c++] = encodeTable[(u1 << 2) | v8];
         outArray[c++] = encodeTable[b3 & 0x3f];

      }

      // Format supplied data into accurate base64-encoded String
      if (endL == 8) {
         b1 = array[d];
         u2 = (byte) (b1 & 0x3);
         v2 = (byte) ((b1 & 0x80) == 0 ? b1 >>> 2 : (b1 >>> 2) ^ 0xc0);
         outArray[c++] = encodeTable[v2];
         outArray[c++] = encodeTable[u2 << 4];
         outArray[c++] = '=';
         outArray[c++] = '=';
      } 
      else if (endL == 16) {
         b1 = array[d];
         b2 = array[d + 1];
         u1 = (byte) (b2 & 0xf);
         u2 = (byte) (b1 & 0x3);
         v2 = (byte) ((b1 & 0x80) == 0 ? b1 >>> 2 : (b1 >>> 2) ^ 0xc0);
         v4 = (byte) ((b2 & 0x80) == 0 ? b2 >>> 4 : (b2 >>> 4) ^ 0xf0);
         outArray[c++] = encodeTable[v2];
         outArray[c++] = encodeTable[v4 | (u2 << 4)];
         outArray[c++] = encodeTable[u1 << 2];
         outArray[c++] = '=';
      }
      
      return new String(outArray);
      
   }

   /**
    * Decodes a base64 String into a binary byte array format
    *
    * @param str    The String to extract the binary data from
    *
    * @return    The binary byte array
    */
   public static byte[] decode(String str) {

      // Fail on null String
      if (str == null) {
         return null;
      }

      // Convert String into char array
      int llen = str.length();
      // Two spare slots let removeWhiteSpace append up to two '=' pads in place.
      char[] cArray = new char[llen + 2];
		
      str.getChars(0, llen, cArray, 0);

      // Strip out whitespace
      int len = removeWhiteSpace(cArray, llen);

      // Fail if invalid byte length
      if ((len % 4) != 0) {
         return null;
      }

		
      // Number of lines to be processed
      int lines = len >>> 2;

      // Empty array
      if (lines == 0) {
         return new byte[0];
      }

		
      char in0, in1, in2, in3; // Sets of 4 characters to be decoded
      byte k0, k1, k2, k3;

      int c = 0, b = 0; // Counters
      int i = 0;

      byte[] out = new byte[(lines * 3)];

		
      // All groups but the last are decoded here and must be pure data; padding is only accepted
      // in the final group.
      for (i = 0; i < lines - 1; i++) {

         // Fail on characters outside the base64 alphabet
         if (!isData((in0 = cArray[c++])) || !isData((in1 = cArray[c++])) 
             || !isData((in2 = cArray[c++])) || !isData((in3 = cArray[c++]))) {
            return null;
         }

         k0 = decodeTable[in0];
         k1 = decodeTable[in1];
         k2 = decodeTable[in2];
         k3 = decodeTable[in3];

         out[b++] = (byte) ((k0 << 2) | (k1 >>> 4));
         // The & 0xf keeps only k2's top 4 bits after the shift, which stays correct because
         // decoded values are never negative.
         out[b++] = (byte) (((k1 & 0xf) << 4) | ((k2 >>> 2) & 0xf));
         out[b++] = (byte) ((k2 << 6) | k3);

      }

      // Fail on characters outside the base64 alphabet
      if (!isData((in0 = cArray[c++])) || !isData((in1 = cArray[c++]))) {
         return null;
      }

      k0 = decodeTable[in0];
      k1 = decodeTable[in1];
		
      in2 = cArray[c++];
      in3 = cArray[c++];
		
      if (!isData(in2) || !isData(in3)) {
         // Two pad characters: one decoded byte
         if (isPad(in2) && isPad(in3)) {
            // i equals lines - 1 after the loop, so i * 3 bytes are already decoded; the result is
            // trimmed to that plus the bytes the final group carries.
            byte[] trimmed = new byte[(i) * 3 + 1];
            System.arraycopy(out, 0, trimmed, 0, i * 3);
            trimmed[b] = (byte) ((k0 << 2) | (k1 >>> 4));

            return trimmed;
         } 
         // One pad character: two decoded bytes
         else if (isData(in2) && isPad(in3)) {
            k2 = decodeTable[in2];
            byte[] trimmed = new byte[(i) * 3 + 2];
            System.arraycopy(out, 0, trimmed, 0, i * 3);
            trimmed[b++] = (byte) ((k0 << 2) | (k1 >>> 4));
            trimmed[b] = (byte) (((k1 & 0xf) << 4) | ((k2 >>> 2) & 0xf));

            return trimmed;
         } 
         // Invalid last group
         else {
            return null;
         }
      } else {
         k2 = decodeTable[in2];
         k3 = decodeTable[in3];

         out[b++] = (byte) ((k0 << 2) | (k1 >>> 4));
         out[b++] = (byte) (((k1 & 0xf) << 4) | ((k2 >>> 2) & 0xf));
         out[b++] = (byte) ((k2 << 6) | k3);
      }

      return out;

   }

   /**
    * Strips whitespace from the characters and pads the result with '='
    *
    * @param    in    An array of characters containing a base64 encoding
    * @param    len   The length of the data inside <code>in</code>
    *
    * @return   The number of characters left in <code>in</code>, including added padding
    */
   protected static int removeWhiteSpace(char[] in, int len) {
      // Fail on null array
      if (in == null) {
         return 0;
      }

      // Remove whitespace characters
      int pos = 0;
		
      // Characters are compacted in place, so the array is both input and output and earlier
      // characters are overwritten.
      for (int i = 0; i < len; i++) {
         if (!isWhiteSpace(in[i])) {
            in[pos++] = in[i];
         }
      }

      // Missing padding is added so unpadded input still decodes; a remainder of 1 is left as is
      // and decode then rejects it.
      switch (pos % 4) {
         // Three characters in the last group: add one '=' sign
      case 3:
         in[pos++] = '=';
         break;

         // Two characters in the last group: add two '=' signs
      case 2:
         in[pos++] = '=';
         in[pos++] = '=';
         break;

      default:
         break;

      }

      return pos;
   }

}
