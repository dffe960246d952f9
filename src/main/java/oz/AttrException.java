/*
 * An OZException that also records the component name and the attribute involved, adding each to
 * the toString report only when it is non-empty.
 */
package oz;

public class AttrException extends OZException {

    public AttrException(String s,String compName,String attr,Throwable exception) {
        super(s,exception);
        this.compName = compName;
        this.attr = attr;
    }

    /**
     * With no message, the OZException(Throwable) constructor prints the wrapped exception's stack
     * trace at once.
     */
    public AttrException(String compName,String attr,Throwable exception) {
        super(exception);
        this.compName = compName;
        this.attr = attr;
    }

    public void setCompName(String s) {
        compName = s;
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.toString());
        if( (compName != null) && (compName.length() > 0) ) buffer.append(" Name      : "+compName+"\n");
        if( (attr != null) && (attr.length() > 0) ) buffer.append(" Attribute : "+attr+"\n");

        return buffer.toString();
    }

    protected String compName,attr;
}
