/*
 * Binds a report data store to an SAP system through SAPClientManager. setAttr reads the
 * connection settings from the data-source attributes, init substitutes parameters and creates the
 * ISAPConnection, and free releases the session. With useAlias, only the alias and sid are
 * substituted, and in bare standalone mode the alias properties are loaded from a file; otherwise
 * every connection field is substituted and the manager returns a session id. Result sets are
 * cached by name so later data sets can find them, and prepareDelegateInitialization hands the
 * connection to the delegate, so init must run first.
 */
package oz.dm.meta;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Hashtable;

import org.xml.sax.AttributeList;

import oz.Helper;
import oz.dm.OZBindException;
import oz.framework.db.Auth;
import oz.framework.policy.ExceptionFactory;
import oz.framework.sap.ISAPConnection;
import oz.framework.sap.SAPClientManager;
import oz.framework.sap.SAPConnection;
import oz.framework.sap.SAPResultSet;
import oz.util.StringSplitter;
import oz.server.OZServer;
import oz.server.ServerException;
import oz.udd.ISAPDelegate;
import oz.util.SortProperties;
import oz.util.StreamUtil;
import oz.util.StringUtil2;

public class OZSAPDataStore extends OZAbstractDataStore
{
	private String clientName;
	private String userName;
	private String password;
	private String language;
	private String hostName;
	private String systemNumber;
	private String[] functionList;
	private boolean useAlias = false;
	private String sapAlias;
	/**
	 * Session id passed to setValue and release: the substituted sid in alias mode, otherwise the
	 * id that SAPClientManager.getSID returns.
	 */
	private String sessionId = null;
	private boolean useParam = false;
	
	/**
	 * Result sets keyed by set name; a Hashtable rejects null keys and values, so registering
	 * either as null throws NullPointerException.
	 */
	private Hashtable resultSets = new Hashtable();
	
	private ISAPConnection connection;
	
	private String sapAliasFileName;
	private String resolvedAlias;

	/**
	 * Filled by setAttr, which falls back to the SAPALIAS value when its own attribute is empty;
	 * init compares it with the manager's session id to decide whether an existing session is
	 * reused.
	 */
	private String sid;
	
	public void init() throws OZBindException
	{
		try
		{
			SAPClientManager scm = SAPClientManager.getInstance();
			// Stays true in alias mode; in direct mode it turns false when the configured sid
			// differs, ignoring case, from the id the manager returns.
			boolean existsCP = true;
			if (useAlias)
			{
				resolvedAlias = replaceParameter(sapAlias);
				sessionId = replaceParameter(sid);			
				// The alias file is read here only in bare standalone mode, and its properties are
				// registered with the manager under the resolved alias name.
				if (OZServer.isBareStandAlone)
				{
					SortProperties sp = new SortProperties();
					BufferedInputStream bis = null;
					try
					{
						bis = new BufferedInputStream(new FileInputStream(StringUtil2.resolvePath(sapAliasFileName)));
						sp.load(bis);
						scm.loadProperties(sp, resolvedAlias);
					}
					finally
					{
						// Runs even when opening the file fails, in which case bis is still null.
						StreamUtil.closeQuietly(bis);
					}
				}
			}
			else
			{
				clientName = replaceParameter(clientName);
				userName = replaceParameter(userName);
				password = replaceParameter(password);
				language = replaceParameter(language);
				hostName = replaceParameter(hostName);
				systemNumber = replaceParameter(systemNumber);
				// sid must be non-null after substitution, because equalsIgnoreCase is called on
				// it below.
				sid = replaceParameter(sid);
				sessionId = scm.getSID(clientName, userName, password, language, hostName, systemNumber, "", "");
				if(!sid.equalsIgnoreCase(sessionId))
				{
					existsCP = false;
				}
			}
			connection = (ISAPConnection)Class.forName("").newInstance();
			// An existing session is reused only when the ids matched and the id is known; for
			// example, a sid "A" and a returned "a" count as a match, while a null sessionId goes
			// to the else branch.
			if (existsCP && sessionId != null)
			{
				connection.setValue(scm, useAlias, sessionId, clientName, userName, password, language, hostName, systemNumber);
			}
			else
			{
				
				// A SAPConnection gets the ten-argument setValue with a null session id and the
				// configured sid; other implementations get the same call as the reuse path.
				if(connection instanceof SAPConnection)
				{
					((SAPConnection)connection).setValue(scm, useAlias,null, clientName, userName, password, language, hostName, systemNumber, sid);
				}
				else
				{
					connection.setValue(scm, useAlias,sessionId, clientName, userName, password, language, hostName, systemNumber);
				}
			}
		}
		catch (Throwable t)
		{
			// Any failure, including a missing alias file or an instance that is not an
			// ISAPConnection, is logged with the ODI file and store name and rethrown as a bind
			// exception with code 10105001.
			String msg = "Fail to connect to SAP :"+t.getMessage();
			cat.error(Helper.msg(10105001, getDataModule().getODIFilename(), getName(), msg),t);
			throw ExceptionFactory.createBindException
			(10105001, getName(), msg, t);
		}
	}

