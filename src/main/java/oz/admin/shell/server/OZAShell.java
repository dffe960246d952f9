package oz.admin.shell.server;

import com.ralreto.log4oz.ICategory;
import com.ralreto.log4oz.IConsoleAppender;
import com.ralreto.log4oz.OZAppenderSuper;

import oz.framework.log.OZLogManager;
import oz.util.AppenderLoader;
import oz.version.OZSERVERFRAMEWORKVER;

/**
 * Oz의 콘솔 모드의 메인 클래스. <br>
 * Command line에서 인자에 따라 쉘을 실행할 수 있다.
 */
public class OZAShell {

	/**
	 * 메인 메소드.
	 * <p>
	 * 파라미터 객체를 생성하고, 명령어를 추출한 후 적절한 명령을 실행한다.<br>
	 * 인자는 launcher에서 넘어온 문자열 배열이다.
	 * 
	 * @param	args	Command line 인자들.
	 */
	public static void main(String args[]) throws Exception {

    	ShellArguments	shellArguments	= new ShellArguments(args);

		// Logging is configured before any command is created or run; a failure here ends main
		// before a command starts.
		configureLogger(shellArguments);
		
    	ShellCommand	command	= CommandFactory.createCommand(shellArguments);

    	command.execute(shellArguments);
	}
	
	private static void configureLogger(final ShellArguments _arguments) throws Exception {
	  ICategory	category	= null;
	  
	  try {
	    category	= (ICategory)OZLogManager.getLogger(OZSERVERFRAMEWORKVER.getLogVer());
	    
	    if(category == null) category	= (ICategory)AppenderLoader.newCategory(OZSERVERFRAMEWORKVER.getLogVer());
	    
	    // All three console appender class names are passed in one call, covering the different
	    // logging bindings that may be on the classpath.
	    OZAppenderSuper appender	= (OZAppenderSuper)AppenderLoader.newCategoryByClassName(
	        "com.ralreto.log4oz.ver2.OZConsoleAppender",
	        "com.ralreto.log4oz.OZConsoleAppender",
	        "com.ralreto.logback.OZConsoleAppender"
	    );
	      
	    // Pattern: elapsed milliseconds and priority, each padded to 5 characters, then the last
	    // segment of the category name, the message and a line separator.
	    appender.setLayout("%-5r %-5p %c{1} - %m%n");
	    ((IConsoleAppender)appender).setFile("System.out");       
	    
	    // The priority comes from -clp, or is "ERROR" when -clp is not given.
	    category.setPriority(_arguments.getLogPriority());
	    category.addAppender(appender);
	    
	  } catch (final Throwable _throwable) {
      // Any failure above, including class-loading errors, surfaces as this one fixed message; the
      // original throwable is not attached.
      throw new Exception("java.lang.NoClassDefFoundError: org/apache/log4j/Category");
    }
	}

} // end of class
