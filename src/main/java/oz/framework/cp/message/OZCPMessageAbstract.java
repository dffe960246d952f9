/*
 * Base for protocol messages, holding the environment each message reads and writes first, its
 * class name, service type and USL parameter lists, plus reflective lookups that turn a type code
 * into a constant name.
 */
package oz.framework.cp.message;

import java.lang.reflect.Field;

import oz.framework.cp.io.Environment;
import oz.framework.cp.message.qd.OZQDConst;
import oz.util.OZAttributeList;

abstract public class OZCPMessageAbstract {
	
	protected Environment env;
	protected String className;

	public String getClassName() {
		return className;
	}


	public void setClassName(String className) {
		this.className = className;
	}
	
	public OZCPMessageAbstract() {
		// Set before any subclass code runs, so subclasses can call env.read and env.write
		// directly.
		env = new Environment();
	}
	
	public Environment getEnvironment() {
		return env;
	}
	
	/**
	 * Returns the name of the type constant with the given value.
	 */
	public static String getTypeName(int type){
		Field[] fields = OZFrameworkConst.class.getDeclaredFields();
		return findConstantName(type,fields);		
	}
	
	public static String getQDTypeName(int type){
		Field[] fields = OZQDConst.class.getDeclaredFields();
		
		return findConstantName(type,fields);
	}
	
	/**
	 * Returns the first int field whose value equals type, as the value, " : " and the field name;
	 * with no match or any reflection error it returns just the number. The getInt argument is
	 * ignored for static fields, so one call serves both interfaces.
	 */
	private static String findConstantName(int type,Field[] fields) {
		int value = type;
		try{
		for(int i=0;i<fields.length;i++){
			if(fields[i].getType().getName().equalsIgnoreCase("int")){
			    int intValue = fields[i].getInt(OZFrameworkConst.class);
			    if(intValue == value){
			    	return value+" : "+fields[i].getName();
			    }
			}
		}
		}catch(Exception e){
			
		}
		return value+"";
	}

	OZAttributeList uslClientParameters=null;
	OZAttributeList uslServerParameters=null;
		
	public void setUSLClientParameters(OZAttributeList parameters){
		uslClientParameters = parameters;
	}
	
	public OZAttributeList getUSLClientParameters(){
		return uslClientParameters;
	}
	
	public void setUSLServerParameters(OZAttributeList parameters){
		uslServerParameters = parameters;
	}
	
	public OZAttributeList getUSLServerParameters(){
		return uslServerParameters;
	}
	
	/**
	 * Defaults to CP; the exception message switches to SOAP output when this ends with XML.
	 */
	private String serviceType = "CP";
	
	public void setServiceType(String serviceType){
		this.serviceType = serviceType;
	}
	
	public String getServiceType(){
		return this.serviceType;
	}
		
	
}
