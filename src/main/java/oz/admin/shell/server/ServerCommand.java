package oz.admin.shell.server;

import java.io.PrintStream;

import oz.framework.cp.OZCPException;
import oz.framework.cp.client.OZFrameworkMainServiceAPI;
import oz.server.OZServer;

/**
 * Server 를 구동하거나, 원격의 Server 를 제어하기 위한 command class 
 */
public class ServerCommand implements ShellCommand {


	private String command;
	private PrintStream out = System.out;


	public ServerCommand(String command) {
		this.command = command;
	}


	public void execute(ShellArguments arguments) {
		try {
			if ("start".equalsIgnoreCase(command)) {
				System.out.println("Loading OZ Server.....");
				// 첫번째 인자는 "start" keyword 이므로, 두번째 인자를 program arguments 로 전송
				String[] args = arguments.getArgs();
				if (args.length >= 2) {
					OZServer.main(new String[]{args[1]});
				} else {
					OZServer.main(new String[0]);
				}
			} else if ("local.version".equalsIgnoreCase(command)) {
				OZServer.main(new String[]{"-version"});
			} else if ("stop".equalsIgnoreCase(command) || "kill".equalsIgnoreCase(command)) {
				OZFrameworkMainServiceAPI api = createApi(arguments, false);
				api.stop(arguments.hasFlag("-force"));
				// Printed after the stop request returns, so it does not confirm the server has
				// stopped.
				out.println("Trying to stop OZ Server...");
			}
		} catch (OZCPException e) {
			System.out.println(e.getMessage());
		} catch (Throwable e) {
			System.out.println(e.getMessage());
		}
	}


	/**
	 * A server given by -url (or url= in ozashell.properties) is reached by that URL; otherwise by
	 * its ip and port. Both log
	 * in with the user and password from the arguments.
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
