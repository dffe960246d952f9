package oz.admin.shell.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

import oz.framework.db.Auth;

/**
 * Commnad Line에서 들어온 인자를 처리한다.
 */
public class ShellArguments {
	/**
	 *	Command line 인자들.
	 */
	private String args[];
	
	/**
	 * 콘솔 입력을 위한 BufferedReader.
	 */
	private BufferedReader	reader	= new BufferedReader(new InputStreamReader(System.in));
	
    /**
	 *	콘솔 출력을 위한 PrintStream.
	 */
	private PrintStream console		= System.out;
	
	/**
	 * 접속할 서버의 IP.
	 */
	private String ip; 
	
	/**
	 * 웹 접속인 경우 접속할 서버의 URL.
	 */
	private String url;

	/**
	 * 접속할 서버의 Port.
	 */
	private String port; 
	
	/**
	 * 로그인 아이디.
	 */
	private String id; 
	
	/**
	 * 비밀번호.
	 */
	private String password; 
	
	/**
	 * True once server info has been taken from the arguments, the properties file or the console.
	 * The getters load lazily on first call. A failed properties load leaves it false, so every
	 * getter tries again.
	 */
	private boolean loaded;
		
	/**
	 * 생성자.
	 */
	public ShellArguments(String _args[]) {
		this.args = _args;
	}
	
	/**
	 *	Command line 인자들을 반환한다.
	 */
	public String[] getArgs() {
		return this.args;
	}
	
	/**
	 * Command line 인자 중에 입력된 키가 있는지 확인한다.
	 * 
	 * @param	key	-mode
	 */
	public boolean hasFlag(String key) {
		/**
		 * 비이상적 상황 처리.
		 */
		if(this.args == null) {
    		throw new RuntimeException("Args is null");
		}
		
		if(key == null) {
    		throw new RuntimeException("Key is null");
		}
		
		for(int i=0, l=args.length; i<l; i++) {
		    // This is a prefix match on the lower-cased argument, so key must be lower case, and
		    // "-ip" also matches "-ipaddr=...". Unlike getArgValue, args[0] is checked too.
		    if(args[i].toLowerCase().startsWith(key)) {
		       return true;
		    }
		}
		
		return false;
	} // end of hasFlag


	
	/**
	 * 실행될 명령어를 반환한다.<br>
	 * 유저가 명령어를 입력해 주지 않았다면 "help"가 반환된다.
	 * 
	 * @return	명령어 문자열.
	 */
	public String getCommand() {
		String		command	= null;
		
		if(this.args.length == 0) {
			console.print("Input Command ([Enter] : Help) : ");
			command	= this.readLineOrDefault("help");
		}else {
			// The first argument is the command, and its first character is dropped: "-start"
			// gives "start".
			command	= this.args[0].substring(1);	// '-'를 떼 놓기위해.
		}
		
		return command;
	}
	
	/**
	 * 로그 객체용 프라이오리티 스트링을 반환한다.
	 * 
	 * @return	로그용 프라이오리티 스트링. 미지정 시 "ERROR".
	 */
	public String getLogPriority() {
		// The value form is "-clp=DEBUG" (any one separator character), which gives "DEBUG".
		String level	= this.getArgValue("-clp");
		
		if(level == null) level	= "ERROR";
		
		return level;
	}
	
	/**
	 * -usl 인자가 주어졌는지 여부.
	 * 
	 * @return	boolean -usl 존재 여부.
	 */
	public boolean hasUsl() {
	  // A bare "-usl" yields "" and so counts as present.
	  if(this.getArgValue("-usl") == null) {
	    return false;
	  } else {
	    return true;
	  }
	}

	/**
	 * 사용자가 입력한 파일명을 반환한다.
	 * 
	 * @return	파일명 문자열.
	 */
	public String getFileName() {
	  String fileName	= this.getArgValue("-fn");
	  
	  // -fn 옵션을 주지 않았으면 Console을 통해 물어본다.
	  if(fileName == null) {
	    fileName	= this.promptNonEmpty("Input FileName : ");
	  }
	  
	  return fileName;
	}
	
