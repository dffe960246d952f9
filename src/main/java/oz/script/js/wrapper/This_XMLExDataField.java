/*
 * Exposes an extended XML field (OZXMLExField) to Rhino scripts: jsConstructor stores the field,
 * and the members read or write its script flag and XPath condition, and report its name, type
 * name, null state, XPath, decrypt flag and whether it is a type-2 field.
 */
package oz.script.js.wrapper;

import org.mozilla.javascript.ScriptableObject;

public class This_XMLExDataField extends ScriptableObject {


    public This_XMLExDataField() {
    }

    /**
     * Null until jsConstructor assigns it.
     */
    private oz.dm.meta.OZXMLExField xmlExField = null;

    /**
     * Return the class name.
     */
    public String getClassName() {
        return "This_XMLExDataField";
    }

    /**
     * 生成事件隐身体实例
     */
    public void jsConstructor(Object obj) {
        this.xmlExField = (oz.dm.meta.OZXMLExField) obj;
    }

    /**
     * @return boolean
     */
    public boolean jsGet_UseOZScript() {
        // The flag is kept as text: any casing of true reads as true and every other string as
        // false, while the setter always writes lowercase true or false.
        String usescript = xmlExField.getUSESCRIPT();
        return (usescript.equalsIgnoreCase("true"));
    }

    /**
     * @param useScript boolean
     */
    public void jsSet_UseOZScript(boolean useScript) {
        if (useScript == true) {
            xmlExField.setUSESCRIPT("true");
        } else {
            xmlExField.setUSESCRIPT("false");
        }
    }

    /**
     * @return String
     */
    public String jsGet_BaseXPathCondition() {
        return xmlExField.getCONDITION();
    }

    /**
     * @param baseXPathCondition String
     */
    public void jsSet_BaseXPathCondition(String baseXPathCondition) {
        xmlExField.setCONDITION(baseXPathCondition);
    }

    /**
     * @return String
     */
    public String jsFunction_GetFieldName() {
        return xmlExField.getFieldName();
    }

    /**
     * @return String
     */
    public String jsFunction_GetFieldType() {
        // The numeric field type is turned into a name by ResultSetMetaSkeleton.typeName.
        return oz.uds.ResultSetMetaSkeleton.typeName(xmlExField.getFieldType());
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_IsNull() {
        return xmlExField.isNull();
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_IsCalculatedField() {
        // True only for field type 2, the value the data-set wrappers' GetField tests when
        // choosing wrapper ID 4001.
        return (xmlExField.getType() == 2) ? true : false;
    }

    /**
     * @return String
     */
    public String jsFunction_GetXPath() {
        return xmlExField.getXPATH();
    }

    /**
     * @return boolean
     */
    public boolean jsFunction_IsDecrypt() {
        return xmlExField.IsDecrypt();
    }
}
