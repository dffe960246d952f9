/*
 * Reads a sorted property set and configures the server's logging in one of two modes, chosen by
 * USE_BUILTIN_LOGGING_ENGINE. configure stores the properties and sets up the error-mail sender on
 * OZLogManager. It then either drives the BuiltinLogEngine singleton from the BUILTIN_LOGGING_*
 * keys, or configures the logger from OZLogManager through a log4j property file, a log4j XML
 * file, or per-appender "<name>.Type" entries. Every helper reads the properties field, which only
 * configure assigns, so configure must run first. Log file paths get %OZ_HOME% replaced and can be
 * moved into a subPath directory next to the configured file.
 */
package oz.framework.log;

import com.ralreto.log4oz.BuiltinLogEngine;
import com.ralreto.log4oz.IAsyncAppender;
import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IConsoleAppender;
import com.ralreto.log4oz.IDailyRollingFileAppender;
import com.ralreto.log4oz.IFileAppender;
import com.ralreto.log4oz.IRollingFileAppender;
import com.ralreto.log4oz.ISyslogAppender;
import com.ralreto.log4oz.OZAppenderSuper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Vector;

import oz.framework.db.Auth;
import oz.framework.mail.MailManager;
import oz.framework.mail.MailSender;
import oz.server.PathProperties;
import oz.util.AppenderLoader;
import oz.util.SortProperties;
import oz.util.StringUtil2;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;

public class LogConfigurator2
{
  /**
   * These keys are read only in builtin mode by configureBuiltin, except engineSwitchKey, which
   * configure reads to pick the mode.
   */
  private final String engineSwitchKey = "USE_BUILTIN_LOGGING_ENGINE";
  private final String consoleKey = "BUILTIN_LOGGING_CONSOLE";
  private final String fileKey = "BUILTIN_LOGGING_FILE";
  private final String consoleCharsetKey = "BUILTIN_LOGGING_CONSOLE.CharSet";
  private final String fileCharsetKey = "BUILTIN_LOGGING_FILE.CharSet";
  private final String fileLocationKey = "BUILTIN_LOGGING_FILE.LOCATION";
  private final String fileAppendKey = "BUILTIN_LOGGING_FILE.APPEND";
  private final String fileMaxBackupKey = "BUILTIN_LOGGING_FILE.MaxBackupIndex";
  private final String fileMaxSizeKey = "BUILTIN_LOGGING_FILE.MaxFileSize";
  private final String fileImmediateFlushKey = "BUILTIN_LOGGING_FILE.ImmediateFlush";
  private final String fileTypeKey = "BUILTIN_LOGGING_FILE.TYPE";
  private final String fileDatePatternKey = "BUILTIN_LOGGING_FILE.DatePattern";
  private final String userKey = "BUILTIN_LOGGING_USER";
  private final String userClassNameKey = "BUILTIN_LOGGING_USER.CLASSNAME";
  private final String fileMaxHistoryKey = "BUILTIN_LOGGING_FILE.MaxHistory";

  /**
   * Assigned only in configure; the property helpers dereference it, so they throw
   * NullPointerException if called before configure.
   */
  private SortProperties properties;
  /**
   * Assigned only on the non-builtin path; configurePriority and addAppender both use it.
   */
  private ICategory logger;

