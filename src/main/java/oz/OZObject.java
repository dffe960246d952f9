/*
 * Abstract base for objects that load their attributes from a SAX AttributeList and save
 * themselves as a DOM Element. setAttr(AttributeList) passes each name/value pair to the
 * subclass's setAttr(String,String), and xmlSave calls the subclass's xmlBind. Both let an
 * OZException through and wrap any other Throwable in an AttrException carrying the object's name.
 * The other getters are defaults for subclasses to override: type ERROR, no extra properties,
 * never deleted.
 */
package oz;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.AttributeList;

public abstract class OZObject implements Cloneable,OZPersistent {

    protected String name = "";
    public static final int ERROR = -1;

    /**
     * Equality stays identity-based through Object.equals; any object that is not an OZObject is
     * rejected first.
     */
    public boolean equals(Object object) {
        if(object instanceof OZObject) {
            return super.equals(object);
        }

        return false;
    }
    public String toString() {
        return name;
    }

    public int getType() {
        return ERROR;
    }

    public String getName() {
        return name;
    }

	/**
	 * 'name' 속성값을 변경 처리하는 메소드.
	 * @param name name 속성값
	 */
	public void setName(String name) {
		this.name = name;
	}

    public String getComponentName() {
        // Returns the runtime class's fully qualified name, so each subclass reports its own.
        return getClass().getName();
    }

    public Object getETC() {
        return null;
    }

    public PropertyDescriptor[] getETCDescriptors() throws IntrospectionException {
        return null;
    }

    public PropertyDescriptor[] getOptionPropertyDescriptor() {
        return null;
    }

    public void setAttr(AttributeList attrs) throws OZException {

        // The attribute name is held outside the loop so the wrapper can name the attribute that
        // failed. A null list fails on getLength and is wrapped with a null attribute. The boolean
        // from each setAttr(String,String) is ignored.
        String attr = null;

        try {
            for(int i = 0;i < attrs.getLength();i++) {
                attr = attrs.getName(i);
                setAttr(attr,attrs.getValue(i));
            }
        }catch(OZException e){
			e.printStackTrace();
        	throw e;
        }catch(Throwable e) {
			e.printStackTrace();
        	throw new AttrException(getName(),attr,e);
        }
    }
    
    protected abstract boolean setAttr(String attrName,String attrValue) throws OZException;

    protected abstract Element xmlBind(Document xml,Element component) throws OZException;

    public final Element xmlSave(Document xml,Element component) throws OZException {
        try {
            return xmlBind(xml,component);
        }catch(OZException e) {
        	throw e;
        }catch(Throwable e) {
            // No single attribute applies here, so the attribute is null and AttrException leaves
            // that line out of its report.
            throw new AttrException(getName(),null,e);
        }
    }

	/**
	 * @return 삭제 여부를 반환한다.
	 */
    public boolean isDeleted () {
        return false;
    }
}
