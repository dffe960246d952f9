package oz.admin.shell.scheduler;

import oz.scheduler.ServerInfo;
import oz.scheduler.cp.client.ExternalAPI;
import oz.scheduler.cp.client.OutterAPI;
import oz.scheduler.cp.client.PublishAPI;

/**
 * Start of the scheduler shell: picks the command by its name and runs it against a scheduler.
 * <pre>
 * SchedulerShell -&lt;command&gt; [-sip=&lt;scheduler host&gt;] [-sport=&lt;scheduler port&gt;]
 *                [-ip=&lt;report server IP&gt; -port=&lt;report server port&gt; | -url=&lt;report server URL&gt;]
 *                [-id=&lt;user&gt;] [-pwd=&lt;password&gt;]
 * </pre>
 * Commands: stop, restart, list, remove, log, result, version, threaddump, loadremote,
 * editconfig, published, external. The scheduler defaults to localhost:9521; the report server
 * names the task set the command works on.
 */
public class SchedulerShell {

	private static final String[] NAMES = { "stop", "restart", "list", "remove", "log", "result",
			"version", "threaddump", "loadremote", "editconfig", "published", "external" };

	public static void main(String[] args) {
		// Only the first argument names the command, with a leading dash; it matches
		// case-insensitively.
		String name = args.length > 0 && args[0].startsWith("-") ? args[0].substring(1) : "";
		SchedulerCommand command = createCommand(name);
		if (command == null) {
			System.out.println("Usage: SchedulerShell -<command> [-sip=host] [-sport=port] [-ip=ip -port=port | -url=url] [-id=user] [-pwd=password]");
			System.out.print("Commands:");
			for (int i = 0; i < NAMES.length; i++) {
				System.out.print(" " + NAMES[i]);
			}
			System.out.println();
			// Exits with status 1 so that the unknown command is never run.
			System.exit(1);
		}

		String host = argValue(args, "-sip", "localhost");
		// A port that is not a number ends the program with NumberFormatException.
		int port = Integer.parseInt(argValue(args, "-sport", "9521"));

		ServerInfo serverInfo = new ServerInfo();
		String url = argValue(args, "-url", null);
		// -url takes precedence over -ip and -port.
		if (url != null) {
			serverInfo.setIsDaemon(false);
			serverInfo.setURL(url);
		} else {
			serverInfo.setIsDaemon(true);
			// The report server defaults to the scheduler's host, and its port to 0.
			serverInfo.setIP(argValue(args, "-ip", host));
			serverInfo.setPortNo(Integer.parseInt(argValue(args, "-port", "0")));
		}
		serverInfo.setID(argValue(args, "-id", ""));
		serverInfo.setPWD(argValue(args, "-pwd", ""));

		Object api;
		// The external and published commands talk to their own APIs; all others use OutterAPI.
		if (command instanceof SCExternal) {
			api = new ExternalAPI(host, port);
		} else if (command instanceof SCPublished) {
			api = new PublishAPI(host, port);
		} else {
			api = new OutterAPI(host, port);
		}
		command.execute(serverInfo, api);
	}

	static SchedulerCommand createCommand(String name) {
		if (name.equalsIgnoreCase("stop")) return new SCStop();
		if (name.equalsIgnoreCase("restart")) return new SCRestart();
		if (name.equalsIgnoreCase("list")) return new SCList();
		if (name.equalsIgnoreCase("remove")) return new SCRemove();
		if (name.equalsIgnoreCase("log")) return new SCLog();
		if (name.equalsIgnoreCase("result")) return new SCResult();
		if (name.equalsIgnoreCase("version")) return new SCVersion();
		if (name.equalsIgnoreCase("threaddump")) return new SCThreadDump();
		if (name.equalsIgnoreCase("loadremote")) return new SCLoadRemote();
		if (name.equalsIgnoreCase("editconfig")) return new SCEditConfig();
		if (name.equalsIgnoreCase("published")) return new SCPublished();
		if (name.equalsIgnoreCase("external")) return new SCExternal();
		return null;
	}

	/**
	 * The value of "-name=value" among the arguments, or def when it is not given.
	 */
	private static String argValue(String[] args, String name, String def) {
		// Starts at 1 to skip the command; the first match wins, and the name matches
		// case-insensitively while the value keeps its case.
		for (int i = 1; i < args.length; i++) {
			if (args[i].toLowerCase().startsWith(name + "=")) {
				// Drops "-name=", so "-sport=9600" gives "9600".
				return args[i].substring(name.length() + 1);
			}
		}
		return def;
	}
}