	/**
	 * 서버접속을 위한 login ID.
	 * 
	 * @return	login ID. 없는경우 빈문자를 반환
	 */
	public String getId() {
	  if(!this.loaded) this.makeServerInfo();
	  
	  if(this.id == null) {
	    return "";
	  } else { 
	    return this.id.trim();
	  }
	}
	
	/**
	 * 서버접속을 위한 password.
	 * 
	 * @return	password. 없는경우 빈문자를 반환
	 */
	public String getPassword() {
	  if(!this.loaded) this.makeServerInfo();
	  
	  if(this.password == null) {
	    return "";
	  } else { 
	    return this.password.trim();
	  }
	}
	
	/**
	 * 접속할 서버의 URL 존재 여부.<br>
	 * URL이 빈 문자열인 경우에는 false 를 반환한다.
	 * 
	 * @return	boolean Url 존재 여부.
	 */
	public boolean hasUrl() {
	  if(!this.loaded) this.makeServerInfo();
	  
	  return !this.getUrl().equals("");
	}
	
	/**
	 * 접속할 서버의 Url. 웹접속인 경우 사용된다. 
	 * 
	 * @return	Url. 미존재 시 빈문자열.
	 */
	public String getUrl() {
	  if(!this.loaded) this.makeServerInfo();
	  
	  if(this.url == null) {
	    return "";
	  } else { 
	    return this.url.trim();
	  }
	}
	
	/**
	 * 접속할 서버의 IP.
	 * 
	 * @return	IP. 미존재 시 빈문자열.
	 */
	public String getIp() {
	  if(!this.loaded) this.makeServerInfo();
	  
	  if(this.ip == null) {
	    return "";
	  } else { 
	    return this.ip.trim();
	  }
	}
	
	/**
	 * 접속할 서버의 Port.
	 * 
	 * @return	Port. 미존재 시 0.
	 */
	public int getPort() {
	  if(!this.loaded) this.makeServerInfo();
	  
	  if(this.port == null) {
	    return 0;
	  } else { 
	    // A non-numeric port makes Integer.parseInt throw NumberFormatException to the caller.
	    return Integer.parseInt(this.port);
	  }
	}
	
	/**
	 * 사용자가 입력한 인자에서 값을 뽑아낸다.
	 * 
	 * @param	argName	"-id"처럼 인자 이름.
	 * @return	인자 값. 미존재 시 null.
	 */
	public String getArgValue(String argName) {
		String	value	= null;
				
		// Starts at 1 because args[0] holds the command.
		for(int i=1, l=args.length; i<l; i++) {
		    if(args[i].toLowerCase().startsWith(argName)) {
		    	if(args[i].length() == argName.length()) {
					value	= "";
				}else {
					// Skips the name plus one separator character: "-id=admin" gives "admin", and
					// a bare "-id" gives "". The first prefix match wins.
					value	= args[i].substring(argName.length()+1);
				}
		    	
		       break;
		    }
		}
		
		return value;
	} // end of getArgValue

	
	
	/**
	 * 콘솔 입력을 받아오는데, 입력된 것이 없다면 지정된 값을 사용한다.
	 * 
	 * @param	nonEmptyValue	입력되지 않았을때 사용할 기본값.
	 * @return	입력된 값 혹은 기본 값.
	 */
	public String readLineOrDefault(String nonEmptyValue) {
		String line		= null;
		
		try {
			line		= reader.readLine();
		} catch(IOException ioe) {
			console.println("** Fail to read from user input. The Default Value will be used **");
			ioe.printStackTrace();
		}
		
		// End of input (null) or a blank line gives the default; other lines are returned without
		// trimming.
		if(line == null || line.trim().equals(""))	line	= nonEmptyValue;
		
		return line;
	}
	
