package oz.admin.shell.server;

/**
 * Interface for Commands
 */
public interface ShellCommand {
	/**
	 * 실제 수행할 명령을 가지고 있다.
	 */
	public void execute(ShellArguments args);
}
