/*
 * Rebuilds the builtin repository's db_file.script from its query.log files when run with the
 * command builtin.repair. repair refuses to go on unless the target address is this machine, the
 * OZ server does not answer, and the repository type read from repository.properties is BUILTIN.
 * That last check also sets repositoryDir and fills logFiles through scanLogFiles, which
 * mergeLogFiles later reads, so it must run first. After the user confirms, the existing script is
 * renamed to .bak and the log files are written one after another into a new script.
 */
package oz.admin.shell.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Vector;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMonitorAPI;
import oz.server.monitor.Versions;
import oz.util.SortProperties;

/**
 * 내장 리포지토리의 query.log 파일들을 합쳐 .script 파일을 복구한다.
 */
public class RepositoryRepairer implements ShellCommand {
	private final String   serverPropertiesFile     = "ozserver.properties";

	private final String   repositoryPropertiesFile = "repository.properties";

	private final String   repositoryPathKey        = "path.repository.properties.file";

	private final String   repositoryFilePathKey    = "REPOSITORY_FILE_PATH";

	private final String   repositoryTypeKey        = "REPOSITORY_TYPE";

	private final String   queryLogPrefix           = "query.log";

	/**
	 * Directory holding the repository files; scanLogFiles replaces this default with the
	 * REPOSITORY_FILE_PATH value, and mergeLogFiles writes db_file.script into it.
	 */
	private String   repositoryDir         = "./";

	/**
	 * Query log files found by scanLogFiles, sorted so the highest numeric suffix comes first;
	 * mergeLogFiles copies them in this order.
	 */
	private Vector   logFiles              = new Vector();

	private String   command               = null;

	private PrintStream   console                 = System.out;

	public RepositoryRepairer(String _command) {
		this.command = _command;

	} // end of RepositoryRepairer

	public void execute(ShellArguments args) {
		try {
			// Any other command string, compared ignoring case, does nothing; a failed repair only
			// prints its message and returns normally.
			if(command.equalsIgnoreCase("builtin.repair")) {
				this.repair(args);
			}
		} catch(OZCPException oe) {
			console.println();
			console.println("Fail to repair .script file for restore. ");
			console.println(oe.getMessage());
		}
	}

	/**
	 * repair .script file for restore. Oz서버가 살아 있는지,
	 * localHost인지, IP를 구해서 local에서 돌리는지 보는 작업도 해야한다.
	 * 
	 * @param _args	args
	 * @exception OZCPException	복구를 진행할 수 없는 경우.
	 */
	private void repair(ShellArguments _args) throws OZCPException {
		// Loads connection details from the arguments, ozashell.properties or console prompts
		// before the checks below use the address, port and login.
		_args.makeServerInfo();
		
		if(this.isRemoteHost(_args.getIp())) {
			throw new OZCPException("CAN NOT use to remote....");
		} else if(this.isServerAlive(_args)) {
			throw new OZCPException("OZServer is alive....");
		} else if(!this.isBuiltinRepository()) {
			throw new OZCPException("REPOSITORY TYPE is NOT BUILTIN....");
		} // end of if
		
		/**
		 * 계속 진행할 것인지 사용자의 허가를 받는다.
		 */
		if(this.confirmContinue()) {
			this.mergeLogFiles();
		} else {
			console.println("\nUser stopped this command..");
		}
	} // end of repair

	private boolean isRemoteHost(String serverAddress) {
		String myAddress = "127.0.0.1";
		try {
			myAddress = InetAddress.getLocalHost().getHostAddress();
		}
		catch(UnknownHostException e) {
			e.printStackTrace();
		}
		if(serverAddress.equals("127.0.0.1") || serverAddress.equals("localhost"))
			return false;
		else if(serverAddress.equals(myAddress))
			return false;

		return true;
	}