	/**
	 * 계속 값을 입력받게 하다가 빈 문자열이 아닌 값을 입력받으면 반환한다.
	 * 
	 * @param	prompt	안내 문자열.
	 * @return	빈 문자열이 아닌 값.
	 */
	public String promptNonEmpty(String prompt) {
		String line		= null;
			
		try {
			while(line == null || line.equals("")) {
			    console.println(prompt);
	    		// At end of input readLine returns null; the resulting exception is caught below
	    		// and ends the process with status 1.
	    		line	= reader.readLine().trim();
			}
		} catch (Exception e) {
			System.out.println("<ERROR> I/O Error occured in inputting.");
			System.exit(1);
		}    

		return line;
	} // end of promptNonEmpty
	
	/**
	 * 인자나 .properties파일 또는 콘솔로 부터 서버 접속 정보를 얻어온다. 
	 */
	protected void makeServerInfo() {
	  // Precedence is -url/-ip arguments first, then ozashell.properties in the working directory,
	  // then console prompts.
	  if(this.hasFlag("-url") || this.hasFlag("-ip")) this.loadFromArgs();
	  else if(this.hasPropertiesFile()) this.loadFromProperties();
	  else this.promptServerInfo();
	}
	
	/**
	 * Args에서 서버 접속 정보를 얻어온다. 
	 */
	public void loadFromArgs() {
	  // Missing arguments stay null; the getters turn them into "" or 0.
	  this.url      = this.getArgValue("-url");
	  this.ip       = this.getArgValue("-ip");
	  this.port     = this.getArgValue("-port");
	  this.id       = this.getArgValue("-id");
	  this.password = this.getArgValue("-pwd");
      
      this.loaded   = true;
	}
	
	
	/**
	 * Properties파일에서 서버 접속 정보를 얻어온다. 
	 */
	private void loadFromProperties() {
	  try {
  	  Properties prop = new Properties();
  	  
  	  // This is a relative path, resolved against the working directory, the same place
  	  // hasPropertiesFile checks.
  	  prop.load(new FileInputStream("ozashell.properties"));
        
      this.url      = prop.getProperty("url");
      this.ip       = prop.getProperty("ip");
      this.port     = prop.getProperty("port");
      this.id       = prop.getProperty("id");
      // A plain pwd, as older files hold, wins over the encoded pwd_encrypted that regsrv writes.
      this.password = prop.getProperty("pwd") != null ? prop.getProperty("pwd") : Auth.decode(prop.getProperty("pwd_encrypted"));
      
      // Only reached when the file loaded, so on failure loaded stays false.
      this.loaded   = true;
	  } catch(Exception e) {
	    e.printStackTrace();
	  }
	}

	/**
	 * 콘솔에서 서버 접속 정보를 입력받는다.
	 */
	public void promptServerInfo() {
		console.println("Input Server Type.");
		console.println(" 1 : TCP Server (Daemon type).");
		console.println(" 2 : HTTP Server (Servlet type).");
		// Only an exact "2" picks HTTP; Enter or any other entry picks TCP.
		console.print(" ([1] / [2] / [Enter] : TCP Server) : ");
		
		/**
		 * 사용자 입력값 판별.
		 */
		if("2".equals(readLineOrDefault("1"))) {
	    	console.print("Input URL. ([Enter] : http://127.0.0.1/oz/server) : ");
			this.url	= readLineOrDefault("http://127.0.0.1/oz/server");
		}else {
			console.print("Input Server Address. ([Enter] : 127.0.0.1) : ");
			this.ip		= readLineOrDefault("127.0.0.1");

			console.print("Input Server Port. ([Enter] : 8003) : ");
			this.port	= readLineOrDefault("8003");
		}
		
		console.print("Input ID ([Enter] : ) : ");
		this.id			= readLineOrDefault("");

		console.print("Input Password ([Enter] : ) : ");
		this.password	= readLineOrDefault("");
		
		// Set whichever branch ran, so the fields for the other server type keep their previous
		// values.
		this.loaded   = true;
	} // end of promptServerInfo
	
	/**
	 * oz 서버 쉘 전용 설정 파일이 현재 경로에 있는지 여부.
	 * 
	 * @return	존재 여부.
	 */
	private boolean hasPropertiesFile() {
    return new File("ozashell.properties").exists();
  }

} // end of class
