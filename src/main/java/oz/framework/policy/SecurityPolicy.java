package oz.framework.policy;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import oz.dm.Parameter;
import oz.framework.cp.OZCPException;
import oz.framework.cp.io.Environment;
import oz.framework.log.OZLogManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.server.OZServlet;
import oz.server.ServerException;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * The server's security policy, read from the security policy configuration file
 * (conf/spmgr.properties, PathProperties.getSecurityPolicyConfigureFileName). One policy is shared
 * by the whole server: {@link #createInstance(String)} builds it at start, {@link #getInstance()}
 * returns it.
 * <p>
 * Keys of the file (all optional; a missing file gives the defaults):
 * <ul>
 * <li>secure.level, browser.secure.level: 1 LOW, 2 MIDDLE, 3 HIGH (how much the server's info
 * pages show; default 2)</li>
 * <li>session.keys: HTTP session attributes of which one must be set for guest requests, print and
 * export</li>
 * <li>session.check.keys: the same for the server-side export service</li>
 * <li>webservice.session.keys: the same for the SOAP web service</li>
 * <li>session.token.enabled, usl.enabled, server.export.allowed: true or false</li>
 * <li>allowed.ip: IP addresses or ranges (a.b.c.d-e.f.g.h), comma separated, that may reach the
 * repository and that pass the guest session check</li>
 * <li>login.enabled (default true), multilogin.disabled (default false)</li>
 * <li>usersecurity.datafield.class, security.datafield.class: IUserSecurityDataField classes that
 * convert (decrypt) data values; security.datafield.multi: true to bind through the connection of
 * the security data field's OZDB alias</li>
 * </ul>
 */
public abstract class SecurityPolicy
{
	protected static final OZLog logger = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".SecurityPolicy");

	/** The shared policy. */
	protected static SecurityPolicy instance = null;

	/** Default values of every key, in the order getNormalizedProperties lists them. */
	private static final String[][] DEFAULTS = {
		{"secure.level", "2"},
		{"browser.secure.level", "2"},
		{"session.keys", ""},
		{"session.check.keys", ""},
		{"webservice.session.keys", ""},
		{"session.token.enabled", "false"},
		{"usl.enabled", "false"},
		{"server.export.allowed", "false"},
		{"allowed.ip", ""},
		{"login.enabled", "true"},
		{"multilogin.disabled", "false"},
		{"usersecurity.datafield.class", ""},
		{"security.datafield.class", ""},
		{"security.datafield.multi", "false"}
	};

	private String configFile;
	protected SortProperties properties = new SortProperties();

	private int secureLevel;
	private int browserSecureLevel;
	private String[] sessionKeys;
	private String[] sessionCheckKeys;
	private String[] webServiceSessionKeys;
	private long[][] allowedIpRanges;
	private IUserSecurityDataField userSecurityDataField;
	private IUserSecurityDataField securityDataField;

	/** Registered sessions: UserSession.getCombinedKey() to UserSession. */
	private Hashtable sessions = new Hashtable();

	/**
	 * Reads the policy from the given configuration file.
	 */
	protected SecurityPolicy(String configFile) throws ServerException
	{
		// The path is kept so saveProperties writes back to the same file.
		this.configFile = configFile;
		load();
	}

	/**
	 * Builds the shared policy from the configuration file and returns it.
	 */
	public static synchronized SecurityPolicy createInstance(String configFile) throws ServerException
	{
		// Each call replaces the shared policy; the previous one is not released here.
		instance = new ConfiguredPolicy(configFile);
		return instance;
	}

	/**
	 * Returns the shared policy.
	 * @throws OZCPException when the server has not built it
	 */
	public static SecurityPolicy getInstance() throws OZCPException
	{
		// A local copy makes the check and the return see the same policy.
		SecurityPolicy p = instance;
		if (p == null)
			throw new OZCPException("Security policy is not initialized.");
		return p;
	}

	/** The secure level of the TCP server's info page: 1 LOW, 2 MIDDLE, 3 HIGH. */
	public static int getSecureLevel()
	{
		SecurityPolicy p = instance;
		// Without a policy, the strictest level 3 is reported.
		return p == null ? 3 : p.secureLevel;
	}

	/** The secure level of the servlet's info pages: 1 LOW, 2 MIDDLE, 3 HIGH. */
	public static int getBrowserSecureLevel()
	{
		SecurityPolicy p = instance;
		return p == null ? 3 : p.browserSecureLevel;
	}

	/** Whether a user may log in. */
	public abstract boolean isLoginEnabled();

	/** Whether one user may hold only one session at a time. */
	public abstract boolean isMultiLoginDisabled();

	private void load() throws ServerException
	{
		SortProperties p = new SortProperties();
		// A missing file gives the defaults with no error. An existing file that cannot be read
		// fails with 10601000.
		if (configFile != null && new File(configFile).isFile()) {
			InputStream in = null;
			try {
				in = new FileInputStream(configFile);
				p.load(in);
			} catch (Exception e) {
				throw new ServerException(10601000, "SecurityPolicy", "Fail to read security policy file " + configFile, e);
			} finally {
				try { if (in != null) in.close(); } catch (Exception e) {}
			}
		} else {
			logger.info("Security policy file is not found, the defaults are used : " + configFile);
		}
		// Every listed key gets a value, so later getProperty calls on them never return null.
		for (int i = 0; i < DEFAULTS.length; i++) {
			if (p.getProperty(DEFAULTS[i][0]) == null)
				p.setProperty(DEFAULTS[i][0], DEFAULTS[i][1]);
		}
		// Everything that can fail is built before any field is set, so a failed load leaves the
		// previous policy fully in force.
		long[][] ips = parseIpRanges(p.getProperty("allowed.ip"));
		IUserSecurityDataField uf = newDataField(p.getProperty("usersecurity.datafield.class"));
		IUserSecurityDataField sf;
		try {
			sf = newDataField(p.getProperty("security.datafield.class"));
		} catch (ServerException e) {
			// The user field is already initialized, so it is released here when the second one
			// fails.
			releaseField(uf);
			throw e;
		}
		properties = p;

		// A value outside 1 to 3, or not a number, becomes 3.
		secureLevel = parseLevel(p.getProperty("secure.level"));
		browserSecureLevel = parseLevel(p.getProperty("browser.secure.level"));
		sessionKeys = split(p.getProperty("session.keys"));
		sessionCheckKeys = split(p.getProperty("session.check.keys"));
		webServiceSessionKeys = split(p.getProperty("webservice.session.keys"));
		allowedIpRanges = ips;
		userSecurityDataField = uf;
		securityDataField = sf;
	}

	private static int parseLevel(String s)
	{
		try {
			int level = Integer.parseInt(s.trim());
			return (level >= 1 && level <= 3) ? level : 3;
		} catch (Exception e) {
			return 3;
		}
	}

	private static String[] split(String s)
	{
		// Tokens are trimmed and blank ones dropped; null gives an empty array, never null.
		Vector v = new Vector();
		if (s != null) {
			String[] t = StringUtil2.tokenize(s, ",");
			for (int i = 0; i < t.length; i++)
				if (t[i].trim().length() > 0)
					v.add(t[i].trim());
		}
		return (String[]) v.toArray(new String[v.size()]);
	}

	/** Each range is {first, last}; last is 0 for a single address. */
	private static long[][] parseIpRanges(String s) throws ServerException
	{
		String[] items = split(s);
		long[][] ranges = new long[items.length][2];
		for (int i = 0; i < items.length; i++) {
			int dash = items[i].indexOf('-');
			try {
				if (dash < 0) {
					ranges[i][0] = ipToLong(items[i]);
					ranges[i][1] = 0;
				} else {
					ranges[i][0] = ipToLong(items[i].substring(0, dash).trim());
					ranges[i][1] = ipToLong(items[i].substring(dash + 1).trim());
				}
			} catch (NumberFormatException e) {
				throw new ServerException(10601001, "SecurityPolicy", "allowed.ip is wrong : " + items[i]);
			}
		}
		return ranges;
	}

	private static long ipToLong(String ip)
	{
		String[] parts = StringUtil2.tokenize(ip, ".");
		if (parts.length != 4)
			throw new NumberFormatException(ip);
		long val = 0;
		for (int i = 0; i < 4; i++)
			val = val * 256 + (Integer.parseInt(parts[i].trim()) % 256);
		return val;
	}

	private IUserSecurityDataField newDataField(String className) throws ServerException
	{
		// A blank class name turns the field off.
		if (className == null || className.trim().length() == 0)
			return null;
		try {
			// Throwable is caught, so a missing class or a failing init also becomes
			// ServerException 10601002.
			IUserSecurityDataField f = (IUserSecurityDataField) Class.forName(className.trim()).newInstance();
			f.init(logger, null, className.trim());
			return f;
		} catch (Throwable t) {
			throw new ServerException(10601002, "SecurityPolicy", "Fail to load security data field class " + className, t);
		}
	}

	/** Releases the data field classes and the sessions; the shared policy is dropped. */
	public synchronized void release()
	{
		releaseField(userSecurityDataField);
		releaseField(securityDataField);
		userSecurityDataField = null;
		securityDataField = null;
		sessions.clear();
		// The shared policy is dropped only if it is still this one, so releasing a replaced
		// policy leaves the new one in place.
		if (instance == this)
			instance = null;
	}

	private void releaseField(IUserSecurityDataField f)
	{
		if (f == null)
			return;
		try {
			f.release();
		} catch (OZUserSecurityParamterException e) {
			logger.warn("Fail to release security data field.", e);
		}
	}

	public boolean isSessionTokenEnabled()
	{
		// Only "true", in any case, turns the flag on.
		return "true".equalsIgnoreCase(properties.getProperty("session.token.enabled"));
	}

	public boolean isUslEnabled()
	{
		return "true".equalsIgnoreCase(properties.getProperty("usl.enabled"));
	}

	public boolean isServerExportAllowed()
	{
		return "true".equalsIgnoreCase(properties.getProperty("server.export.allowed"));
	}

	public String[] getSessionKeys()
	{
		return sessionKeys;
	}

	public boolean hasSessionKeys()
	{
		// load always sets sessionKeys to an array, possibly empty, never null.
		return sessionKeys.length > 0;
	}

	public String[] getSessionCheckKeys()
	{
		return sessionCheckKeys;
	}

	public String[] getWebServiceSessionKeys()
	{
		return webServiceSessionKeys;
	}

	public long[][] getAllowedIpRanges()
	{
		return allowedIpRanges;
	}

	/** Whether ip lies in one of the allowed.ip ranges; false when none is set. */
	public boolean isAllowedIp(String ip)
	{
		long v;
		try {
			// An address that does not parse is never allowed.
			v = ipToLong(ip);
		} catch (Exception e) {
			return false;
		}
		for (int i = 0; i < allowedIpRanges.length; i++) {
			long first = allowedIpRanges[i][0], last = allowedIpRanges[i][1];
			// A single address must match exactly; a range includes both of its ends.
			if (last == 0 ? v == first : (v >= first && v <= last))
				return true;
		}
		return false;
	}

	/** Whether the repository's admin account still has its initial password. */
	public boolean isDefaultAdminPassword()
	{
		try {
			return OZRepositoryAdapterFactory.getInstance().getOZRepository().getAccountInitialize();
		} catch (Exception e) {
			return false;
		}
	}

	/** Whether the session's user is an administrator of the repository. */
	public boolean checkAdmin(Object sessionId, Environment env)
	{
		try {
			return OZRepositoryAdapterFactory.getInstance().getOZRepositoryUser().isCheckAdmin(sessionId, env.getUser());
		} catch (Exception e) {
			logger.error("Fail to check the administrator.", e);
			return false;
		}
	}

	public boolean isUserSecurityDataFieldEnabled()
	{
		return userSecurityDataField != null;
	}

	public IUserSecurityDataField getUserSecurityDataField()
	{
		return userSecurityDataField;
	}

	public boolean isSecurityDataFieldEnabled()
	{
		return securityDataField != null;
	}

	public IUserSecurityDataField getSecurityDataField()
	{
		return securityDataField;
	}

	/** Whether data sets bind through the connection of the security data field's OZDB alias. */
	public boolean useMultiSecurity()
	{
		return securityDataField != null && "true".equalsIgnoreCase(properties.getProperty("security.datafield.multi"));
	}

	/** The security data field whose OZDB alias is used under multi-security. */
	public IUserSecurityDataField getSecurityPolicy()
	{
		return securityDataField;
	}

	/**
	 * Converts the values of the encrypted parameters (Parameter.isEncrypt) through the user
	 * security data field; the array is returned with its values replaced.
	 */
	public Parameter[] applySecurityPolicy(OZLog log, HttpServletRequest request, Parameter[] parameters) throws OZCPException
	{
		// Without a user security data field this does nothing. Conversion works on the given
		// array in place, and null entries are skipped.
		if (parameters == null || userSecurityDataField == null)
			return parameters;
		for (int i = 0; i < parameters.length; i++) {
			if (parameters[i] == null || !parameters[i].isEncrypt)
				continue;
			try {
				Object o = userSecurityDataField.convert(log, request, null, parameters[i].value, parameters[i].name, parameters[i].type);
				parameters[i].value = (o == null) ? null : o.toString();
			} catch (Exception e) {
				// One failing parameter stops the loop; earlier parameters are already converted.
				throw new OZCPException(10601003, "Fail to convert parameter " + parameters[i].name + " : " + e.getMessage());
			}
		}
		return parameters;
	}

	/** Registers the session that a login was given. */
	public void registerSession(int sessionId, Environment env)
	{
		UserSession s = new UserSession();
		s.setUser(env.getUser());
		s.setSessionId(String.valueOf(sessionId));
		s.setTimeStamp(System.currentTimeMillis());
		// Removing and adding happen under one lock with checkServicePolicy, so a check never sees
		// the user between the two.
		synchronized (sessions) {
			if (isMultiLoginDisabled())
				removeUserSessions(env.getUser());
			sessions.put(s.getCombinedKey(), s);
		}
	}

	/** Removes the session of a logout. */
	public void removeSession(Environment env)
	{
		sessions.remove(UserSession.combine(env.getUser(), env.getSessionID()));
	}

	private void removeUserSessions(String user)
	{
		// A user's sessions are found by the prefix user + ":::", so combined keys must start that
		// way.
		String prefix = user + ":::";
		// Hashtable's key enumeration is not fail-fast, so removing while walking throws no
		// ConcurrentModificationException.
		Enumeration e = sessions.keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			if (key.startsWith(prefix))
				sessions.remove(key);
		}
	}

	/**
	 * Refuses a request when login is disabled, or when one user may hold only one session and
	 * this request's session was replaced by a later login of the same user.
	 */
	public void checkServicePolicy(Object sessionId, String className, int type, Environment env) throws OZCPException
	{
		// Disabled login refuses every request, before the session rule is looked at.
		if (!isLoginEnabled())
			throw new OZCPException(10601004, "Login is not allowed by the security policy.");
		if (isMultiLoginDisabled() && env != null && env.getUser() != null) {
			synchronized (sessions) {
				String prefix = env.getUser() + ":::";
				boolean userHasSession = false;
				Enumeration e = sessions.keys();
				while (e.hasMoreElements()) {
					if (((String) e.nextElement()).startsWith(prefix)) {
						userHasSession = true;
						break;
					}
				}
				// A request is refused only when the user has some registered session and this one
				// is not among them. A user with none passes.
				if (userHasSession && !sessions.containsKey(UserSession.combine(env.getUser(), env.getSessionID())))
					throw new OZCPException(10601005, "The user [" + env.getUser() + "] has logged in on another session.");
			}
		}
	}

	/** Applies the HTTP session rule of guest users (session.keys, allowed.ip). */
	public void applySessionPolicy(Object sessionId, Object loginInfo, Environment env, int type,
			HttpServletRequest request, HttpServlet servlet, boolean newSession) throws OZCPException
	{
		OZServlet.guestSessionCheck(request, env, sessionKeys, logger);
	}

	/** Returns "value : NAME" of the int constant of c that has this value, or the value alone. */
	public String findConstantName(Class c, int value)
	{
		return findConstantName(new Class[] { c }, value);
	}

	/** Returns "value : NAME" of the first int constant of the classes that has this value. */
	public String findConstantName(Class[] classes, int value)
	{
		for (int c = 0; c < classes.length; c++) {
			Field[] fields = classes[c].getFields();
			for (int i = 0; i < fields.length; i++) {
				try {
					// getFields gives public fields only; a field that cannot be read is skipped,
					// and the first match wins.
					if (fields[i].getType() == int.class && Modifier.isStatic(fields[i].getModifiers())
							&& fields[i].getInt(null) == value)
						return value + " : " + fields[i].getName();
				} catch (Exception e) {
				}
			}
		}
		return String.valueOf(value);
	}

	/** Every key of the policy with its value in force. */
	public SortProperties getNormalizedProperties()
	{
		SortProperties p = new SortProperties();
		// Listed keys come first, in DEFAULTS order, then the file's extra keys; load filled the
		// defaults, so no value is null.
		for (int i = 0; i < DEFAULTS.length; i++)
			p.setProperty(DEFAULTS[i][0], properties.getProperty(DEFAULTS[i][0]));
		Vector names = properties.propertyNames();
		for (int i = 0; i < names.size(); i++) {
			String k = (String) names.elementAt(i);
			if (p.getProperty(k) == null)
				p.setProperty(k, properties.getProperty(k));
		}
		return p;
	}

	/** Writes the given properties to the policy file and reads the policy again. */
	public synchronized void saveProperties(SortProperties p) throws ServerException
	{
		// The old fields are released only after the new load succeeds; on failure they stay in
		// use.
		IUserSecurityDataField oldUser = userSecurityDataField;
		IUserSecurityDataField oldSec = securityDataField;
		OutputStream out = null;
		try {
			out = new FileOutputStream(configFile);
			p.save(out, "Security policy");
		} catch (Exception e) {
			throw new ServerException(10601006, "SecurityPolicy", "Fail to save security policy file " + configFile, e);
		} finally {
			try { if (out != null) out.close(); } catch (Exception e) {}
		}
		try {
			load();
		} catch (ServerException e) {
			// If the written file does not load, the policy still in force, defaults included, is
			// written back, and the load error is rethrown.
			out = null;
			try {
				out = new FileOutputStream(configFile);
				properties.save(out, "Security policy");
			} catch (Exception e2) {
				logger.warn("Fail to restore security policy file " + configFile, e2);
			} finally {
				try { if (out != null) out.close(); } catch (Exception e2) {}
			}
			throw e;
		}
		releaseField(oldUser);
		releaseField(oldSec);
	}

	/**
	 * The policy built by createInstance: login.enabled and multilogin.disabled are read from the
	 * file.
	 */
	private static class ConfiguredPolicy extends SecurityPolicy
	{
		ConfiguredPolicy(String configFile) throws ServerException
		{
			super(configFile);
		}

		public boolean isLoginEnabled()
		{
			// Login stays enabled for any value but "false", whereas multilogin.disabled needs
			// "true".
			return !"false".equalsIgnoreCase(properties.getProperty("login.enabled"));
		}

		public boolean isMultiLoginDisabled()
		{
			return "true".equalsIgnoreCase(properties.getProperty("multilogin.disabled"));
		}
	}
}