	private boolean isServerAlive(ShellArguments args) {
		boolean   isAlive = false;
		OZFrameworkMonitorAPI monitor = null;
		Versions   versions = null;
		try {
			try {
				// A non-empty URL selects the HTTP form of the monitor connection; otherwise the
				// IP and port are used.
				if(args.hasUrl())
					monitor = new OZFrameworkMonitorAPI(args.getUrl(), args.getId(), args.getPassword(), false);
				else
					monitor = new OZFrameworkMonitorAPI(args.getIp(), args.getPort(), args.getId(), args.getPassword(), false);

				versions = monitor.getVersions();

				console.println();
				console.println("-----------------------------------------------------");
				console.println(" Main Version                    : " + versions.OZServerVersion);
				console.println(" Data Module Streaming Protocol  : " + versions.DMStreaming);
				console.println(" Data Module Release             : " + versions.DMRelease);
				console.println(" OZ Common Protocol              : " + versions.CPProtocol);
				console.println(" OZ Common Protocol Release      : " + versions.CPRelease);
				console.println("-----------------------------------------------------");

				// Reaching here means the server answered getVersions, which makes repair refuse
				// to run; an OZCPException or any other Throwable leaves the result false.
				isAlive = true;
			} // end of try
			catch(OZCPException e) {
				// server가 돌지 않고 있다고 판단한다.
				console.println("\nOZServer is not in service....");
				isAlive = false;
			} // end of catch
		} catch(Throwable t) {
		}

		return isAlive;
	}

	private boolean isBuiltinRepository() throws OZCPException {
		boolean isBuiltin = true;
		String   repositoryFilePath = null;
		try {
			String ozHome = null;
			// read ozserver.properties
			SortProperties serverProps = loadPropertiesFromClasspath(serverPropertiesFile);
			// ozserver.properties is looked up on the classpath first and only then as a file
			// relative to the working directory.
			if(serverProps == null) serverProps = loadPropertiesFromFile(serverPropertiesFile);

			String   repositoryPropertiesFileLoad = null;

			repositoryPropertiesFileLoad = serverProps.getProperty(repositoryPathKey);
			ozHome        = serverProps.getProperty("path.oz.server.home");
			// ozhome 경로를 가능하면 정규 경로로 바꾼다.
			if(ozHome != null) {
				try {
					File f = new File(ozHome);
					String   canonicalPath = f.getCanonicalPath();
					if(canonicalPath != null) {
						ozHome = canonicalPath;
					}
				} catch(Exception e) {
				}
			}

			if(repositoryPropertiesFileLoad.startsWith("%OZ_HOME%")) {
				// substring(9) drops the nine-character %OZ_HOME% token, so
				// "%OZ_HOME%/conf/repository.properties" with home "/opt/oz" becomes
				// "/opt/oz/conf/repository.properties".
				repositoryPropertiesFileLoad = ozHome + repositoryPropertiesFileLoad.substring(9);
			}

			SortProperties repositoryProperties = loadPropertiesFromFile(repositoryPropertiesFileLoad);
			// The reverse order applies here: the configured file path first, then
			// repository.properties on the classpath.
			if(repositoryProperties == null) repositoryProperties = this.loadPropertiesFromClasspath(repositoryPropertiesFile);

			isBuiltin = repositoryProperties.getProperty(repositoryTypeKey).equalsIgnoreCase("BUILTIN")
							? true
							: false;
			repositoryFilePath = repositoryProperties.getProperty(repositoryFilePathKey);

			// '%OZ_HOME%'내부용 변수 치환
			if(repositoryFilePath.startsWith("%OZ_HOME%")) {
				repositoryFilePath = ozHome + repositoryFilePath.substring(9);
			}

			// Runs even when the type is not BUILTIN; a path that is not a listable directory
			// makes listFiles return null, and that exception, like a missing property, is
			// rethrown below as OZCPException.
			this.scanLogFiles(repositoryFilePath);

		} catch(Exception e) {
			e.printStackTrace();
			throw new OZCPException("Fail to loading repository.properties.");
		} // end of try~catch

		return isBuiltin;
	} // end of isBuiltinRepository

	/**
	 * 게속 진행할 것인지 사용자에게 확인한다.
	 * 
	 * @return	계속 진행완료 여부.
	 * @exception OZCPException	입력을 읽지 못한 경우.
	 */
	private boolean confirmContinue() throws OZCPException {
		boolean isContinue	= false;
		
		try {
		  BufferedReader reader	= new BufferedReader(new InputStreamReader(System.in));
		  
		  console.print("Do you want to continue? ([Y]es / [N]o / [Enter] : No) : ");

		  String	answer	= reader.readLine();

		  // Only y or yes, ignoring case and surrounding spaces, continues; end of input, Enter or
		  // anything else answers no.
		  if(answer != null) {
		    answer	= answer.trim();
		    if(answer.equalsIgnoreCase("y") || answer.equalsIgnoreCase("yes")) {
		      isContinue	= true;
		    }
		  }
		} catch(IOException ioe) {
			throw new OZCPException("** Fail to read from user input. **");
		}
		
		return isContinue;
	} // end of confirmContinue
		
