/*
 * Splits text from a Reader into rows of string fields, decoding character references such as
 * "&lt;" and "&#9;" before any separator is seen. Each ReadString call reads and decodes chunks
 * into one growing buffer, then scans it from the position the previous call stopped at, so calls
 * must go in order on a single stream. A configurable row separator (or CR/LF when it is empty), a
 * column separator, optional double-quote handling and an optional error-row prefix decide where
 * fields end. A row that starts with the error prefix ends reading with an IOException. reSet
 * restarts the positions while keeping the settings.
 */
package oz.dm.meta;

import java.io.IOException;
import java.util.Vector;

import oz.util.StringUtil2;

public class OZStringReader {

    /**
     * Source of raw text, read in chunks of at most 1024 chars.
     */
    private java.io.Reader _reader;

    /**
     * Number of valid chars in _uget; 0 when nothing is held back.
     */
    private int _ugetlen;

    /**
     * Tail of a chunk that ends inside an unfinished reference such as "&am". It is held back and
     * placed in front of the next chunk so the reference can still be decoded whole.
     */
    private char[] _uget = new char[16];

    /**
     * Chunk buffer; its first _ugetlen slots are left free by the read so the held-back chars can
     * be copied in front.
     */
    private char[] _tmpbuf = new char[1024];

    /**
     * Decoded text of the whole stream so far; both read positions index into it, and its consumed
     * prefix is dropped once it passes 10 MiB.
     */
    private OZStringBuffer _r = new OZStringBuffer();

    /**
     * Set once input is used up or an error row has been thrown; after that ReadString only
     * returns false.
     */
    private boolean _eof;

    /**
     * Start index in _r of the field being collected.
     */
    private int _lastReadPos;

    /**
     * Index in _r of the next char to scan.
     */
    private int _currReadPos;

    // match position of the row separator; with line feed rows, 1 after a CR and 2 after a line break
    private int _sep_match_r;

    /**
     * Empty selects line-break mode, where CR, LF or CRLF ends a row.
     */
    private String _sep_r = "";

    private String _sep_c = "";

    private String _sep_e = "";

    /**
     * Quote mode: a field that starts with '"' may hold separators and line breaks, and a doubled
     * quote inside it stands for one quote.
     */
    private boolean _d;

    /**
     * When set, a row made of a single empty field is skipped instead of returned.
     */
    private boolean _ignorEmptyString;

    public OZStringReader(java.io.Reader r) {
        resetState();
        _reader = r;
    }

    /**
     * Defaults: rows end at line breaks, columns at a tab, no error prefix, quote mode and
     * empty-row skipping off.
     */
    private void resetState() {
        _sep_r = "";
        _sep_c = "\t";

        _sep_e = "";
        _eof = false;

        _lastReadPos = 0;
        _currReadPos = 0;
        _sep_match_r = 0;

        _ugetlen = 0;

        _d = false;
        _ignorEmptyString = false;
    }

    /**
     * Clears read positions, buffered text and held-back chars but keeps separators and modes.
     */
    public void reSet() {
        _r.clear();
        _eof = false;

        _lastReadPos = 0;
        _currReadPos = 0;
        _sep_match_r = 0;

        _ugetlen = 0;
    }

    public void SetQuoteProcess(boolean d) {
        _d = d;
    }

    public void SetIgnoreEmptyRow(boolean d) {
        _ignorEmptyString = d;
    }

    /**
     * "LINEFEED" selects line-break mode. Any other value is decoded with CharacterReferences, so
     * "&#10;" gives a literal LF separator matched char by char.
     */
    public void SetTokenRow(String sep) {
        if( sep.equals("LINEFEED"))
        {
            _sep_r = "";
            return;
        }
        _sep_r = sep;
        _sep_r = CharacterReferences(_sep_r);
    }

    /**
     * Line-break mode is reported as "\n", even though it also ends rows at CR.
     */
    public String GetTokenRow() {
        if (_sep_r.length() == 0)
            return "\n";
        return _sep_r;
    }

    public void SetTokenCol(String sep) {
        _sep_c = sep;
        _sep_c = CharacterReferences(_sep_c);
    }

    /**
     * A field whose text begins with this decoded prefix marks the row as an error row; an empty
     * prefix turns the check off.
     */
    public void SetErrorStart(String sep) {
        _sep_e = sep;
        _sep_e = CharacterReferences(_sep_e);
    }

