/*
 * Shell command that connects to a server and prints its thread dump between dashed lines. execute
 * keeps the arguments, builds the service client with createApi and then prints. If building the
 * client throws OZCPException, two error lines with the exception message are printed instead of
 * the dump.
 */
package oz.admin.shell.server;

import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;

/**
 * Server 의 현재 쓰레드의 상태를 표시하는 명령
 */
public class ThreadDumpCommand implements ShellCommand {


	private String name;
	private ShellArguments context;
	/**
	 * Assigned by execute just before printThreadDump runs; printThreadDump reads it without a
	 * null check, so it must not run first.
	 */
	private OZFrameworkMainServiceAPI api;
	private PrintStream out = System.out;


	public ThreadDumpCommand() {
	}


	public ThreadDumpCommand(String name) {
		this.name = name;
	}


	public void execute(ShellArguments arguments) {
		context = arguments;
		try {
			api = createApi(arguments, false);
			printThreadDump();
		} catch (OZCPException e) {
			out.println("<ERROR> Can't get System Property. :");
			out.println("<ERROR>  " + e.getMessage());
		}
	}


	private void printThreadDump() {
		out.println("--  Thread  Dump -----------------------------------------");
		out.println(api.getThreadDump());
		out.println("----------------------------------------------------------");
	}


	/**
	 * Uses the URL constructor when the arguments carry a URL and the ip and port one otherwise;
	 * hashEncodingOn is passed through, and execute always gives false.
	 */
	private OZFrameworkMainServiceAPI createApi(ShellArguments arguments, boolean hashEncodingOn) throws OZCPException {
		if (arguments.hasUrl()) {
			return new OZFrameworkMainServiceAPI(
					arguments.getUrl(),
					arguments.getId(),
					arguments.getPassword(),
					hashEncodingOn
			);
		} else {
			return new OZFrameworkMainServiceAPI(
					arguments.getIp(),
					arguments.getPort(),
					arguments.getId(),
					arguments.getPassword(),
					hashEncodingOn
			);
		}
	}

}
