/*
 * Turns a Double into text, either in the plain Double.toString form or, with flag 1, in
 * positional notation with any exponent expanded. normalizeNumber works on the text: it finds an E
 * or e, reads the exponent, moves the decimal point by shifting mantissa digits, pads zeros and
 * trims trailing zeros. execute pops the flag and then the value, and picks the form.
 */
package oz.script.builtin;

public class StrDouble extends Expression {

    public StrDouble(Environment2 env, int count) {
        super(env, count);
    }

    /**
     * Input is expected in the shape Double.toString produces: an optional minus, one digit, a
     * point, more digits and an optional exponent. "Infinity" and "NaN" contain no E or e and no
     * trailing zero, so they come back as given.
     */
    public static String normalizeNumber(String src) {
        int ePoint = src.indexOf('E');
        if (ePoint < 0) {
            ePoint = src.indexOf('e');
        }
        int exponent;

        // 指数部がない場合
        if (ePoint < 0) {
            // Without an exponent, trailing zeros are removed but one zero is kept after a bare
            // point, so "2.500" gives "2.5" and "1.0" stays "1.0".
            int i = src.length() - 1;
            while (i >= 0) {
                if (src.charAt(i) == '0') {
                    src = src.substring(0, i);
                    i --;
                }else if (src.charAt(i) == '.') {
                    src = src + "0";
                    break;
                } else {
                    break;
                }
            }
            return src;
        }

        // Accepts an explicit plus sign after the E; Integer.parseInt handles a minus sign on its
        // own.
        if (src.charAt(ePoint+1) == '+') {
            exponent = Integer.parseInt(src.substring(ePoint + 2));
        } else {
            exponent = Integer.parseInt(src.substring(ePoint + 1));
        }

        String ret = "";
        // 指数が正の場合
        if (exponent > 0) {
            ret = ret + src.charAt(0);

            // 仮数部分に”-”がある場合
            if (src.charAt(0) == '-') {
                ret = ret + src.charAt(1);
                ret = ret + src.substring(3, ePoint);
            } else {
                // Mantissa digits with the point dropped: "1.2345E7" builds "12345", and ePoint-2
                // of those digits (here 4) were after the point.
                ret = ret + src.substring(2, ePoint);
            }

            // 仮数部分に”-”がある場合
            if (src.charAt(0) == '-') {
                // Same logic as the unsigned case below, shifted by one for the leading minus:
                // "-1.5E10" becomes "-15" followed by 9 zeros.
                if ((exponent - ePoint + 3) >= 0) {
                    for (int i=0; i<(exponent - (ePoint-3)); i++) {
                        ret = ret + "0";
                    }
                } else {
                    String intPart = "";
                    String decimalPart = "";

                    intPart = ret.substring(0, exponent + 2);
                    decimalPart = ret.substring(exponent + 2, ret.length());
                    ret = intPart + "." + decimalPart;
                }
            } else {
                // When the exponent covers all fraction digits, zeros are appended: 1.2345E7 needs
                // 7-4 = 3 of them, giving "12345000".
                if ((exponent - ePoint + 2) >= 0) {
                    for (int i=0; i<(exponent - (ePoint-2)); i++) {
                        ret = ret + "0";
                    }
                } else {
                    String intPart = "";
                    String decimalPart = "";

                    // Otherwise the point goes back after exponent+1 digits, so "1.23456789E7"
                    // gives "12345678.9".
                    intPart = ret.substring(0, exponent + 1);
                    decimalPart = ret.substring(exponent + 1, ret.length());
                    ret = intPart + "." + decimalPart;
                }
            }
        }

        // 指数が0以下の場合
        else {

            // 仮数部分に”-”がある場合
            if (src.charAt(0) == '-') {
                ret = ret + "-0.";
            } else {
                ret = ret + "0.";
            }
            // Adds -exponent-1 zeros after the point: "1.0E-5" gets 4, then the digits "10", and
            // the trailing zero is cut to leave "0.00001".
            for (int i = exponent+1; i < 0; i++) {
                ret = ret + "0";
            }
            if (src.charAt(0) == '-') {
                ret = ret + src.charAt(1);
                ret = ret + src.substring(3, ePoint);
            } else {
                ret = ret + src.charAt(0);
                ret = ret + src.substring(2, ePoint);
            }
            ePoint = ret.length() - 1;
            while (ePoint >= 0) {
                if (ret.charAt(ePoint) == '0') {
                    ret = ret.substring(0, ePoint);
                    ePoint --;
                } else {
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void execute() throws ScriptException {

        getChild(0).execute();
        getChild(1).execute();

        // get arugments
        Object flag = parser.stack.pop();
        Object val  = parser.stack.pop();

        if (flag instanceof Integer) {

            if (val instanceof Double) {

                if (((Integer)flag).intValue() == 1) {

                    // Flag 1 expands the text, so 1.5E10 becomes "15000000000"; flag 0 pushes the
                    // toString form unchanged.
                    parser.stack.push(normalizeNumber(((Double)val).toString()));

                } else if (((Integer)flag).intValue() == 0) {

                    parser.stack.push(((Double)val).toString());

                } else {

                    throw new ScriptException(
                            this.line,
                            column,
                            2,
                            parser.sourceName + ":strdouble: second arguement must be 0 or 1:" + flag
                    );
                }

            } else {

                throw new ScriptException(
                        this.line,
                        column,
                        2,
                        parser.sourceName + ":strdouble: first arguement must be Double:" + val
                );
            }
        } else {

            throw new ScriptException(
                    this.line,
                    column,
                    2,
                    parser.sourceName + ":strdouble: seconde arguement must be Integer:" + flag
            );
        }
    }
}