	private void mergeLogFiles() throws OZCPException {
		String scriptFileName = repositoryDir + "/db_file.script";
		console.println("\nmove " + scriptFileName + " to " + scriptFileName + ".bak");
		File scriptFile = new File(scriptFileName);
		// The old script is kept as .bak before being overwritten; if the rename fails, the method
		// stops before anything is written.
		if(scriptFile.exists()) {
			if(!scriptFile.renameTo(new File(scriptFileName + ".bak"))) {
				throw new OZCPException("Fail to move " + scriptFileName + " to " + scriptFileName + ".bak");
			}
		}
		BufferedWriter writer = null;
		int		size	= logFiles.size();
		try {
			writer = new BufferedWriter(new FileWriter(scriptFile));
			for(int i = 0; i < size; i++) {
				File	f = (File)logFiles.elementAt(i);
				BufferedReader reader = null;
				try {
					console.println("processing " + f.getName());
					reader = new BufferedReader(new FileReader(f));
					String line = null;
					// Lines are copied one by one with the platform line separator; a file that
					// fails partway is reported and skipped, keeping the lines already copied, and
					// the loop moves on to the next file.
					while((line = reader.readLine()) != null) {
						writer.write(line);
						writer.newLine();
						writer.flush();
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				} finally {
					if(reader != null) {
						try { reader.close(); } catch(Exception ee) {}
					}
				}
			} // end of for
		} // end of try
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			console.println("\nTo repair " + scriptFile.getAbsolutePath()
							+ " file is successed");
			System.out.println("Please restart OZServer..");
			if(writer != null) {
				try { writer.close(); } catch(Exception e) {}
			}
		}
	}

	private SortProperties loadPropertiesFromClasspath(String _props) {
		SortProperties props = null;

		console.println("Try to get '" + _props + "' from CLASSPATH...");
		// Looks for the file at the classpath root, then under /conf/; null is returned only when
		// neither exists, while a failed load still returns the SortProperties object created for
		// it.
		InputStream inStream = this.getClass().getResourceAsStream("/" + _props);

		// 루트에 없으면 /conf/ 아래에서 찾는다.
		if(inStream == null) {
			System.out.println("Try to get '/conf/" + _props + "' from CLASSPATH...");
			inStream = this.getClass().getResourceAsStream("/conf/" + _props);
		}

		if(inStream == null) {
			System.out.println("Can't find '/conf/" + _props + "'. Check CLASSPATH.");
			return null;
		}

		try {
			System.out.println(_props + " is found. " + "loading...");
			props = new SortProperties();
			props.load(inStream);
		}
		catch(IOException ioe) {
			System.out.println("Can't find '" + _props + "' in CLASSPATH" + ioe.getMessage());
		}

		return props;
	}

	private SortProperties loadPropertiesFromFile(String _props) {
		System.out.println("Try to get '" + _props + "'...");
		SortProperties prop = null;
		try {
			// A file that can't be opened yields null; if loading fails after opening, the object
			// created for it is still returned.
			FileInputStream in = new FileInputStream(_props);
			prop = new SortProperties();
			System.out.println(_props + " is found. " + "loading...");
			prop.load(in);

		}
		catch(Exception e) {
			File f = new File("./");
			System.out.println("oz currnet path: " + f.getAbsolutePath());
			System.out.println(" Fail to read properties file '" + _props + "'." + e);
		}
		return prop;
	}

	private void scanLogFiles(String _filePath) {
		this.repositoryDir = _filePath;
		File repositoryFolder = new File(repositoryDir);
		File logList[] = repositoryFolder.listFiles();
		for(int i = 0; i < logList.length; i++) {
			// Matches names starting with query.log regardless of case, such as query.log or
			// query.log.3.
			if(logList[i].getName().toLowerCase().startsWith(queryLogPrefix)) {
				logFiles.add(logList[i]);
			}
		}

		// LogFileComparator orders by the number after the last dot, descending, with a missing
		// number counted as 0: query.log.1, query.log and query.log.2 end up as query.log.2,
		// query.log.1, query.log.
		Collections.sort(logFiles, new LogFileComparator(this));
		console.println("fount " + logFiles.size() + " log files...");

	} // end of scanLogFiles

} // end of class