	public SAPResultSet findResultSet(String setName) 
	{
		return (SAPResultSet)resultSets.get(setName);
	}

	public void registResultSet(String setName, SAPResultSet resultSet) 
	{
		resultSets.put(setName, resultSet);
	}
	
	public ISAPConnection getConnection() 
	{
		return connection;
	}

	/**
	 * Needs a successful init, because connection is null otherwise. The client manager is
	 * released only in bare standalone alias mode, the one case where init loaded properties into
	 * it; a ServerException there is logged, not thrown.
	 */
	public void free() 
	{
		connection.release(sessionId);
		if (OZServer.isBareStandAlone && useAlias)
		{
			try
			{
				SAPClientManager.getInstance().release();
			}
			catch (ServerException se)
			{
				cat.error("Error releasing bare server sap client manager. ", se);
			}
		}
	}

	public String getClientName()
	{
		return clientName;
	}
	
	public void setClientName(String val)
	{
		clientName = val;
	}

	public String getHostName()
	{
		return hostName;
	}
	
	public void setHostName(String val)
	{
		hostName = val;
	}

	public String getUserName()
	{
		return userName;
	}
	
	public void setUserName(String val)
	{
		userName = val;
	}

	public String getPassword()
	{
		return password;
	}
	
	public void setPassword(String val)
	{
		password = val;
	}

	public String getLanguage()
	{
		return language;
	}
	
	public void setLanguage(String val)
	{
		language = val;
	}
	
	public String getSystemNumber()
	{
		return systemNumber;
	}
	
	public void setSystemNumber(String val)
	{
		systemNumber = val;
	}
	
	public String[] getFunctionList()
	{
		return functionList;
	}
	
	public void setFunctionList(String[] val)
	{
		functionList = val;
	}
	
	public boolean getUseAlias()
	{
		return useAlias;
	}
	
	public void setUseAlias(boolean val)
	{
		useAlias = val;
	}

	public String getSAPAlias()
	{
		return sapAlias;
	}
	
	public void setSAPAlias(String val)
	{
		sapAlias = val;
	}
	
	/**
	 * Script events attached to this store take this value as their target id in
	 * OZScriptEvent.setParent.
	 */
	public int getJavaScriptEventID()
	{
		return 2005; 
	}
	
	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}
	
	public boolean getUseParam()
	{
		return useParam;
	}
	
	public void setUseParam(boolean val)
	{
		useParam = val;
	}

	/**
	 * Attributes missing from the list leave their fields null. USEALIAS and USEPARAM change their
	 * flags only when present and non-empty, and any value other than TRUE, ignoring case, sets
	 * them false.
	 */
	public void setAttr(AttributeList atts)
	{
		super.setAttr(atts);
		clientName = atts.getValue("CLIENTNAME");
		hostName = atts.getValue("HOSTNAME");
		userName = atts.getValue("USERNAME");
		password = atts.getValue("PASSWORD");
		language = atts.getValue("LANGUAGE");
		systemNumber = atts.getValue("SYSTEMNUMBER");
		functionList = StringSplitter.split(atts.getValue("FLIST"), "");
		String ua = atts.getValue("USEALIAS");
		if (ua != null && ua.length() != 0) useAlias = "TRUE".equalsIgnoreCase(ua);
		sapAlias = atts.getValue("SAPALIAS");
		sapAliasFileName = atts.getValue("SAPALIASFILENAME");
		
		String p = atts.getValue("USEPARAM");
		if (p != null && p.length() != 0) useParam = "TRUE".equalsIgnoreCase(p);
		
        // When parameters are not used and the password contains the marker, the text after the
        // 10-character marker is decoded; for example, "xencripted_abc" becomes
        // Auth.decode("abc").
        if (!useParam && password != null && password.indexOf("encripted_") >= 0) {
            password = password.substring(password.indexOf("encripted_") + 10);
            password = Auth.decode(password);
        }
		
		// If this attribute is empty or missing, sid falls back to the alias name.
		String key = atts.getValue("");
		if (StringUtil2.isNullOrEmpty(key))
		{
			key = sapAlias;
		}
		sid = key;
	}

	public int getODI_ClassID()
	{
		return 108;
	}
	
	
	/**
	 * init must have run first, or the delegate receives a null connection; the cast requires the
	 * delegate implementation to be an ISAPDelegate.
	 */
	public void prepareDelegateInitialization(){
		((ISAPDelegate)getDelegate().getImplementation()).setConnection(connection);
	}
}
