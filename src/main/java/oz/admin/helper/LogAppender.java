package oz.admin.helper;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Holds one log4j appender as an alias, a type and its attributes, read from and written back to
 * log4j properties keys of the form "log4j.appender.<alias>[.<attr>]".
 */
public class LogAppender {
	private LogAppenderHolder holder;
	private Hashtable attributes;
	private String alias;
	private String type;

	/**
	 * <code>LogAppender</code> Constructor.
	 *
	 * @param type log appender type.
	 * @param alias log appender alias.
	 */
	public LogAppender(String type, String alias) {
		attributes = new Hashtable();
		holder = new LogAppenderHolder(this);
		this.alias = alias;
		this.type = type;
	}

	/**
	 * The type is replaced by whatever parse() finds under "log4j.appender.<alias>".
	 */
	public LogAppender(String alias) {
		this("org.apache.log4j.FileAppender", alias);
	}

	public LogAppender() {
		this(null, null);
	}

	/**
	 * Requires a non-null alias. Clears the old attributes before reading, so only keys from this
	 * config remain. Example: "log4j.appender.A1.layout=X" gives attribute "layout" = "X".
	 */
	public void parse(Properties config) {
		// Check alias.
		if (alias == null) {
			throw new RuntimeException("Alias is not defined.");
		}

		// Initialize attributes.
		attributes.clear();

		// Parse a configuration.
		String appKey = "log4j.appender." + alias;
		// A missing type key throws after the attributes have already been cleared.
		type = config.getProperty(appKey);
		if (type == null) {
			throw new RuntimeException("Appender Type not defined.");
		}

		Enumeration keys = config.keys();
		// The trailing dot keeps alias "A1" from also matching keys of "A10".
		String appAttribute = appKey + ".";
		while (keys.hasMoreElements()) {
			String keyString = (String) keys.nextElement();
			if (keyString.startsWith(appAttribute)) {
				String value = config.getProperty(keyString);
				setAttribute(keyString.substring(appAttribute.length()), value);
			}
		}// end of while
	}// end of parse()

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}// end of setAttribute()

	public String getAttribute(String key) {
		return (String) attributes.get(key);
	}// end of getAttribute()

	public String getType() {
		return type;
	}// end of getType()

	public String getAlias() {
		return alias;
	}// end of getAlias()

	public void setType(String string) {
		type = string;
	}// end of setType()

	public void setAlias(String string) {
		alias = string;
	}// end of setAlias()

	/**
	 * Returns the live table, so changes made by the caller alter what save() writes.
	 */
	public Hashtable getAttributes() {
		return attributes;
	}// end of getAttributes()

	public String getLayoutType() {
		return (String) attributes.get("layout");
	}// end of getLayoutType()

	public void save(PrintWriter out) {
		out.println();
		out.println("#");
		out.println("# APPENDER : " + getAlias());
		out.println("#");

		// Save alias & appender type.
		String appKey = "log4j.appender." + alias;
		// Attribute order below follows Hashtable enumeration, not the order in which they were
		// read.
		out.println(appKey + "=" + type);

		// Save attributes.
		String appAttribute = appKey + ".";
		Enumeration keys = attributes.keys();
		while (keys.hasMoreElements()) {
			String keyString = (String) keys.nextElement();
			String value = (String) attributes.get(keyString);
			out.println(appAttribute + keyString + "=" + value);
		}
	}// end of save()

}// end of LogAppender.java