  /**
   *	메일 발송 설정
   */
  private void configureMail()
  {
    // A non-empty Mail.alias takes a named sender from MailManager and skips every per-key Mail
    // setting below; an unknown alias prints a message and returns before OZLogManager gets any
    // sender or filter settings.
    String alias = getProperty("Mail.alias");
    MailSender mailSender = null;
    boolean aliasDefined = !StringUtil2.isNullOrEmpty (alias);
    if (aliasDefined) {
      mailSender = MailManager.getInstance().getSender (alias);
      if (null == mailSender) {
        System.out.println ("Failed to resolve mail configuration via alias; " + alias);
        return;
      }

    }
    else {
      // Without an alias a new sender is built from the individual Mail.* keys, and Mail.active is
      // passed straight to its constructor.
      String useMailSender = getProperty("Mail.active");		//mail 사용
      mailSender = new MailSender (useMailSender, "untitled");
      try {
        mailSender.setEnableSSL ("true".equalsIgnoreCase (getProperty("Mail.EnableSSL")));
        mailSender.setHost(getProperty("Mail.SMTPServer"));		//SMTP 서버 주소
        mailSender.setPort(getProperty("Mail.SMTPServerPort"));	//SMTP PORT
        mailSender.setUserId(getProperty("Mail.SMTPUserID"));		//사용자 설정
        mailSender.setPassword(getProperty("Mail.SMTPUserPassword"));	//패스워드 설정
        mailSender.setFromAddress(getProperty("Mail.fromSend"));	//송신자 설정
        mailSender.addRecipients(1, getProperty("Mail.toSend"));	//수신자 설정

        // Encrypted credentials, when present, override the plain values set just above; element 1
        // of the array from Auth.denc becomes the value.
        String encryptedId = getProperty ("Mail.SMTPUserID_encrypted");
        if (!StringUtil2.isNullOrEmpty (encryptedId)) {
          String[] authenticationArray = Auth.denc (encryptedId);
          mailSender.setUserId (authenticationArray[1]);
        }
        String encryptedPassword = getProperty ("Mail.SMTPUserPassword_encrypted");
        if (!StringUtil2.isNullOrEmpty (encryptedPassword)) {
          String[] authenticationArray = Auth.denc (encryptedPassword);
          mailSender.setPassword (authenticationArray[1]);
        }
        // Missing or non-numeric values fall back to 5 retries and a retry period of 30.
        mailSender.setRetryCount (this.getIntProperty("Mail.SendRetryCount", 5));

        mailSender.setRetryPeriod (this.getIntProperty ("Mail.SendRetryPeriodTime", 30));

        mailSender.setSubjectPrefix (this.getProperty ("Mail.PrefixSubjectMessage"));

      }
      catch (Throwable t) {
        // Any failure while filling the sender, for example from Auth.denc, still installs the
        // partly set sender below, but marked inactive.
        System.out.println("Failed to set up mail configuration; " + t.getLocalizedMessage());
        mailSender.setActive (false);
      }
    }
    OZLogManager.setMailSender(mailSender);
    OZLogManager.setMailFilterType (this.getPropertyOrDefault("Mail.FilterType", ""));

    // The service-code filter is tokenized on commas into ints; if that throws, the filter becomes
    // an empty array instead of failing configuration.
    String s = this.getPropertyOrDefault("Mail.FilterServiceCode", "");
    try {
      OZLogManager.setMailFilterServiceCode (StringUtil2.tokenizeInts(s, ","));
    }
    catch (Throwable t) {
      OZLogManager.setMailFilterServiceCode (new int[0]);
    }
  }

