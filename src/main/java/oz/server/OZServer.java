/*
 * Launches and controls the server process according to its command-line arguments: a stop
 * request, a version printout, a bare standalone TCP or HTTP server, or a normal TCP server that
 * is restarted in a loop. main sets the static mode flags and, in bare modes, redirects the
 * console before handing off to startServer. initializeResources then reads the configuration,
 * mail and logging settings, license and ResourceManager, and the mode flags decide which of those
 * steps run. The static state (mode flags, resourceManager, httpServer, recentLogs) is shared by
 * all methods, and sendMailInit must run before sendMail so that the status mail carries the logs
 * written in between.
 */
package oz.server;

import com.ralreto.log4oz.OZLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JFrame;

import oz.dm.VersionInfo;
import oz.dm.meta.OZDataModuleImpl;
import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.framework.cp.io.LogOutputStream;
import oz.framework.log.LogRecord;
import oz.framework.log.MailSendTask;
import oz.framework.log.OZLogManager;
import oz.framework.mail.MailManager;
import oz.framework.repositoryex.adapter.OZRepositoryAdapterFactory;
import oz.system2.LicenseChecker;
import oz.util.AppenderLoader;
import oz.util.archive.PathNormalizer;
import oz.version.OZSERVERFRAMEWORKVER;
import oz.xml.ParserFactory;
import oz.xml.XmlPropertiesLoader;

/**
 * The OZServer. This class is a launcher class for OZServer.
 *
 * @see oz.server.ResourceManager
 *
 */
public class OZServer
{
    /** The Product name */
    public static final String PRODUCT_NAME = "OZ-SERVER-FRAMEWORK-DAEMON";

    /** Major version */
    public final static String MAJOR_VERSION = OZSERVERFRAMEWORKVER.getMajor();

    /** Minor version */
    public final static String MINOR_VERSION = OZSERVERFRAMEWORKVER.getMinor();

    /**
     * Current version.<br>
     * <b>Note:</b> MAJOR_VERSION is major version informations, MINOR_VERSION is minor
     * version informations.
     */
    public final static String VERSION = OZSERVERFRAMEWORKVER.getVersion();

    /**
     * Set to true only by main, once a bare mode flag is seen, and read later to skip license
     * loading, pick the server type and allow the eForm setting.
     */
    public static boolean isBareStandAlone = false;
    /**
     * Keeps 9015 unless main parses args[1] in a bare mode.
     */
    public static int BareStandAlone_port  = 9015;

    /**
     * Set when args[0] is -DoBareHttpServer; also treated as bare standalone, so both flags end up
     * true in that mode.
     */
    public static boolean isHttpServer = false;
    /**
     * Filled from args[3] only when exactly four arguments are given, whatever the mode, and
     * passed to the BareWebServer constructor.
     */
    public static String temppath = null;

    /** The server's resource manager. */
    private static ResourceManager resourceManager;