    /**
     * Decodes references in a separator string; a trailing unfinished reference is appended
     * verbatim. Example: "&#9;" becomes a tab and "a&amp" stays "a&amp".
     */
    public static String CharacterReferences(String str) {
        final OZStringBuffer out = new OZStringBuffer();
        final char[] chars = str.toCharArray();
        int s = decodeReferences(chars, str.length(), out);
        if( s >= 0 )
        {
            out.append(str.substring(s));
        }

        return out.toString();
    }



    /**
     * Maps one ASCII hex digit of either case to 0..15 and anything else to -1.
     */
    private static byte hexDigit(byte b) {
        switch (b) {
            case '0' :
                return 0;
            case '1' :
                return 1;
            case '2' :
                return 2;
            case '3' :
                return 3;
            case '4' :
                return 4;
            case '5' :
                return 5;
            case '6' :
                return 6;
            case '7' :
                return 7;
            case '8' :
                return 8;
            case '9' :
                return 9;
            case 'a' :
            case 'A' :
                return 10;
            case 'b' :
            case 'B' :
                return 11;
            case 'c' :
            case 'C' :
                return 12;
            case 'd' :
            case 'D' :
                return 13;
            case 'e' :
            case 'E' :
                return 14;
            case 'f' :
            case 'F' :
                return 15;
            default :
                return -1;

        }
    }