  /**
   * Returns true when the builtin engine was configured. Mail is set up first in both modes. In
   * the other mode a named property file wins over an XML file, and only when neither is named are
   * Priority and the per-name appenders read from props.
   */
  public boolean configure(SortProperties props, String subPath) throws UnsupportedEncodingException
  {
    properties = props;

    boolean builtin = false;
   
    // Only the text true, in any case, selects builtin; a missing key gives null and selects the
    // other path.
    if ("TRUE".equalsIgnoreCase((String)properties.get(this.engineSwitchKey)))
        builtin = true;
    
    this.configureMail();
    if (builtin)
    {
      configureBuiltin(subPath);
    }
    else {
    	// Only this path calls setBuiltinLoggin; the builtin path does not.
    	OZLogManager.setBuiltinLoggin(builtin);
      logger = (ICategory) OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());

      String advancedPropertyFile = getProperty("UseAdvancedPropertyFile");
      if ((advancedPropertyFile != null) && (!advancedPropertyFile.equals("")))
      {
        configurePropertyFile(advancedPropertyFile);
      }
      else {
        String advancedXmlFile = getProperty("UseAdvancedXMLFile");
        if ((advancedXmlFile != null) && (!advancedXmlFile.equals("")))
        {
          configureXmlFile(advancedXmlFile);
        }
        else {
          configurePriority();

          String[] appenderNames = getAppenderNames();

          for (int i = 0; i < appenderNames.length; i++) {
            // MAIL 항목은 appender로 등록하지 않는다.
            if(appenderNames[i].equalsIgnoreCase("MAIL"))continue;
            // addAppender throws IllegalArgumentException for a missing or unknown type, which
            // stops the loop and propagates out of configure.
            addAppender (appenderNames[i], subPath);
          }
        }
      }
    }
    return builtin;
  }

  /**
   * Reads every BUILTIN_LOGGING_* setting with its default and publishes the rolling type and date
   * suffix to OZLogManager. It then rebuilds the BuiltinLogEngine: reset and removeAllAppenders
   * run first, before the priority and any console, file or user appender is added.
   */
  private void configureBuiltin(String subPath)
    throws UnsupportedEncodingException
  {
    String out = "";
    // Priority is mandatory here as well; when it is absent, requireProperty throws
    // IllegalArgumentException with an empty location in its message.
    String priority = requireProperty(out, "Priority");
    boolean console = getBooleanProperty(consoleKey);
    boolean file = getBooleanProperty(fileKey);
    // The default is %OZ_HOME%/logs/server_oz.log. The token is replaced here, and the path goes
    // through replaceOZHOME and normalization again before use.
    String fileLocation = getPathProperty(fileLocationKey, "%OZ_HOME%/logs/server_oz.log");
    boolean fileAppend = getBooleanProperty(fileAppendKey);
    int maxBackup = getIntProperty(fileMaxBackupKey, 5);
    // MaxFileSize goes through StringUtil2.parseSizeFallback with "10MB" as the fallback text.
    long maxSize = StringUtil2.parseSizeFallback(properties.getProperty(fileMaxSizeKey), "10MB");
    boolean immediateFlush = getBooleanProperty(fileImmediateFlushKey);
    String consoleCharset = getPropertyOrDefault(this.consoleCharsetKey, "");
    String fileCharset = getPropertyOrDefault(this.fileCharsetKey, "");
    // Only DailyRollingFile, in any case, picks the daily appender below; every other value,
    // including a misspelling, gets the size-based rolling appender.
    String rollingType = getPropertyOrDefault(this.fileTypeKey,"RollingFile").trim();

    // The pattern is forced to begin with the quoted dot, so yyyy-MM-dd becomes '.'yyyy-MM-dd, and
    // OZLogManager derives the suffix flag from that prefixed form.
    String datePattern = getPropertyOrDefault(this.fileDatePatternKey,"'.'yyyy-MM-dd").trim();
    if (!datePattern.startsWith("'.'"))
      datePattern = "'.'" + datePattern;

    String datePatternSuffix = OZLogManager.getDatePatternFlag(datePattern);

    // MaxHistory defaults to 0 and is capped at 1000; a negative value passes through unchanged.
    int maxHistory = getIntProperty(fileMaxHistoryKey,0);
    if(maxHistory > 1000)maxHistory = 1000;
    // The raw configured type is published here, and is overwritten with the canonical name when
    // the file appender is enabled.
    OZLogManager.setRollingType(rollingType);
    OZLogManager.setDatePattern(datePatternSuffix);
    BuiltinLogEngine configurator = BuiltinLogEngine.getInstance();
    configurator.reset();
    configurator.removeAllAppenders();
    configurator.setPriority(priority);
    if (console)
    {
      configurator.addConsoleAppender(consoleCharset);
    }
    if (file)
    {
      if (maxBackup < 0)
        maxBackup = 0;

      String path = PathNormalizer.normalize(PathProperties.getInstance().replaceOZHOME(fileLocation));
     
      // subPath must not be null; pass "" for none. A non-empty subPath inserts one directory
      // before the file name, so logs/server_oz.log with subPath node1 becomes
      // logs/node1/server_oz.log. A path with no '/' uses '.', so server.log becomes
      // ./node1/server.log.
      if (!subPath.equals("")) {
    	  
    	  String fileName = path.substring(path.lastIndexOf("/") + 1);
          path = (path.lastIndexOf("/") < 0 ? "." : path.substring(0,path.lastIndexOf("/")))+"/" + subPath + "/" + fileName;
      }
      
      
      // Missing parent directories are created first; the result of mkdirs is not checked.
      File fileLogDir = new File(path).getParentFile();
      
      if ( fileLogDir != null && !fileLogDir.exists() ) {
			fileLogDir.mkdirs();
	   }

      if(rollingType.equalsIgnoreCase("DailyRollingFile")){
        configurator.addDailyRollingFileAppender(path, fileAppend, datePatternSuffix, immediateFlush, fileCharset, maxHistory);
        OZLogManager.setRollingType("DailyRollingFile");
      }else{
        configurator.addRollingFileAppender(path, fileAppend, maxBackup, maxSize, immediateFlush, fileCharset);
        OZLogManager.setRollingType("RollingFile");
      }
    }
    // A user appender is added only when BUILTIN_LOGGING_USER is true and a class name is given.
    // Its errors are printed and do not stop configuration.
    if (getBooleanProperty(userKey))
    {
      String newClass = getPropertyOrDefault(userClassNameKey, "");
      if ((newClass != null) && (!newClass.equals("")))
        try {
          configurator.addUserAppender(newClass, properties);
          System.out.println("User Defined Logging Appender success.");
        } catch (Exception e) {
          System.out.println("User Defined Logging Appender error : " + e.getLocalizedMessage());
        }
    }
  }
  
  /**
   * property 파일로 설정한다.
   * @param propertyFile
   */
  private void configurePropertyFile(String propertyFile)
  {
    // Finds log4j's PropertyConfigurator by reflection, so log4j is needed only at run time, and
    // calls its static configure(String). For a static method the receiver passed to invoke is
    // ignored. Every failure, including a missing class, is swallowed without a message.
    try
    {
      Class clazz = Class.forName("org.apache.log4j.PropertyConfigurator");
      Method method = clazz.getDeclaredMethod("configure", new Class[] { String.class });
      if (method != null)
        method.invoke(clazz, new Object[] { propertyFile });
    } catch (Throwable t) {
    }
  }
  
  /**
   * XML 파일로 설정한다.
   * @param xmlFile
   */
  private void configureXmlFile(String xmlFile)
  {
    // Same reflective call, but through log4j's DOMConfigurator for an XML file; failures are
    // silent here too.
    try {
      Class clazz = Class.forName("org.apache.log4j.xml.DOMConfigurator");
      Method method = clazz.getDeclaredMethod("configure", new Class[] { String.class });
      if (method != null)
        method.invoke(clazz, new Object[] { xmlFile });
    }
    catch (Throwable t) {
    }
  }

  private void configurePriority()
  {
    // Priority is mandatory in the per-appender mode, and a missing value throws before any
    // appender is added.
    String priority = requireProperty("configuration file", "Priority");
    logger.setPriority(priority);
  }

  /**
   * Derives names from keys ending in the case-sensitive "Type": STDOUT.Type gives STDOUT, and
   * BUILTIN_LOGGING_FILE.TYPE does not match. A matching key with no dot makes substring(0, -1)
   * throw. Names come in properties.propertyNames() order, which is the order configure adds the
   * appenders.
   */
  private String[] getAppenderNames()
  {
    Vector v = properties.propertyNames();
    Vector appenderNames = new Vector();

    for (int i = 0; i < v.size(); i++) {
      String elem = (String)v.elementAt(i);
      if (elem.endsWith("Type")) {
        appenderNames.addElement(elem.substring(0, elem.lastIndexOf(".")));
      }
    }

    String[] result = new String[appenderNames.size()];
    appenderNames.copyInto(result);
    return result;
  }
  
  /**
   * Builds one appender from the <name>.* keys. It loads the class for <name>.Type, applies the
   * file and rolling options for file types, then layout and syslog options. Only after that does
   * it activate the appender, optionally wrap a console appender in an async one, and add the
   * result to logger.
   */
  private void addAppender(String appenderName, String subPath)
  {
    String appenderType = requireProperty(appenderName, appenderName + "." + "Type");
    OZAppenderSuper appender = createAppender(appenderType);
    appender.setName(appenderName);

    // The daily interface is tested before the rolling one in each branch, so a daily appender
    // never takes a rolling branch.
    if ( (appender instanceof IFileAppender)
    	|| (appender instanceof IRollingFileAppender) || (appender instanceof IDailyRollingFileAppender)) {
      // Without <name>.File the appender writes to server.log relative to the working directory,
      // after printing a warning.
      if (properties.getProperty(appenderName + ".File") == null) {
        System.out.println("Error! " + appenderName + ".File item is null! please check the log.properties file");
        System.out.println("redirection log message to " + new File(".").getAbsolutePath() + "server.log");
         if(appender instanceof IDailyRollingFileAppender) {
           ((IDailyRollingFileAppender)appender).setFile("server.log");
           OZLogManager.setRollingType("DailyRollingFile");
         }else if(appender instanceof IRollingFileAppender) {
           ((IRollingFileAppender)appender).setFile("server.log");
           OZLogManager.setRollingType("RollingFile");
         }else{
           ((IFileAppender)appender).setFile("server.log");
         }
      }else{
        String fileName = properties.getProperty(appenderName + ".File");
        String path = PathNormalizer.normalize(PathProperties.getInstance().replaceOZHOME(fileName));

        if(!subPath.equals("")){
        	
	      	// Same subPath insertion as builtin mode: the file moves one directory deeper, and '.'
	      	// is used when the path has no '/'.
	      	String fileDir = path.lastIndexOf("/") < 0 ? "." : path.substring(0,path.lastIndexOf("/"));
	      	String tFileName = path.substring(path.lastIndexOf("/") + 1);
	      	
	      	path = fileDir + "/" + subPath +"/" + tFileName;
	    }
        
        File fileLogDir = new File(path).getParentFile();
        
        if ( fileLogDir != null && !fileLogDir.exists() ) {

    		fileLogDir.mkdirs();

       }
        	
        
         // Each file appender overwrites the rolling type published to OZLogManager, so the last
         // one processed wins.
         if(appender instanceof IDailyRollingFileAppender) {
           ((IDailyRollingFileAppender)appender).setFile(path);
           OZLogManager.setRollingType("DailyRollingFile");
         }else if(appender instanceof IRollingFileAppender) {
           ((IRollingFileAppender)appender).setFile(path);
           OZLogManager.setRollingType("RollingFile");
         }else{
           ((IFileAppender)appender).setFile(path);
         }
      }
      if(appender instanceof IDailyRollingFileAppender) {
        // MaxHistory comes from the fixed key ROLLING_FILE.MaxHistory, not from <name>.MaxHistory,
        // so it applies to every daily appender. A non-numeric value throws NumberFormatException
        // out of configure.
        if (properties.getProperty("ROLLING_FILE.MaxHistory")!= null){
          OZLogManager.setMaxHistory(Integer.parseInt(properties.getProperty("ROLLING_FILE.MaxHistory")));
          ((IDailyRollingFileAppender)appender).setMaxHistory(Integer.parseInt(properties.getProperty("ROLLING_FILE.MaxHistory")));
        }
        // A pattern without the quoted-dot prefix gets it, as in builtin mode, before it is set on
        // the appender and published to OZLogManager.
        if (properties.getProperty(appenderName + ".DatePattern") != null) {
          String datePattern = properties.getProperty(appenderName + ".DatePattern","yyyy-MM-dd");
          if (!datePattern.startsWith("'.'")){
            datePattern = "'.'" + datePattern;
          }
          ((IDailyRollingFileAppender)appender).setDatePattern(datePattern);
          OZLogManager.setDatePattern(OZLogManager.getDatePatternFlag(datePattern));
        }
        if (properties.getProperty(appenderName + ".ImmediateFlush") != null) {
          ((IDailyRollingFileAppender)appender).setImmediateFlush(properties.getProperty(appenderName + ".ImmediateFlush").equalsIgnoreCase("true"));
        }

      }else if(appender instanceof IRollingFileAppender){
        // When present, MaxBackupIndex must be a plain integer, or parseInt throws.
        if (properties.getProperty(appenderName + ".MaxBackupIndex") != null) {
          ((IRollingFileAppender)appender).setMaxBackupIndex(Integer.parseInt(properties.getProperty(appenderName + ".MaxBackupIndex")));
        }
        if (properties.getProperty(appenderName + ".MaxFileSize") != null) {
          // The size text is parsed with "10MB" as the fallback and handed back to the appender as
          // the decimal string of the resulting number.
          int maxFileSize = StringUtil2.parseSizeFallback(properties.getProperty(appenderName + ".MaxFileSize"),"10MB");
          ((IRollingFileAppender)appender).setMaxFileSize(String.valueOf(maxFileSize));
        }
        if (properties.getProperty(appenderName + ".ImmediateFlush") != null) {
          ((IRollingFileAppender)appender).setImmediateFlush(properties.getProperty(appenderName + ".ImmediateFlush").equalsIgnoreCase("true"));
        }

        // Append and ImmediateFlush become true only for the text true in any case. Any other
        // present value sets false, and an absent key leaves the appender's own default.
        if (properties.getProperty(appenderName + ".Append") != null) {
            ((IRollingFileAppender)appender).setAppend(properties.getProperty(appenderName + ".Append").equalsIgnoreCase("true"));
          }
      }

    }

    // A missing or blank Layout leaves the appender's default layout.
    String pattern = properties.getProperty(appenderName + "." + "Layout");

    if ((pattern != null) && (!pattern.trim().equals(""))) {
      appender.setLayout(pattern);
    }

    // Syslog also takes Threshold, SyslogHost and Facility from the <name>.* keys; missing values
    // are passed on as null.
    if ("Syslog".equals(appenderType))
    {
    	appender.setThreshold(pattern);
        appender.setLayout(properties.getProperty(appenderName + ".Layout"));
        appender.setThreshold(properties.getProperty(appenderName + ".Threshold"));
        String host = properties.getProperty(appenderName + ".SyslogHost");
        ((ISyslogAppender)appender).setHost(host);

        String facility = properties.getProperty(appenderName + ".Facility");
        ((ISyslogAppender)appender).setFacility(facility);
    }

    // Options are activated before any async wrapping, so the console appender is already active
    // when it is wrapped.
    appender.activateOptions();

    // For Stdout, Async defaults to true. The async appender replaces the local variable, so it,
    // not the console, is what reaches logger. If loading it fails, or the logger version is 2.0
    // or higher, the method returns and adds nothing.
    if ("Stdout".equals(appenderType)) {
      String async = properties.getProperty(appenderName + "." + "Async");
      if (async == null)
        async = "true";
      if ("true".equalsIgnoreCase(async.trim())) {
        OZAppenderSuper console = appender;
        try {
          appender = (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZAsyncAppender", "com.ralreto.log4oz.OZAsyncAppender", "com.ralreto.logback.OZAsyncAppender");
        }
        catch (Throwable e) { return;
        }

        if (!(logger.getVersion() < 2.0D))
          return;
        ((IAsyncAppender)appender).addAppender(console, logger);
      }
    }

    // NTEvent reads Threshold; when the logger version is above 1.5 the method returns without
    // adding the appender.
    if ("NTEvent".equals(appenderType))
    {
      appender.setThreshold(properties.getProperty(appenderName + "." + "Threshold"));

      if (logger.getVersion() > 1.5D)
      {
        return;
      }
    }

    logger.addAppender(appender);
  }

  /**
   * Type names are matched exactly and case-sensitively; any other value, including null, throws
   * IllegalArgumentException.
   */
  private OZAppenderSuper createAppender(String type)
  {
    if ("Stdout".equals(type)) {
      return createConsoleAppender();
    }
    if ("RollingFile".equals(type)) {
      return createRollingFileAppender();
    }
    if ("File".equals(type)) {
      return createFileAppender();
    }
    if ("DailyRollingFile".equals(type)) {
      return createDailyRollingFileAppender();
    }
    if ("NTEvent".equals(type)) {
      return createNTEventLogAppender();
    }
    if ("Syslog".equals(type)) {
      return createSyslogAppender();
    }

    throw new IllegalArgumentException("Illeagal Appender Type : " + type);
  }

  /**
   * Like the other create methods below, it passes three candidate class names to
   * AppenderLoader.load and turns any Throwable into an IllegalArgumentException carrying only the
   * message.
   */
  private OZAppenderSuper createConsoleAppender()
    throws IllegalArgumentException
  {
    try
    {
      return (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZConsoleAppender", "com.ralreto.log4oz.OZConsoleAppender", "com.ralreto.logback.OZConsoleAppender");
    } catch (Throwable t) {
    	throw new IllegalArgumentException(t.getMessage());
    }
    
  }
  private OZAppenderSuper createRollingFileAppender()
    throws IllegalArgumentException
  {
    try
    {
      return (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZRollingFileAppender", "com.ralreto.log4oz.OZRollingFileAppender", "com.ralreto.logback.OZRollingFileAppender");
    } catch (Throwable t) {
    	throw new IllegalArgumentException(t.getMessage());
    }
  }

  private OZAppenderSuper createFileAppender()
    throws IllegalArgumentException
  {
    try
    {
      return (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZFileAppender", "com.ralreto.log4oz.OZFileAppender", "com.ralreto.logback.OZFileAppender");
    } catch (Throwable t) {
    	throw new IllegalArgumentException(t.getMessage());
    }
  }

  private OZAppenderSuper createDailyRollingFileAppender()
    throws IllegalArgumentException
  {
    try
    {
      return (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZDailyRollingFileAppender", "com.ralreto.log4oz.OZDailyRollingFileAppender", "com.ralreto.logback.OZDailyRollingFileAppender");
    } catch (Throwable t) {
    	throw new IllegalArgumentException(t.getMessage());
    }
  }

  private OZAppenderSuper createNTEventLogAppender()
    throws IllegalArgumentException
  {
    try
    {
      return (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZNTEventLogAppender", "com.ralreto.log4oz.OZNTEventLogAppender", "com.ralreto.logback.OZNTEventLogAppender");
    } catch (Throwable t) {
    	throw new IllegalArgumentException(t.getMessage());
    }
  }

  private OZAppenderSuper createSyslogAppender()
    throws IllegalArgumentException
  {
    try
    {
      return (OZAppenderSuper)AppenderLoader.load("com.ralreto.log4oz.ver2.OZSyslogAppender", "com.ralreto.log4oz.OZSyslogAppender", "com.ralreto.logback.OZSyslogAppender");
    } catch (Throwable t) {
    	throw new IllegalArgumentException(t.getMessage());
    }
  }  

  private String getProperty(String key)
  {
    return properties.getProperty(key);
  }
  
  private String getPropertyOrDefault(String key, String defValue)
  {
    return properties.getProperty(key, defValue);
  }

  /**
   * 값이 없으면 IllegalArgumentException을 던진다.
   */
  private String requireProperty(String prefix, String key)
  {
    // prefix only names the location in the error message; it plays no part in the lookup.
    String value = properties.getProperty(key);

    if (value == null) {
      throw new IllegalArgumentException("Can't property '" + key + "' in '" + prefix + "'");
    }
    return value;
  }
  
  private boolean getBooleanProperty(String key)
  {
    // Only the text true, in any case and after trimming, gives true; null, empty or any other
    // text gives false.
    String value = properties.getProperty(key);

    if (value == null) return false;

    return "TRUE".equalsIgnoreCase(value.trim());
  }
  
  private int getIntProperty(String key, int defValue)
  {
    // Returns defValue when the key is missing, since parseInt(null) throws, or when the value is
    // not a plain decimal int, such as "5 " with a trailing space.
    int rc = defValue;
    String value = properties.getProperty(key);

    try
    {
      rc = Integer.parseInt(value);
    } catch (Exception e) {
    } catch (Throwable t) {
    }
    return rc;
  }
  
  /**
   * %OZ_HOME% 을 치환한 경로값을 리턴한다.
   */
  private String getPathProperty(String key, String defValue)
  {
    // defValue applies only when the key is absent; a present but empty value stays empty after
    // the trim.
    String value = properties.getProperty(key, defValue).trim();
    return PathProperties.getInstance().replaceOZHOME(value);
  }
}
