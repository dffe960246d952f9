/*
 * Holds one serializable named string value with a type code, description and flag fields, plus
 * helpers that format an array of them on one line or print one to a stream.
 */
package oz.dm;

import java.io.PrintStream;
import java.io.Serializable;

public class Parameter implements Serializable{

    public String name;
    public String value;
    /**
     * Stays 12 unless the four-argument constructor supplies another code.
     */
    public int type = 12;
    public String desc = "";
    public String fxItemName;
    public boolean isFxParameter;
    public String frameworkURL;
    public String paramcharSet;
    public boolean isEncrypt = false;

    /**
     * Delegates with empty strings, so name and value start non-null.
     */
    public Parameter() {
        this("","");

    }

    public Parameter(String name, String value) {

        this.name = name;
        this.value = value;

    }

    public Parameter(String name, String value, int type, String description){
        this.name = name;
        this.value = value;
        this.type = type;
        this.desc = description;
    }

    public static final String toString(Parameter[] param) {
        StringBuffer buf = new StringBuffer(param.length * 20);
        // Two parameters a=1 and b=2 end as " 2{a = 1, b = 2} " with a trailing space, while an
        // empty array gives " 0{}".
        buf.append(' ').append(param.length).append('{');
        for (int i = 0; i < param.length; i++) {
            buf.append(param[i].name).append(" = ").append(param[i].value).
                append(", ");
        }
        // replace the trailing ", " separator's comma with the closing brace
        if (param.length != 0) {
            buf.setCharAt(buf.length() - 2, '}');
        }
        else {
            buf.append('}');
        }
        return buf.toString();
    }

    public void PrintInfo(PrintStream out){
        out.println("<< parameter info >>");
        out.println("param name: " + name);
        out.println("param value: " + this.value);
        out.println();
    }

}
