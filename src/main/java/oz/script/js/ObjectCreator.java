/*
 * Creates Java objects for scripts. GetInstance loads any class by name through reflection, while
 * GetBuiltInObject builds one of four known types from a fixed script name and records it.
 * SetGlobal checks that an object is an IBuiltInObject not already registered, then publishes it
 * into the scope under the given name. Release calls Release on every object that GetBuiltInObject
 * has recorded.
 */
package oz.script.js;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oz.script.js.builtin.common.OZBinary;
import oz.script.js.builtin.common.OZMail;
import oz.script.js.builtin.db.DBConnection;
import oz.script.js.builtin.repository.RepositoryAPI;

import org.mozilla.javascript.Scriptable;

// 자바스크립트에서 default object 와 자바 객체를 생성하기 위한 클래스 
public class ObjectCreator
{
	private Scriptable 					scope 				= null;
	private Vector						builtInObjects 	= new Vector();
	private Hashtable					globals			= new Hashtable();
	
	public ObjectCreator(Scriptable scp)
	{
		scope = scp;
	}
	
	/**
	 * Needs a public no-argument constructor; any failure, such as an unknown class, becomes an
	 * OZJavaScriptException with position 0,0.
	 */
	public Object GetInstance(String ClassName) throws OZJavaScriptException
	{
		try
		{
			Class cls = Class.forName( ClassName );
			return cls.newInstance();
		}
		catch (Exception e)
		{
			throw new OZJavaScriptException( 0, 0, e.toString() );
		}
	}
	
	// 내장된 오브젝트를 생성함 
	public Object GetBuiltInObject(String ClassName)
	{
		Object obj = null;
		
		if ( ClassName.equals("OZDBConnection" ) ) // DBConnection 클래스의 객체를 생성함
			obj = new DBConnection();
		else if( ClassName.equals( "OZRepository" ) ) // RepositoryAPI 객체를 생성함
			obj = new RepositoryAPI();
		else if ( ClassName.equals( "OZBinary" ) ) // 바이너리 (oz.script.js.builtin.common.OZBinary) 객체를 생성함 
			obj = new OZBinary();
		else if ( ClassName.equals("OZMail") ) // Mail API
			obj = new OZMail();
		
		if ( obj != null )
		{
			builtInObjects.add( obj );
			return obj;
		}
		
		// Unknown names give null and are not recorded for Release.
		return null;
	}
	
	public void SetGlobal(Object obj, String name) throws IllegalArgumentException
	{
		// Hashtable.contains checks values, so one object cannot be registered under two names;
		// that case reuses the same message.
		if ( !(obj instanceof IBuiltInObject) || globals.contains(obj) )
			throw new IllegalArgumentException( name + "(" + obj + ") is not a instance of IBuiltInObject" );
		globals.put( name, obj );
		
		scope.put(name, scope, obj);
	}
	
	public void Release()
	{
		for (Enumeration e = builtInObjects.elements(); e.hasMoreElements() ;)
			((IBuiltInObject)e.nextElement()).Release();
	}

}