    /**
     * Null, empty or non-numeric text gives 0, and surrounding spaces are trimmed first.
     */
    private static int parseIntSafe(String str) {
        if (str == null || str.length() == 0)
            return 0;
        try {
            return Integer.parseInt(str.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    
    /**
     * Writes chars[0..len) to out with "&lt;", "&gt;", "&amp;", "&quot;", "&#ddd;" and "&#xhhhh;"
     * decoded. Returns the index of an '&' whose reference is still open at the end, else -1;
     * chars from that index are not written. Unknown named references such as "&nbsp;" are dropped
     * entirely.
     */
    private static int decodeReferences(char[] chars, int len, OZStringBuffer out) {
        // pos is the first char not yet written to out, start is the index of the open '&' or -1,
        // and hex is 0 for a named reference, 2 after "&#" and 1 after "&#x".
        int pos = 0;
        int start = -1;
        int hex = 0;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            switch (c) {
                case '&' :
                    start = i;
                    hex = 0;
                    continue;
                case 'x' :
                case 'X' :
                    // 'x' switches to hex only directly after "&#". Elsewhere it falls through and
                    // is handled like any other char.
                    if (start >= 0 && hex == 2 && start + 2 == i) {
                        hex = 1;
                        continue;
                    }
                case '0' : // fall through
                case '1' : // fall through
                case '2' : // fall through
                case '3' : // fall through
                case '4' : // fall through
                case '5' : // fall through
                case '6' : // fall through
                case '7' : // fall through
                case '8' : // fall through
                case '9' : // fall through
                case 'a' : // fall through
                case 'A' : // fall through
                case 'b' : // fall through
                case 'B' : // fall through
                case 'c' : // fall through
                case 'C' : // fall through
                case 'd' : // fall through
                case 'D' : // fall through
                case 'e' : // fall through
                case 'E' : // fall through
                case 'f' : // fall through
                case 'F' : // fall through
                default :
                    if (hex > 0) {
                        if (hex > 1) {
                            // A decimal reference stays open for at most 7 digits; a longer run or
                            // a non-digit abandons it, and its text stays in the output unchanged.
                            if (c >= '0' && c <= '9' && i - start - 1 <= 7)
                                continue;
                        } else {
                            // A hex reference stays open for at most 4 hex digits after "&#x".
                            if (i - start - 2 <= 4
                                    && (c >= '0' && c <= '9' || c >= 'A'
                                            && c <= 'F' || c >= 'a' && c <= 'f'))
                                continue;
                        }
                        hex = 0;
                    } else {
                        // A named reference may hold at most 4 chars after '&'. For example,
                        // "&hello;" is abandoned at 'o' and copied verbatim.
                        if (start >= 0 && i - start <= 4) {
                            continue;
                        }
                    }
                    start = -1;
                    continue;
                case '#' :
                    // '#' starts a numeric reference only directly after '&'.
                    if (start >= 0 && start + 1 == i) {
                        hex = 2;
                        continue;
                    }
                    continue;
                case ';' :
                    if (start >= 0) {
                        // Plain text before the '&' is flushed, then pos skips past ';', so the
                        // reference text itself is never copied.
                        if (start > pos)
                            out.write(chars, pos, start - pos);

                        pos = i + 1;
                        if (hex == 2) {
                            // "&#;" produces nothing. Otherwise the number is cast to char,
                            // keeping its low 16 bits: "&#65;" gives 'A' and "&#65601;" also gives
                            // 'A'.
                            if (i - start - 2 > 0)
                                out.writeChar((char) parseIntSafe(new String(
                                        chars, start + 2, i - start - 2)));
                        } else if (hex == 1) {
                            if (i - start - 3 > 0) {
                                char uc = '\0';
                                String str = new String(chars, start + 3, i
                                        - start - 3);
                                // Digits are taken from the right, so with four digits "&#x00E9;"
                                // gives 0x00E9; a fifth earlier digit is never read.
                                if (str.length() > 2) {
                                    uc += (char) (hexDigit((byte) str.charAt(str
                                            .length() - 3)) * 16 * 16);

                                    if (str.length() == 4)
                                        uc += (char) (hexDigit((byte) str
                                                .charAt(0)) * 16 * 16 * 16);

                                    uc += (char) (hexDigit((byte) str
                                            .charAt(str.length() - 2)) * 16);
                                    uc += hexDigit((byte) str.charAt(str
                                            .length() - 1));
                                } else {
                                    uc += hexDigit((byte) str.charAt(str
                                            .length() - 1));
                                    if (str.length() == 2)
                                        uc += hexDigit((byte) str.charAt(0)) * 16;
                                }

                                out.writeChar(uc);
                            }
                        } else if (i - start - 1 > 1) {
                            String enc = new String(chars, start + 1, i
                                    - start - 1);
                            if (enc.equals("lt"))
                                out.writeChar('<');
                            else if (enc.equals("gt"))
                                out.writeChar('>');
                            else if (enc.equals("amp"))
                                out.writeChar('&');
                            else if (enc.equals("quot"))
                                out.writeChar('\"');
                        }
                    }
                    start = -1;
                    hex = 0;
            }
        }

        // With an open reference, output stops just before its '&' and the caller keeps chars from
        // start on.
        if (start >= 0)
            out.write(chars, pos, start - pos);
        else
            out.write(chars, pos, len - pos);
        return start;
    }

    public boolean IsEOF()
    {
        return _eof;
    }

    /**
     * Collects the fields of the next row into v as Strings and returns true, or returns false
     * with v empty when input is exhausted. Each pass of the outer loop first reads and decodes
     * one more chunk, then scans _r from _currReadPos, so the next call resumes right after the
     * previous row.
     */
    public boolean ReadString(Vector v) throws IOException {
        if (_eof) {
            v.clear();
            return false;
        }
        v.clear();
        int sep_match_c = 0;
        int sep_match_e = 0;
        // The matching and quote state below lives only for this call, which is enough because a
        // call returns only at a row end.
        boolean is_new_line = _sep_r.length() == 0;
        boolean is_d_mode = false;
        boolean err = false;
        int is_d = -1; // 1 inside quotes, 0 after a closing quote, -1 otherwise
        boolean is_2d = false;
        // Index just after the closing quote of the current quoted field, or 0 when the field had
        // none.
        int industrialD = 0;
        while (true) {
            int r = 0x0;
            // Reads after the reserved front slots so the held-back tail can be put back before
            // decoding.
            r = _reader.read(_tmpbuf, _ugetlen, _tmpbuf.length - _ugetlen);
            if (r > 0) {
                r += _ugetlen;
                if (_ugetlen > 0) {
                    System.arraycopy(_uget, 0, _tmpbuf, 0, _ugetlen);
                    _ugetlen = 0;
                }

                int s = decodeReferences(_tmpbuf, r, _r);
                if (s >= 0) {
                    // The open reference from s to r is saved for the next pass and is not yet
                    // part of _r.
                    _ugetlen = r - s;
                    if (_ugetlen > 0)
                        System.arraycopy(_tmpbuf, s, _uget, 0, _ugetlen);
                }
            } 
            
            
            else if (_ugetlen > 0) {
                // A reference still open at the end of input is kept verbatim.
                _r.write(_uget, 0, _ugetlen);
                _ugetlen = 0;
            }
            else if (_currReadPos >= _r.size()) {
                _eof = true;
                _sep_match_r = 0;
                
                // Nothing was ever scanned, so there is no last row to return.
                if (_currReadPos == 0) {
                    v.clear();
                    _lastReadPos = _currReadPos;
                    return false;
                }

                // the data left in the buffer becomes the last row
                if (industrialD > 0) {
                	String newStr = _r.toStringRange(_lastReadPos + 1, industrialD - 1);
                	if (is_2d)
                		newStr = StringUtil2.replaceAll(newStr, "\"\"", "\"");
                       v.add(newStr + _r.toStringRange(industrialD, _r.size()));
               	} else {
               			v.add(_r.toStringRange(_lastReadPos, _r.size()));
               	}
               	
            	_lastReadPos = _currReadPos;

                // The message is the row's last field without its first _sep_e.length() chars.
                if (err)
                {
                	throw new IOException(v.get(v.size() - 1).toString()
                            .substring(_sep_e.length()));
                }

                if (_ignorEmptyString && v.size() == 1 && v.get(0).toString().length() == 0) {
                    v.clear();
                    return false;
                }
                return true;
            }
            

            int sz = _r.size();
            // Scans decoded text. Reaching sz without a row end returns to the outer loop, which
            // reads the next chunk.
            while (_currReadPos < sz) {
                char tmpc = _r.getChar(_currReadPos++);

                if (_d) {
                    // First char of a field: the quote state from the previous field is cleared.
                    if (_lastReadPos == _currReadPos - 1) {
                        is_2d = false;
                        industrialD = 0;
                        if (tmpc == '\"') {
                            is_d = 1;
                            continue;
                        } else
                            is_d = -1;
                    } else {
                        // A quote inside quotes closes them. A quote right after a closing quote
                        // reopens them and marks a doubled quote.
                        if (tmpc == '\"') {
                            if (is_d == 1) {
                                is_d = 0;
                                industrialD = _currReadPos;
                            } else if (is_d == 0) {
                                is_d = 1;
                                is_2d = true;
                                continue;
                            }

                        } else {
                            // Chars inside quotes skip every separator check, so separators and
                            // line breaks there stay in the field.
                            if (is_d == 1)
                                continue;
                            is_d = -1;
                        }
                    }
                }

                if (is_new_line) {
                    switch (tmpc) {

                        case '\r' :
                        case '\n' :
                            // An LF right after the CR that ended the previous row is skipped, so
                            // CRLF counts as one break, while "\n\n" gives an empty row.
                            if (_sep_match_r == 1 && tmpc == '\n') {
                                _sep_match_r = 2;
                                _lastReadPos = _currReadPos;
                            } else {
                                sep_match_c = 0;
                                sep_match_e = 0;
                                
                                // A quoted field drops its opening and closing quote, turns ""
                                // into ", and keeps any text after the closing quote. For example,
                                // "a""b" becomes a"b and "ab"cd becomes abcd.
                                if (industrialD > 0) {
                                	String newStr = _r.toStringRange(_lastReadPos + 1, industrialD - 1);
                                	if (is_2d)
                                		newStr = StringUtil2.replaceAll(newStr, "\"\"", "\"");
                                       v.add(newStr + _r.toStringRange(industrialD,_currReadPos - 1));
                               	} else {
                               			v.add(_r.toStringRange(_lastReadPos,_currReadPos - 1));
                               	}
                               	
                                _lastReadPos = _currReadPos;

                                // Once more than 10 MiB has been consumed, the consumed text is
                                // dropped and both positions restart at 0.
                                if (_lastReadPos > 1024 * 1024 * 10) {
                                    _r.trimLeft(_lastReadPos);
                                    _currReadPos = 0;
                                    _lastReadPos = 0;
                                }

                                if (err)
                                {
                                    // Marks the stream finished so calls after the thrown error
                                    // return false.
                                    _eof = true;
                                    throw new IOException(v.get(v.size() - 1).toString()
                                            .substring(_sep_e.length()));
                                }

                                if (tmpc == '\r')
                                    _sep_match_r = 1;
                                else
                                    _sep_match_r = 2;

                                if (_ignorEmptyString && v.size() == 1 && v.get(0).toString().length() == 0) {
                                    v.clear();
                                    // The empty row is dropped, and scanning goes on with the next
                                    // char in this same call.
                                    break;
                                }
                                return true;
                            }
                            break;
                        default:
                            _sep_match_r = 0;
                           
                            break;
                    }
                } else if (tmpc == _sep_r.charAt(_sep_match_r)) {
                    _sep_match_r++;
                    if (_sep_match_r == _sep_r.length()) {
                        _sep_match_r = 0;
                        sep_match_c = 0;
                        sep_match_e = 0;
	
                        
                        
                        if (industrialD > 0) {
                        	String newStr = _r.toStringRange(_lastReadPos + 1, industrialD - 1);
                        	if (is_2d)
                        		newStr = StringUtil2.replaceAll(newStr, "\"\"", "\"");
                               v.add(newStr + _r.toStringRange(industrialD,_currReadPos - _sep_r.length()));
                       	} else {
                       			v.add(_r.toStringRange(_lastReadPos,_currReadPos - _sep_r.length()));
                       	}
                       	
                       	
                        _lastReadPos = _currReadPos;

                        if (_lastReadPos > 1024 * 1024 * 10) {
                            _r.trimLeft(_lastReadPos);
                            _currReadPos = 0;
                            _lastReadPos = 0;
                        }

                        if (err)
                        {
                            _eof = true;
                            throw new IOException(v.get(v.size() - 1).toString()
                                    .substring(_sep_e.length()));
                        }

                        if (_ignorEmptyString && v.size() == 1 && v.get(0).toString().length() == 0) {
                            v.clear();
                            break;
                        }
                        
                        
                        return true;
                    }
                } else {
                    // On a mismatch the current char is retried as the separator's first char.
                    // With separator "ab", the input "aab" still matches at its last two chars.
                    if (_sep_match_r != 0) {
                        _sep_match_r = 0;
                        if (tmpc == _sep_r.charAt(_sep_match_r)) {
                            _sep_match_r++;
                        }
                    }
                }

                // Column separator matching uses the same prefix counting. A field ends when the
                // whole separator is seen, and the separator chars are cut from it.
                if (tmpc == _sep_c.charAt(sep_match_c)) {
                    sep_match_c++;
                    if (sep_match_c == _sep_c.length()) {
                        _sep_match_r = 0;
                        sep_match_c = 0;
                        sep_match_e = 0;

                        
                        if (industrialD > 0) {
                        	String newStr = _r.toStringRange(_lastReadPos + 1, industrialD - 1);
                        	if (is_2d)
                        		newStr = StringUtil2.replaceAll(newStr, "\"\"", "\"");
                               v.add(newStr + _r.toStringRange(industrialD,_currReadPos - _sep_c.length()));
                       	} else {
                       			v.add(_r.toStringRange(_lastReadPos, _currReadPos - _sep_c.length()));
                       	}
                       	
                        _lastReadPos = _currReadPos;
	
                            if (_lastReadPos > 1024 * 1024 * 10) {
                                _r.trimLeft(_lastReadPos);
                                _currReadPos = 0;
                                _lastReadPos = 0;
                                // The loop bound must follow the shortened buffer after the trim.
                                sz = _r.size();
                            }
                            // The next field starts without a quote position.
                            industrialD = 0;
                    }
                } else {
                    if (sep_match_c != 0) {
                        sep_match_c = 0;
                        if (tmpc == _sep_c.charAt(sep_match_c)) {
                            sep_match_c++;
                        }
                    }
                }

                // The error prefix is compared only while each char sits at the same offset within
                // the current field. So "ERR:disk full" with prefix "ERR:" sets err, and the row
                // then throws "disk full".
                if (_currReadPos - _lastReadPos - 1 == sep_match_e) {
                    if (_sep_e.length() > 0) {
                        if (tmpc == _sep_e.charAt(sep_match_e)) {
                            sep_match_e++;
                            if (sep_match_e == _sep_e.length()) {

                                sep_match_e = 0;
                                err = true;
                            }
                        }
                    }
                }

            }
            
        }
    }

}
