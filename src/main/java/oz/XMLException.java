/*
 * An OZException that adds the XML tag and line text to the toString report, each one only when it
 * is non-empty.
 */
package oz;

public class XMLException extends OZException {

    public XMLException(String s,String tag,String line,Throwable exception) {
        super(s,exception);
        this.tag = tag;
        this.line = line;
    }

    public XMLException(String tag,String line,Throwable exception) {
        super(exception);
        this.tag = tag;
        this.line = line;
    }

    /**
     * The string is stored as the tag rather than passed as the message. The stack trace of the
     * wrapped exception is printed by the OZException(Throwable) constructor.
     */
    public XMLException(String s,Throwable exception) {
        super(exception);
        tag = s;
    }

    public void setLine(String s) {
        line = s;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toString());
        if( (tag != null) && (tag.length() > 0) ) buffer.append(" Tag       : "+tag+"\n");
        if( (line != null) && (line.length() > 0) ) buffer.append(" Line      : "+line+"\n");

        return buffer.toString();
    }

    protected String tag,line;
}
