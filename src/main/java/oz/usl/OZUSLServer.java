/*
 * Abstract per-request server hook: a caller stores the servlet request and response, the client
 * IP and the request class name and function type on an instance, and subclasses supply
 * initialize() and the wrapping of raw data streams into secure streams. Two OZAttributeList maps
 * carry parameters: getClientParameter returns params_from_client and getServerParameter returns
 * params_to_client. setClientParameter overwrites params_to_client. check returns an empty string
 * unless a subclass overrides it. Fields are plain members with no synchronization.
 */
package oz.usl;

import com.ralreto.log4oz.OZLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oz.cp.message.OzcmException;
import oz.framework.log.OZLogManager;
import oz.util.OZAttributeList;
import oz.version.OZSERVERFRAMEWORKVER;

public abstract class OZUSLServer
{
	/**
	 * Shared by every subclass; the category is the framework log version prefix followed by
	 * ".server".
	 */
	public static OZLog cat = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer()+".server");
	public HttpServletRequest  http_request = null;
	public HttpServletResponse http_response = null;
	public String client_ip;
	public String report_name;
	public OZAttributeList params_from_client;
	public OZAttributeList params_to_client;

	/**
	 * Both lists start empty, so the two getters return non-null lists until a public field is
	 * reassigned.
	 */
	public OZUSLServer()
	{
		params_from_client = new OZAttributeList();
		params_to_client = new OZAttributeList();
	}

	public void setHttpRequest( HttpServletRequest req )  { http_request = req; }
	public void setHttpResponse( HttpServletResponse res ) { http_response = res; }

	public void setClientIP(String p_client_ip)
	{
		client_ip = p_client_ip;
	}

	public OZAttributeList getServerParameter()
	{
		return params_to_client;
	}

	public OZAttributeList getClientParameter()
	{
		return  params_from_client;
	}

	/**
	 * Fills params_to_client, the list getServerParameter returns, not params_from_client: it
	 * recreates the list if null, empties it, then copies each pair of p_pl in order. A null p_pl
	 * leaves it empty, because putAll ignores null.
	 */
	public void  setClientParameter( OZAttributeList p_pl )
	{
		if( params_to_client == null )
			params_to_client = new OZAttributeList();

		params_to_client.clear();
		params_to_client.putAll( p_pl );
	}

	public abstract void initialize() throws OzcmException;
	/**
	 * The base class never calls these or initialize itself; callers decide when they run.
	 */
	public abstract InputStream  createSecureInputStream( DataInputStream ds_in ) throws OzcmException;
	public abstract OutputStream createSecureOutputStream( DataOutputStream  ds_out ) throws OzcmException;

	private String     requestClassName = null;
	/**
	 * Stays -1 until setRequestFunctionType is called, and requestClassName stays null until it is
	 * set.
	 */
	private int        requestFunctionType = -1;
	///////////////////////////////////////////////////////////
	// USL application level function
	///////////////////////////////////////////////////////////

	public String check( String p_username, String p_password ) throws OzcmException { return ""; }
	public String getRequestClassName()
	{
		return requestClassName;
	}
	public void setRequestClassName(String requestClassName)
	{
		this.requestClassName = requestClassName;
	}
	public int getRequestFunctionType()
	{
		return requestFunctionType;
	}
	public void setRequestFunctionType(int requestFunctionType)
	{
		this.requestFunctionType = requestFunctionType;
	}
}