    /**
     * The Server Launcher Method.
     */
    public static void main(String args[]) throws Throwable
    {


    	try {
        	// Collects a trace of the arguments and the console file path.
        	StringBuffer con = new StringBuffer();
        	for(int t=0; t < args.length; t++) {
        		con.append("\nARGS["+t+"]: " + args[t]);
        	}

	    	//서버단독실행 조건문 시작
	        if (args.length >0){
	        	// Expected bare-mode layout: args[0] mode flag, args[1] port, optional args[2]
	        	// console choice, optional args[3] temp path.
	        	if(args[0].equals("-DoBareHttpServer")) {
	        		isHttpServer = true;
	        	}
	        	if(args.length ==4) {
	        		temppath = args[3];
	        	}
	        	if (args[0].equals("-DoBareStandAlone") || isHttpServer) {

	        		// A missing or non-numeric port throws here, and the outer catch prints the
	        		// exception.
	        		BareStandAlone_port = Integer.parseInt(args[1]);

					String home  = null;
					String rptExOutPath  = null;
					// Lowercasing before normalizing makes paths that differ only in case map to
					// the same temp subdirectory.
					home =  new File(".").getAbsolutePath().toLowerCase();
					home = PathNormalizer.normalize(home);

					// Strips the trailing "/." that getAbsolutePath leaves for "."; for example
					// "/opt/oz/." becomes "/opt/oz". A lone trailing slash is removed instead.
					if (home.endsWith("/")) {
						home = home.substring(0,home.length()-1);
					}else if (home.endsWith("/.")) {
						home = home.substring(0,home.length()-2);
					}

					// The working directory is hashed into a folder name, so each install
					// directory gets its own console-log folder under java.io.tmpdir/oz.
					rptExOutPath = System.getProperty("java.io.tmpdir")+"/oz/"+pathHexa(home);
					File rptExOutDir = new java.io.File(rptExOutPath);
					if (! rptExOutDir.exists()){
						if (rptExOutDir.mkdirs() == false){
							String msg = "Can't make directory : "+rptExOutDir.getAbsolutePath();
							// The error code is parsed from its decimal string form.
							throw new ServerException(java.lang.Integer.parseInt("10501004"),"Log Manager",msg);
						}
					}

					if (args.length >2) {
						PrintStream ps = null;
						// With a third argument, "true" (any case) sends output to Console.txt,
						// and any other value sends it to LogOutputStream. With only two
						// arguments, the else branch below always uses Console.txt.
						if ("true".equalsIgnoreCase(args[2])) {
							File logFile = new File(rptExOutPath, "Console.txt");
							ps = new PrintStream(new FileOutputStream(logFile), true);
							con.append("\n: " + logFile.getAbsolutePath());
						} else {
							ps = new PrintStream(new LogOutputStream());
						}
						// Stdout and stderr share one stream from here on, so everything printed
						// later, including this path line, goes there.
						System.setOut(ps);
						System.setErr(ps);
					} else {
						File logFile = new File(rptExOutPath, "Console.txt");
						PrintStream ps = new PrintStream(new FileOutputStream(logFile), true);
						System.setOut(ps);
						System.setErr(ps);
						con.append("\n: " + logFile.getAbsolutePath());
					}

				    System.out.println("log file : " + rptExOutPath + "/Console.txt");

	        		isBareStandAlone = true;
	        	}
	        }

        //서버단독실행 조건문 끝
	        printSystemInfo(new String());
	        // From here on, the stop, version and start checks look at the whole argument list,
	        // including the bare-mode arguments.
	        if (args==null) args=new String[0];
	        if (isStopCommand(args))
	        {
	            stopRunningServer(findConfigArgument(args));
	        }
	        else if (isVersionCommand(args))
	        {
	            printVersionInfo();
	            return;
        }
        else
	        {
	            // Bare mode passes no config file, so PathProperties falls back to whatever system
	            // property is already set.
	            startServer(isBareStandAlone ? null : findConfigArgument(args));
	        }

        // Outside bare mode, after the first start, restartServer is called again each time a
        // TcpServer.start returns. Only an exception escapes the loop, and it is printed by the
        // catch below.
        if (! isBareStandAlone && !isStopCommand(args)) { // restart the server endlessly unless running bare standalone
            while (true){
    	        restartServer(findConfigArgument(args));
            }
        }
      }
      catch(java.lang.Exception e)
      {
          e.printStackTrace();
      }


    }


    /**
     * log environment information.
     *
     */
    private static void logEnvironmentInfo()
    {
    	OZLog l = null ;
        // The logger exists only after initializeResources has created OZLogManager, so call this
        // after it.
        l = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.LOG_VERSION + ".server");
        l.debug("OS Name            : " + System.getProperty("os.name"));
        l.debug("OS Version         : " + System.getProperty("os.version"));
        l.debug("Java Vendor        : " + System.getProperty("java.vendor"));
        l.debug("Java Version       : " + System.getProperty("java.version"));
        l.debug("Hostname           : " + LicenseChecker.getHostName2());
        // A CPU count below 1 or an exception from the count lookup is silently skipped.
        try { int cpuCnt = LicenseChecker.getCpuCount(); if (cpuCnt >= 1) {
            l.debug("CPU Count          : " + cpuCnt);
        } } catch (Exception e) { }


