/*
 * Turns backslash escapes into the bytes they stand for, reading the string's bytes in the
 * platform default charset and rebuilding a String from the result. One pass of a small state
 * machine does the work: a backslash arms it, then n, r, t, a quote or a second backslash each
 * yield one byte, and three digits combine as d1*64 + d2*8 + d3. Bytes in the first case list put
 * the machine into a pass-through state for exactly one following byte.
 */
package oz.script.node;

class ByteEscapeDecoder implements Translator {

  public String translate(String expr) {
    final int OUT = -1;
    final int BACKSLASH = 0;
    final int OCTAL1 = 1;
    final int OCTAL2 = 2;
    final int PASS_THROUGH = -2;
    int state = OUT;
    int outi = 0;
    // Holds the value of a digit escape across OCTAL1 and OCTAL2. Byte arithmetic wraps, so \377
    // ends as byte -1 (0xFF).
    byte octal = '?';
    byte[] orig = expr.getBytes();
    // Decoding never lengthens the text, because every escape reads at least as many bytes as it
    // writes. An output array the size of the input is therefore always large enough.
    byte[] conv = new byte[orig.length];
    for (int i = 0; i < orig.length; i++) {
      switch (orig[i]) {
        // these bytes are copied unchanged and the byte after them is taken literally
        case -127: case -125: case -124: case -121: case -119: case -118: case -117: case -116: case -115:
        case -114: case -113: case -112: case -111: case -110: case -109: case -108: case -107: case -106:
        case -105: case -104: case -103: case -102: case -101: case -100: case -99: case -98: case -97:
        case -32: case -31: case -30: case -29: case -28: case -27: case -26: case -25: case -24:
        case -23: case -22: case -19: case -18:
          conv[outi++] = orig[i];
          state = PASS_THROUGH;
          break;
        case 0x30: case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37: case 0x38: case 0x39:
          switch (state) {
          case BACKSLASH:
            // First digit after a backslash. For example, \101 gives 64, then 64 + 0, then 65,
            // which is written as the byte for 'A'.
            octal = (byte) ((orig[i] - 0x30) * 64);
            state = OCTAL1;
            break;
          case OCTAL1:
            octal += (byte) ((orig[i] - 0x30) * 8);
            state = OCTAL2;
            break;
          case OCTAL2:
            octal += (byte) (orig[i] - 0x30);
            conv[outi++] = octal;
            state = OUT;
            break;
          case OUT:
            conv[outi++] = orig[i];
            break;
          // A digit right after a pass-through byte is copied and does not start an escape.
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            state = OUT;
            break;
          }
          break;
        case 0x22:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '"';
            break;
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            conv[outi++] = orig[i];
            break;
          case OUT:
            conv[outi++] = orig[i];
            break;
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            break;
          }
          state = OUT;
          break;
        case 0x5c:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '\\';
            state = OUT;
            break;
          // A backslash in the middle of a digit escape writes the partial value and opens a new
          // escape, so \1\n yields 64 and then 10.
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            state = BACKSLASH;
            break;
          case OUT:
            state = BACKSLASH;
            break;
          // After a pass-through byte, a backslash is kept as a literal byte and does not arm the
          // machine.
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            state = OUT;
            break;
          }
          break;
        case 0x6e:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = 10;
            break;
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            conv[outi++] = orig[i];
            break;
          case OUT:
            conv[outi++] = orig[i];
            break;
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            break;
          }
          state = OUT;
          break;
        case 0x72:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '\r';
            break;
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            break;
          case OUT:
            conv[outi++] = orig[i];
            break;
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            break;
          }
          state = OUT;
          break;
        case 0x74:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '\t';
            break;
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            conv[outi++] = orig[i];
            break;
          case OUT:
            conv[outi++] = orig[i];
            break;
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            break;
          }
          state = OUT;
          break;
        default:
          // An unrecognised escape keeps its backslash, so \x stays \x. A partial digit value is
          // written here, but the current byte is not.
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '\\';
            conv[outi++] = orig[i];
            break;
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            break;
          case OUT:
            conv[outi++] = orig[i];
            break;
          case PASS_THROUGH:
            conv[outi++] = orig[i];
            break;
          }
          state = OUT;
          break;
      }
    }
    // A backslash or an unfinished digit escape at the very end writes nothing, because the loop
    // ends without flushing the state. outi counts the bytes written.
    return new String(conv, 0, outi);
  }
}
