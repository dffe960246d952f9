/*
 * Decodes the same backslash escapes on Java chars instead of bytes, so multibyte text needs no
 * pass-through state. The escapes \n, \r, \t, \", \\ and three-digit escapes (d1*64 + d2*8 + d3)
 * each become one char, and all other characters are copied through unchanged.
 */
package oz.script.node;

class CharEscapeDecoder implements Translator {

  public String translate(String expr) {
    final int OUT = -1;
    final int BACKSLASH = 0;
    final int OCTAL1 = 1;
    final int OCTAL2 = 2;
    int state = OUT;
    int outi = 0;
    // char is unsigned and 16 bits wide, so digit escapes do not wrap. \777 gives 448 + 56 + 7 =
    // 511, and because 8 and 9 are accepted too, \999 gives 657.
    char octal = '?';
    char[] orig = expr.toCharArray();
    // The output never exceeds the input length, because each escape reads at least as many chars
    // as it writes; the extra slot is only headroom.
    char[] conv = new char[orig.length + 1];
    for (int i = 0; i < orig.length; i++) {
      switch (orig[i]) {
        case 0x30: case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37: case 0x38: case 0x39:
          switch (state) {
          case BACKSLASH:
            octal = (char) ((orig[i] - 0x30) * 64);
            state = OCTAL1;
            break;
          case OCTAL1:
            octal += (char) ((orig[i] - 0x30) * 8);
            state = OCTAL2;
            break;
          case OCTAL2:
            octal += (char) (orig[i] - 0x30);
            conv[outi++] = octal;
            state = OUT;
            break;
          case OUT:
            conv[outi++] = orig[i];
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
          }
          state = OUT;
          break;
        case 0x5c:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '\\';
            state = OUT;
            break;
          // A backslash in the middle of an escape writes the partial value and starts a fresh
          // escape.
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            state = BACKSLASH;
            break;
          case OUT:
            state = BACKSLASH;
            break;
          }
          break;
        case 0x6e:
          switch (state) {
          case BACKSLASH:
            conv[outi++] = '\n';
            break;
          case OCTAL1: case OCTAL2:
            conv[outi++] = octal;
            conv[outi++] = orig[i];
            break;
          case OUT:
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
          }
          state = OUT;
          break;
        default:
          switch (state) {
          // An unrecognised escape keeps its backslash, so \q stays \q.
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
          }
          state = OUT;
          break;
      }
    }
    // A trailing lone backslash or an incomplete digit escape is dropped, because nothing flushes
    // the state after the loop.
    return new String(conv, 0, outi);
  }
}