        l.info("  ------------------------------------------------  ");
        l.info("  OZ Version Info.");
        l.info("   OZ Server                : " + VERSION);
        l.info("  ------------------------------------------------  ");
        l.info("   OZ Common Protocol");
        l.info("      Protocol              : 2007");
        l.info("   OZ DataModule");
        l.info("      Streaming Protocol    : " + VersionInfo.STREAMING);

        l.info("  ------------------------------------------------  ");
        // Bare mode never loads a license, so the expiration line is left out.
        if(!isBareStandAlone)
        	l.info("   License expiration date  : " + LicenseChecker.getLicenseStatus());
        l.info("");
        l.info("This product includes Hypersonic SQL.");
        l.info("");
        l.info("");
        l.info("This product includes software developed by the");
        l.info("Apache Software Foundation (http://www.apache.org/).");
        l.info("");

    }


    /**
     * check the server stop command.
     */
    private static boolean isStopCommand(String args[])
    {
        // Matching ignores case and position, so "-STOP" anywhere in the arguments counts.
        return containsArg(args,"-k") || containsArg(args,"-kill") || containsArg(args,"-stop");
    }


    /**
    * check the server Version command.
    */
    private static boolean isVersionCommand(String args[])
    {
        return containsArg(args,"-v") || containsArg(args,"-version");
    }


    /**
     * check command argument.
     */
    private static boolean containsArg(String args[], String   item)
    {
        // An empty array returns false.
        for (int i=0; i<args.length; i++) if (item.equalsIgnoreCase(args[i])) return true;
        return false;
    }


    /**
     * find the server configure file name from command line arguments.
     */
    private static String findConfigArgument(String args[])
    {
        // Returns the first argument not starting with "-", or null. In bare mode this can be the
        // port or console value, which is why startServer gets null there.
        for (int i=0; i<args.length; i++) if (!args[i].startsWith("-")) return args[i];
        return null;
    }


    /**
     * stop the server.
     */
    public static void stopBSAServer()
    {
    	// TCP bare mode asks the running server on the loopback port to stop. HTTP bare mode stops
    	// the in-process web server, if one was started.
    	if(!isHttpServer){
	    	PathProperties pp = PathProperties.getInstance();
	    	try {
	    		// Snapshots recent logs before stopping so that the mail below contains only what
	    		// was logged during shutdown.
	    		sendMailInit();
	            int PORT_NO         = pp.getPortNo();
	            OZFrameworkMainServiceAPI osqa = new OZFrameworkMainServiceAPI("127.0.0.1",PORT_NO,"","",false);
	            osqa.stop(true);
	            System.out.println("OZServer is Stoped");
	            // Sent only when stop succeeded, because an OZCPException skips to the catch.
	            sendMail("BareServer is Stoped");
	        } catch (OZCPException e) {
	            e.printStackTrace();
	        }
    	}else{
    		if(httpServer!=null){
    			httpServer.stopServer();
    		}
    		sendMail("BareServer is Stoped");

    	}
    }

    /**
     * stop the server.
     */
    private static void stopRunningServer(String configArgument)
    {
    	   PathProperties pp = null;
    	sendMailInit();

            // Publishing the file name as a system property is how PathProperties learns which
            // configuration to read.
            if (configArgument!=null)
            {
                Properties props = System.getProperties();
                props.put("path.main.configuration.file", configArgument);
                System.setProperties(props);
            }
            // A configuration error or a failed stop request ends the process with status 1, so
            // the "Stoped" mail is sent only on success.
            try {  pp = new PathProperties(null, null);
            } catch (ServerException e) { System.out.println(e.getAllInformation()); System.exit(1); }
            try {
                int PORT_NO         = pp.getPortNo();
                OZFrameworkMainServiceAPI osqa = new OZFrameworkMainServiceAPI("127.0.0.1",PORT_NO,"","",false);
                osqa.stop(true);
                System.out.println("OZServer is Stoped");
            } catch (OZCPException e) {
                e.printStackTrace();
                System.exit(1);
            }
            sendMail("Stoped");
    }

    /**
     * Set only in bare HTTP mode by startServer; it stays null otherwise.
     */
    private static BareWebServer httpServer = null;
    /**
     * startServer waits on this monitor for up to 10 seconds after launching the web server and
     * returns early if the monitor is notified.
     */
    public static Object _lock = new Object();

    /**
     * start the server.
     *
     * @param configArgument the server configure file.
     */
    public static void startServer(String configArgument) throws Throwable {

    	// Bare HTTP mode skips resource initialization and environment logging entirely.
    	if(!isHttpServer) {
	        System.out.println("Loaded the OZ TCP Server "+ VERSION);
	        resourceManager = initializeResources(configArgument);
	        logEnvironmentInfo();
    	}

        // Bare TCP mode opens the socket on the calling thread, so bind errors surface here, then
        // runs the accept loop on a separate thread and returns at once.
        if(isBareStandAlone && !isHttpServer){
        	TcpServer ss = new TcpServer(resourceManager);
        	ss.openSocket();
        	LoopServiceRunner loopListener = new LoopServiceRunner(ss);
            Thread t = new Thread(loopListener,"");
            t.start();
        }
        else if (isBareStandAlone && isHttpServer) {

        	httpServer = new BareWebServer(temppath);

    		new Thread(httpServer).start();

    		synchronized (_lock) {
				_lock.wait(10000);
			}
        }

       	else{
            // Normal mode calls TcpServer.start, and main's restart loop takes over when start
            // returns.
            TcpServer ss = new TcpServer(resourceManager);
            ss.start();
        }


    }

    /**
     * Snapshot of the recent-log position, set by sendMailInit, used once by sendMail and then
     * cleared.
     */
    private static LogRecord recentLogs = null;


    protected static void sendMailInit() {
        // Does nothing unless a log manager exists with mail enabled; a failed lookup leaves
        // recentLogs unchanged.
        if ((OZLogManager.getInstance() != null) && (OZLogManager.getInstance().getMailActive())) {
        	try {
        		recentLogs = OZLogManager.getInstance().getRecentLogs(-1, -1, false);
        	} catch (Exception e) {
        	}
        }
    }

    /**
     * Mails a status whose subject is the current time as yyyy-MM-dd HH:mm:ss, followed by " : OZ
     * Server " and the status, for example "… : OZ Server Stoped". The send runs on its own thread
     * so the caller does not wait.
     */
    protected static void sendMail(String status) {
    	if ((OZLogManager.getInstance() != null) && OZLogManager.getInstance().getMailActive()) {
    		try {
		        SimpleDateFormat SECOND = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		        if(recentLogs != null) {
		        	// The snapshot's timestamp and count mark where to resume, so only records
		        	// logged after sendMailInit are attached.
		        	long rotateID = recentLogs.getTimestamp();
		        	int recordCount = recentLogs.getCount();
		            recentLogs = OZLogManager.getInstance().getRecentLogs(rotateID, recordCount, false);
		            // The last flag is true only for the statuses "ReStarted" or "Started",
		            // compared ignoring case.
		            new Thread(new MailSendTask(recentLogs.getData(), SECOND.format(new Date(System.currentTimeMillis())) + " : OZ Server "+status, "", "ReStarted".equalsIgnoreCase(status) || "Started".equalsIgnoreCase(status))).start();
		        	// Clearing the snapshot means a second sendMail without a new sendMailInit
		        	// sends no log data.
		        	recentLogs = null;
		        } else {
		        	new Thread(new MailSendTask(null, SECOND.format(new Date(System.currentTimeMillis())) + " : OZ Server "+status, "", "ReStarted".equalsIgnoreCase(status) || "Started".equalsIgnoreCase(status))).start();
		        }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}
        }
    }


    /**
     * restart the Server.
     *
     * @param configArgument the server configure file.
     */
    public static void restartServer(String configArgument) throws Throwable {

    	// Snapshots the logs before re-initializing; this method itself sends no mail.
    	sendMailInit();

    	System.out.println("Loaded the OZ TCP Server "+ VERSION);
        resourceManager = null;
        // Builds fresh resources from the same config argument on each restart, replacing those
        // from the last run.
        resourceManager = initializeResources(configArgument);

        logEnvironmentInfo();

        TcpServer ss = new TcpServer(resourceManager);
        ss.start();

    }


    /**
     * Initialize the resource.<br>
     *
     * <ul>
     *  <li>Initialize PathProperties</li>
     *  <li>Initialize OZLogManager</li>
     *  <li>Initialize MailManager</li>
     * </ul>
     * @param configArgument the server configure file.
     * @return The Server's Resource Manger
     */
    public static ResourceManager initializeResources(String configArgument) throws Throwable
    {
    	OZLog l = null ;
        try
        {

            PathProperties pp;
            // Bare standalone sets the data module's designer flag, and the other modes clear it.
            if(isBareStandAlone)
            	OZDataModuleImpl.fromDesigner = true;
            else
            	OZDataModuleImpl.fromDesigner = false;

            if (configArgument!=null)
            {
                Properties props = System.getProperties();
                props.put("path.main.configuration.file", configArgument);
                System.setProperties(props);
            }
        	// Order matters: PathProperties supplies every file name used below, and OZLogManager
        	// must exist before sendMailInit and getLogger can use it.
        	pp = new PathProperties(null, null);

        	new MailManager(pp.getOZMailManagerConfigFileName());
        	new OZLogManager(pp.getLogConfigureFileName());
        	sendMailInit();
        	l = OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer() + ".server");

            try { ParserFactory.setProperties(XmlPropertiesLoader.load(pp.getXMLConfigureFileName()));
                  l.info("Set XML parser properties."); }
            catch (IOException e) { String m = "Fail to read xml properties file"; l.fatal(m, e); System.out.println(m); throw e;};

            // Outside bare mode, the security appenders and license file are loaded. A non-null
            // message from loadLicense means failure and stops start-up with a ServerException.
            if (!isBareStandAlone)
            {
        	// security configuration
        	AppenderLoader.load(l, pp.getHomeDir(), pp.getSecurityPolicyConfigureFileName());

        	// load license
            Hashtable reqSysInfo = new Hashtable();
            String msgFromLicenseManager = LicenseManager.loadLicense(pp.getLicenseFileName(), PRODUCT_NAME, MAJOR_VERSION, 1, reqSysInfo);

            if (msgFromLicenseManager!=null)
            {
                l.fatal(msgFromLicenseManager); System.out.println(msgFromLicenseManager);
                throw new ServerException("License is Fail : "+ msgFromLicenseManager);
            }

            l.info("License is OK");
            }
        else
            {
            // Bare mode skips the license file and fixes license settings in code: license type 0
            // for all products, and the checker marked validated.
            LicenseManager.useWebService = false;
            LicenseManager.useClearQuest = true;
            ResourceManager.setLicenseType(0, "ALL-PRODUCTS");
            LicenseChecker.validated = true;
         }

        ResourceManager resourceManager = new ResourceManager();
        // initialize must run before loadingFramework, and only the fully loaded manager is
        // returned.
        resourceManager.initialize();

        resourceManager.loadingFramework();

        return resourceManager;

        }
        catch (ServerException se)
        {
        	// If the failure came before the logger existed, l is still null and the report goes
        	// to the console instead. Both catch blocks rethrow, so main's restart loop ends.
        	if (l!=null) {
	            l.error(se.getAllInformation());
	            l.info("OZ Server will be stopped");
        	}else{
		        se.printStackTrace();
		        System.out.println("OZ Server will be stopped");
        	}
            throw se;
        }
        catch (Throwable t){
        	if (l!=null) {
	            l.error(t.getMessage(),t);
	            l.info("OZ Server will be stopped");
         	}else{
	            t.printStackTrace();
	            System.out.println("OZ Server will be stopped");
         	}
            throw t;
        }

    }


    /**
     * return the Server's resource manager.
     */
    public static ResourceManager getResourceManager()
    {
        // Null until the first initializeResources succeeds, and always null in bare HTTP mode.
        return resourceManager;
    }


    /**
     * print version information.
     */
    private static void printVersionInfo()
    {
        // Prints to the current System.out, which main may already have redirected.
        PrintStream out = System.out;

        out.println("-----------------------------------------------------");
        out.println("OS Name            : " + System.getProperty("os.name"));
        out.println("OS Version         : " + System.getProperty("os.version"));
        out.println("Java Vendor        : " + System.getProperty("java.vendor"));
        out.println("Java Version       : " + System.getProperty("java.version"));
        out.println("Hostname           : " + LicenseChecker.getHostName2());
        try { int cpuCnt = LicenseChecker.getCpuCount(); if (cpuCnt >= 1) {
            out.println("CPU Count          : " + cpuCnt);
        } } catch (Exception e) { }
        out.println("-----------------------------------------------------");

        out.println(" Main Version                    : " + VERSION);
        out.println(" Data Module Streaming Protocol  : " + VersionInfo.STREAMING);
        out.println(" Data Module Release             : " + "3.0.2003.07.24");
        out.println(" OZ Common Protocol              : " + "2007");
        out.println(" OZ Common Protocol Release      : " + "2.5.1905.08.09");
        out.println("-----------------------------------------------------");

    }


    /**
     * stop for NT service
     */
    public static void stopForNTService()
    {
    	// Requires resourceManager to be set, so it is meant for after a non-HTTP start.
    	sendMailInit();
        resourceManager.stopForNTService();
        sendMail("NTService is Stoped");
    }


    /**
     * print system information
     */
    public static void printSystemInfo(Object _c)
    {
        System.out.println("<<< OZSERVER PRE-LAUNCH INFO >>>");
        System.out.println("OZSERVER RUN TIME CLASS_PATH START ----------------------------------");
        System.out.println(System.getProperty("java.class.path"));
        System.out.println("OZSERVER RUN TIME CLASS_PATH END ------------------------------------");

        System.out.println("  java.version : "+System.getProperty("java.version"));
        System.out.println("  java.vendor  : "+System.getProperty("java.vendor"));
        System.out.println("  os.name      : '" +System.getProperty("os.name")+"'");
        System.out.println("  os.arch      : '" +System.getProperty("os.arch")+"'");
        System.out.println("  os.version   : '" +System.getProperty("os.version")+"'");
        System.out.println("  user.name    : '" +System.getProperty("user.name")+"'");
        System.out.println("  user.home    : '" +System.getProperty("user.home")+"'");


        try {
            int cpuCnt = LicenseChecker.getCpuCount();
            if (cpuCnt >= 1) {
            	System.out.println("  CPU Count     : " + cpuCnt);
            }
        } catch (Exception e) { }

        try {
            String[] sysIPs =  LicenseChecker.getLocalIps();
            // An empty IP list throws on index 0, and the RuntimeException handler prints the
            // fallback line.
            System.out.println("  system.IPs   : ["+(1)+"th] " +sysIPs[0]);
            for(int j=1 ; j<sysIPs.length; j++){
                System.out.println("                 ["+(j+1)+"th]" +sysIPs[j]);
            }
        }catch (RuntimeException re) {
            System.out.println("  system.IPs   : Can not detect IP Address of this machine");
        }

        // print log4j header
        try
        {
            // _c is used only to reach getResourceAsStream. If the DTD is absent the stream is
            // null, the read throws, and the warning below is printed.
            InputStream in =  _c.getClass().getResourceAsStream("/org/apache/log4j/xml/log4j.dtd");
            // At most the first 128 bytes are read, which is enough to show the DTD's header
            // comment.
            byte buf[] = new byte[128];
            in.read(buf);
            System.out.println("LOG4J.DTD HEADER START  ---------------------------------------------");
            System.out.println("  [OZSERVER] check log4j version if you need.   [OZSERVER] if you can not find somthing like version info it may be 1.1.x ");
            System.out.println(new String(buf));
            System.out.println("LOG4J.DTD HEADER END ------------------------------------------------");
        }
        catch (Exception e)
        {
            System.out.println("WRANING: Can't get /org/apache/log4j/xml/log4j.dtd header info");
        }
    }

    public static void setEformSetting(boolean eform){
    	// Has no effect outside bare standalone mode.
    	if(isBareStandAlone ) {
    		LicenseManager.useEForm = eform;
    		LicenseManager.submonitorFlags = 0x01;

    	}
    }

	public static void setBareRepositoryRoot(String rootPath) {
		// A trailing "/" is added before comparing, so "C:/rep" is stored as "C:/rep/".
		if (null != rootPath && !rootPath.endsWith("/")) {
			rootPath += "/";
		}
		String oldPath = DefaultSettings.defaults.getProperty("REPOSITORY_FILE_PATH");
		// The comparison ignores case, so "c:/REP/" against "C:/rep/" counts as unchanged and the
		// repository is not reloaded. A null path is ignored.
		if (null != rootPath && !rootPath.equalsIgnoreCase(oldPath)) { //  changing paths
			System.out.println("Changing bare server repository root");
			System.out.println(oldPath + " -> " + rootPath);
			DefaultSettings.defaults.setProperty("REPOSITORY_FILE_PATH",rootPath);
			try {
				// Reloads so the repository adapters pick up the new REPOSITORY_FILE_PATH; a
				// failure is printed and the new path stays set.
				OZRepositoryAdapterFactory.reloadRepository();
			} catch(ServerException e) {
				e.printStackTrace();
			}
		}
	}

    static JFrame frame= null;

	/**
	 * Fire-and-forget form: the thread is started but not registered, so isAliveThread cannot
	 * track it.
	 */
	public static void setExportBindingPreview(String repositoryPath,
			String id, String printformat, String savingPath,
			boolean compressImage) {
		startNamedThread(repositoryPath, id, printformat, savingPath, compressImage, false);
	}

	/**
	 * Returns the thread name, which a caller can pass to isAliveThread to poll for completion.
	 */
	public static String setExportBindingPreviewReturn(String repositoryPath,
			String id, String printformat, String savingPath,
			boolean compressImage) {
		return startNamedThread(repositoryPath, id, printformat, savingPath, compressImage, true);
	}

	/**
	 * Maps thread names to running preview threads; entries are added by startNamedThread and
	 * removed lazily by isAliveThread.
	 */
	static Hashtable threadRegistry = new Hashtable();
	/**
	 * Returns true while the thread runs. The first query after it ends removes the entry and
	 * returns false, and unknown IDs also return false.
	 */
	public static boolean isAliveThread(String threadID) {
		if(threadRegistry.containsKey(threadID)) {
			Thread t = (Thread)threadRegistry.get(threadID);
			if(t!=null) {
				if(t.isAlive())
					return true;
				else {
					t=null;
					// The count printed is taken before removal, so it includes this thread.
					System.out.println("Delete threadID = " + threadID + " thread concurrent count is " + threadRegistry.size());
					threadRegistry.remove(threadID);
				}
			}
		}
		return false;
	}

	static Method reflectedMethod = null;

	private static String startNamedThread(String repositoryPath,
			String id, String printformat, String savingPath,
			boolean compressImage, boolean regist) {
		// The start time in milliseconds becomes the thread name and the returned ID.
		String thName= System.currentTimeMillis()+"";
		ReportPreviewThread rpTh = new ReportPreviewThread (repositoryPath, id, printformat, compressImage, savingPath);
		rpTh.setName(thName);
		rpTh.start();
		if(regist) {
			// The count is read before put, so it excludes the new thread.
			System.out.println("Added threadID = " + rpTh.getName() + " thread concurrent count is " + threadRegistry.size());
			threadRegistry.put(rpTh.getName(), rpTh);
		}
		return rpTh.getName();
	}

	public static String getBareRepositoryRoot() {
		return DefaultSettings.defaults.getProperty("REPOSITORY_FILE_PATH");
	}

	// two 33-multiplier hashes (high byte and full char) of the path, as hex
	public static String pathHexa(String s){
		// Both sums wrap on int overflow. Negative results print as eight hex digits, and the two
		// parts are not padded, so the output length varies.
		int h1 = 0, h2 = 0;
		char[] val = s.toCharArray();
		for (int i = 0; i < val.length; i++) {
			h1 = 33 * h1 + (val[i] >> 8);
			// Worked example for "ab": both chars are below 256, so h1 stays 0; h2 = 33*97+98 =
			// 3299. The result is "0" + "ce3" = "0ce3".
			h2 = 33 * h2 + val[i];
	    }
	    return Integer.toHexString(h1)+Integer.toHexString(h2);
	  }
}
